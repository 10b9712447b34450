#version 330

// FSR 1 style EASU: edge-adaptive upscale from a 12-tap neighbourhood.
uniform sampler2D InSampler;

in vec2 texCoord;
out vec4 fragColor;

ivec2 base, lim;

vec3 tap(ivec2 o) { return texelFetch(InSampler, clamp(base + o, ivec2(0), lim), 0).rgb; }
float luma(ivec2 o) { vec3 c = tap(o); return c.g + 0.5 * (c.r + c.b); }

void main() {
    ivec2 size = textureSize(InSampler, 0);
    lim = size - 1;
    vec2 pos = texCoord * vec2(size) - 0.5;
    base = ivec2(floor(pos));
    vec2 f = pos - vec2(base);

    // Gradient direction and edge length, bilinearly weighted over the 2x2 centre taps.
    vec2 dir = vec2(0.0);
    float len = 0.0;
    for (int i = 0; i < 4; i++) {
        ivec2 c = ivec2(i & 1, i >> 1);
        vec2 bw = mix(1.0 - f, f, vec2(c));
        float w = bw.x * bw.y, l = luma(c);
        float a = luma(c - ivec2(1, 0)), b = luma(c + ivec2(1, 0));
        float u = luma(c - ivec2(0, 1)), d = luma(c + ivec2(0, 1));
        vec2 g = vec2(b - a, d - u);
        vec2 n = vec2(max(abs(l - a), abs(b - l)), max(abs(l - u), abs(d - l)));
        vec2 e = clamp(abs(g) / max(n, 1e-5), 0.0, 1.0);
        dir += g * w;
        len += dot(e * e, vec2(0.5)) * w;
    }
    len *= len;
    float dl = dot(dir, dir);
    dir = dl < 1e-10 ? vec2(1.0, 0.0) : dir * inversesqrt(dl);
    // Stretch the kernel along the edge, shrink it across; sharpen the lobe on strong edges.
    float stretch = 1.0 / max(abs(dir.x), abs(dir.y));
    vec2 axis = vec2(1.0 + (stretch - 1.0) * len, 1.0 - 0.5 * len);
    float lobe = 0.5 - 0.29 * len, clip = 1.0 / lobe;

    const ivec2 T[12] = ivec2[](ivec2(0, -1), ivec2(1, -1), ivec2(-1, 0), ivec2(0, 0), ivec2(1, 0), ivec2(2, 0),
                                ivec2(-1, 1), ivec2(0, 1), ivec2(1, 1), ivec2(2, 1), ivec2(0, 2), ivec2(1, 2));
    vec3 sum = vec3(0.0), mn = vec3(1e9), mx = vec3(-1e9);
    float wsum = 0.0;
    for (int i = 0; i < 12; i++) {
        vec3 c = tap(T[i]);
        vec2 v = vec2(T[i]) - f;
        v = vec2(dot(v, dir), dot(v, vec2(-dir.y, dir.x))) * axis;
        float d2 = min(dot(v, v), clip);
        // Lanczos-2 approximation: (25/16 (2/5 x^2 - 1)^2 - 9/16) * (lobe x^2 - 1)^2
        float w = (1.5625 * (0.4 * d2 - 1.0) * (0.4 * d2 - 1.0) - 0.5625) * (lobe * d2 - 1.0) * (lobe * d2 - 1.0);
        sum += c * w;
        wsum += w;
        if (T[i].x >= 0 && T[i].x <= 1 && T[i].y >= 0 && T[i].y <= 1) { mn = min(mn, c); mx = max(mx, c); }
    }
    // Clamp to the 2x2 centre taps: no ringing.
    fragColor = vec4(clamp(sum / wsum, mn, mx), 1.0);
}
