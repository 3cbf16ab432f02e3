#version 100
// 2D curves and arrows: position in pixels with the depth index as z, brought to [0, 1] by
// transformationMatrix.
attribute vec4 position;
uniform mat4 modelViewProjectionMatrix;
uniform mat4 transformationMatrix;

void main() {
    gl_Position = modelViewProjectionMatrix * transformationMatrix * position;
}
