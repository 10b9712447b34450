#version 330

// TAA: reproject last frame's history by depth, clamp it to the current 3x3 neighbourhood, blend.
layout(std140) uniform CryoluxParams {
    mat4 InvViewProj;  // current unjittered camera-relative view-projection, inverted
    mat4 PrevViewProj; // last frame's camera-relative view-projection
    vec4 CamMove;      // xyz: camera position minus last frame's, w: history valid
    vec4 Mode;         // x: blend weight of the current frame, y: depth range 0..1, z: image flipped
    vec4 Jitter;       // xy: this frame's jitter in pixels, in image orientation
};

uniform sampler2D InSampler;      // current jittered frame (nearest)
uniform sampler2D HistorySampler; // accumulated history (linear)
uniform sampler2D DepthSampler;   // current depth (nearest)

in vec2 texCoord;
out vec4 fragColor;

// Image uv of the same point in last frame's image.
vec2 reproject(vec2 uv, float depth) {
    bool flip = Mode.z > 0.5;
    vec4 p = InvViewProj * vec4(uv.x * 2.0 - 1.0, (flip ? 1.0 - uv.y : uv.y) * 2.0 - 1.0,
                                Mode.y > 0.5 ? depth : depth * 2.0 - 1.0, 1.0);
    vec4 q = PrevViewProj * vec4(p.xyz / p.w + CamMove.xyz, 1.0);
    vec2 r = q.xy / q.w * 0.5 + 0.5;
    return vec2(r.x, flip ? 1.0 - r.y : r.y);
}

void main() {
    ivec2 size = textureSize(InSampler, 0), p = ivec2(gl_FragCoord.xy);
    vec3 cur = texelFetch(InSampler, p, 0).rgb, mn = cur, mx = cur;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            vec3 c = texelFetch(InSampler, clamp(p + ivec2(x, y), ivec2(0), size - 1), 0).rgb;
            mn = min(mn, c);
            mx = max(mx, c);
        }
    }
    // This texel shows the scene at uv - jitter; its motion moves the output pixel into history.
    vec2 uv = texCoord - Jitter.xy / vec2(size);
    vec2 hist = texCoord + reproject(uv, texelFetch(DepthSampler, p, 0).r) - uv;
    vec3 h = clamp(texture(HistorySampler, hist).rgb, mn, mx);
    bool ok = CamMove.w > 0.5 && all(greaterThanEqual(hist, vec2(0.0))) && all(lessThanEqual(hist, vec2(1.0)));
    fragColor = vec4(mix(h, cur, ok ? Mode.x : 1.0), 1.0);
}
