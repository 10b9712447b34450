#version 330

// RCAS (robust contrast adaptive sharpening). RCAS_SHARPNESS is in stops: 0 = strongest.
uniform sampler2D InSampler;

in vec2 texCoord;
out vec4 fragColor;

#ifndef RCAS_SHARPNESS
#define RCAS_SHARPNESS 0.2
#endif

vec3 tap(ivec2 p, ivec2 o) { return texelFetch(InSampler, clamp(p + o, ivec2(0), textureSize(InSampler, 0) - 1), 0).rgb; }

void main() {
    ivec2 p = ivec2(gl_FragCoord.xy);
    vec3 e = tap(p, ivec2(0));
    vec3 b = tap(p, ivec2(0, -1)), d = tap(p, ivec2(-1, 0)), f = tap(p, ivec2(1, 0)), h = tap(p, ivec2(0, 1));
    vec3 mn = min(min(b, d), min(f, h)), mx = max(max(b, d), max(f, h));
    // Largest negative lobe that keeps the result inside [0, 1] for every channel.
    vec3 hitMin = min(mn, e) / max(4.0 * mx, 1e-5);
    vec3 hitMax = (1.0 - max(mx, e)) / min(4.0 * mn - 4.0, -1e-5);
    vec3 l = max(-hitMin, hitMax);
    float lobe = max(-0.1875, min(max(l.r, max(l.g, l.b)), 0.0)) * exp2(-float(RCAS_SHARPNESS));
    fragColor = vec4((lobe * (b + d + f + h) + e) / (4.0 * lobe + 1.0), 1.0);
}
