#version 100
precision mediump float;
// Two videos blended half and half over the plane (local: NV21, frozen: ARGB bitmap).
uniform sampler2D s_localY;
uniform sampler2D s_localVU; // V in .r, U in .a
varying vec2 v_localY;
varying vec2 v_localVU;
uniform sampler2D s_frozenRGBA; // bitmap bytes A,R,G,B: red in .g
varying vec2 v_frozenRGBA;

// YUV (BT.601, full range) to RGB
vec3 yuvToRgb(float y, float u, float v) {
    u -= 0.5;
    v -= 0.5;
    return clamp(vec3(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u), 0.0, 1.0);
}

void main() {
    vec4 localVU = texture2D(s_localVU, v_localVU);
    vec3 local = yuvToRgb(texture2D(s_localY, v_localY).r, localVU.a, localVU.r);
    vec3 frozen = texture2D(s_frozenRGBA, v_frozenRGBA).gba;
    gl_FragColor = vec4(mix(local, frozen, 0.5), 1.0);
}
