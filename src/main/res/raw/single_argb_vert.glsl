#version 100
// One video over the plane (frozen: ARGB bitmap).
// position is in view pixels; each texture coordinate goes through its texture matrix.
attribute vec4 position;
uniform mat4 modelViewProjectionMatrix;
attribute vec2 a_frozenRGBACoordinate;
uniform mat4 u_frozenTextureMatrix;
varying vec2 v_frozenRGBA;

void main() {
    gl_Position = modelViewProjectionMatrix * position;
    v_frozenRGBA = (u_frozenTextureMatrix * vec4(a_frozenRGBACoordinate, 0.0, 1.0)).xy;
}
