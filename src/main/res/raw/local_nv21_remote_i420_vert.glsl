#version 100
// Two videos blended half and half over the plane (local: NV21, remote: I420).
// position is in view pixels; each texture coordinate goes through its texture matrix.
attribute vec4 position;
uniform mat4 modelViewProjectionMatrix;
attribute vec2 a_localYCoordinate;
attribute vec2 a_localVUCoordinate;
uniform mat4 u_localTextureYMatrix;
uniform mat4 u_localTextureVUMatrix;
varying vec2 v_localY;
varying vec2 v_localVU;
attribute vec2 a_remoteYCoordinate;
attribute vec2 a_remoteUCoordinate;
attribute vec2 a_remoteVCoordinate;
uniform mat4 u_remoteTextureYMatrix;
uniform mat4 u_remoteTextureUMatrix;
uniform mat4 u_remoteTextureVMatrix;
varying vec2 v_remoteY;
varying vec2 v_remoteU;
varying vec2 v_remoteV;

void main() {
    gl_Position = modelViewProjectionMatrix * position;
    v_localY = (u_localTextureYMatrix * vec4(a_localYCoordinate, 0.0, 1.0)).xy;
    v_localVU = (u_localTextureVUMatrix * vec4(a_localVUCoordinate, 0.0, 1.0)).xy;
    v_remoteY = (u_remoteTextureYMatrix * vec4(a_remoteYCoordinate, 0.0, 1.0)).xy;
    v_remoteU = (u_remoteTextureUMatrix * vec4(a_remoteUCoordinate, 0.0, 1.0)).xy;
    v_remoteV = (u_remoteTextureVMatrix * vec4(a_remoteVCoordinate, 0.0, 1.0)).xy;
}
