#version 100
// AR curves and arrows in world space; u_TransformationMatrix applies the photo correction
// after the projection.
attribute vec4 a_Position;
uniform mat4 u_ModelMatrix;
uniform mat4 u_ViewMatrix;
uniform mat4 u_ProjectionMatrix;
uniform mat4 u_TransformationMatrix;

void main() {
    gl_Position = u_TransformationMatrix * u_ProjectionMatrix * u_ViewMatrix * u_ModelMatrix
            * a_Position;
}
