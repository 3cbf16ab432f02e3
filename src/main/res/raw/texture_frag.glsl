#version 100
precision mediump float;
// The icon tinted with the telestration colour; its alpha is kept for blending.
uniform sampler2D s_texture;
uniform vec3 color;
varying vec2 v_textureCoordinate;

void main() {
    gl_FragColor = vec4(color, 1.0) * texture2D(s_texture, v_textureCoordinate);
}
