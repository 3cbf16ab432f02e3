#version 100
precision mediump float;
// One video over the plane (frozen: ARGB bitmap).
uniform sampler2D s_frozenRGBA; // bitmap bytes A,R,G,B: red in .g
varying vec2 v_frozenRGBA;

void main() {
    vec3 frozen = texture2D(s_frozenRGBA, v_frozenRGBA).gba;
    gl_FragColor = vec4(frozen, 1.0);
}
