#version 100
precision mediump float;
// The telestration colour.
uniform vec3 u_Color;

void main() {
    gl_FragColor = vec4(u_Color, 1.0);
}
