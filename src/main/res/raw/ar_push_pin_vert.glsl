#version 100
// The 3D push pin model, placed in the world by u_ModelMatrix, lit in the fragment shader.
attribute vec3 a_Position;
attribute vec3 a_Normal;
uniform mat4 u_ModelMatrix;
uniform mat4 u_NormalMatrix;
uniform mat4 u_ViewMatrix;
uniform mat4 u_ProjectionMatrix;
uniform mat4 u_TransformationMatrix;
varying vec3 v_WorldPosition;
varying vec3 v_Normal;

void main() {
    vec4 worldPosition = u_ModelMatrix * vec4(a_Position, 1.0);
    v_WorldPosition = worldPosition.xyz;
    v_Normal = (u_NormalMatrix * vec4(a_Normal, 0.0)).xyz;
    gl_Position = u_TransformationMatrix * u_ProjectionMatrix * u_ViewMatrix * worldPosition;
}
