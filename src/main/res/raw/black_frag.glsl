#version 100
precision mediump float;
// Opaque black: no video to show.

void main() {
    gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
}
