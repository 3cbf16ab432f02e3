#version 100
precision mediump float;
// The telestration colour.
uniform vec3 color;

void main() {
    gl_FragColor = vec4(color, 1.0);
}
