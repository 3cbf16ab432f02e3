#version 100
// Two videos blended half and half over the plane (local: NV21, frozen: ARGB bitmap).
// position is in view pixels; each texture coordinate goes through its texture matrix.
attribute vec4 position;
uniform mat4 modelViewProjectionMatrix;
attribute vec2 a_localYCoordinate;
attribute vec2 a_localVUCoordinate;
uniform mat4 u_localTextureYMatrix;
uniform mat4 u_localTextureVUMatrix;
varying vec2 v_localY;
varying vec2 v_localVU;
attribute vec2 a_frozenRGBACoordinate;
uniform mat4 u_frozenTextureMatrix;
varying vec2 v_frozenRGBA;

void main() {
    gl_Position = modelViewProjectionMatrix * position;
    v_localY = (u_localTextureYMatrix * vec4(a_localYCoordinate, 0.0, 1.0)).xy;
    v_localVU = (u_localTextureVUMatrix * vec4(a_localVUCoordinate, 0.0, 1.0)).xy;
    v_frozenRGBA = (u_frozenTextureMatrix * vec4(a_frozenRGBACoordinate, 0.0, 1.0)).xy;
}
