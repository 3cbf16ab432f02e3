#version 100
precision mediump float;
// Two videos blended half and half over the plane (remote: I420, local: I420).
uniform sampler2D s_remoteY;
uniform sampler2D s_remoteU;
uniform sampler2D s_remoteV;
varying vec2 v_remoteY;
varying vec2 v_remoteU;
varying vec2 v_remoteV;
uniform sampler2D s_localY;
uniform sampler2D s_localU;
uniform sampler2D s_localV;
varying vec2 v_localY;
varying vec2 v_localU;
varying vec2 v_localV;

// YUV (BT.601, full range) to RGB
vec3 yuvToRgb(float y, float u, float v) {
    u -= 0.5;
    v -= 0.5;
    return clamp(vec3(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u), 0.0, 1.0);
}

void main() {
    vec3 remote = yuvToRgb(texture2D(s_remoteY, v_remoteY).r, texture2D(s_remoteU, v_remoteU).r,
            texture2D(s_remoteV, v_remoteV).r);
    vec3 local = yuvToRgb(texture2D(s_localY, v_localY).r, texture2D(s_localU, v_localU).r,
            texture2D(s_localV, v_localV).r);
    gl_FragColor = vec4(mix(remote, local, 0.5), 1.0);
}
