#version 100
// A 2D icon (push pin): position in view pixels, scaled about the pin by modelMatrix and
// brought to [0, 1] by transformationMatrix.
attribute vec4 position;
attribute vec2 a_textureCoordinate;
uniform mat4 modelViewProjectionMatrix;
uniform mat4 transformationMatrix;
uniform mat4 modelMatrix;
varying vec2 v_textureCoordinate;

void main() {
    gl_Position = modelViewProjectionMatrix * transformationMatrix * modelMatrix * position;
    v_textureCoordinate = a_textureCoordinate;
}
