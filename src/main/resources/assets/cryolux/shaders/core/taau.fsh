#version 330

// TSR: temporal upsampling from the smaller jittered frame into window-sized history.
layout(std140) uniform CryoluxParams {
    mat4 InvViewProj;  // current unjittered camera-relative view-projection, inverted
    mat4 PrevViewProj; // last frame's camera-relative view-projection
    vec4 CamMove;      // xyz: camera position minus last frame's, w: history valid
    vec4 Mode;         // x: blend weight of the current frame, y: depth range 0..1, z: image flipped
    vec4 Jitter;       // xy: this frame's jitter in low-res pixels, in image orientation
};

uniform sampler2D InSampler;      // current low-res jittered frame (nearest)
uniform sampler2D HistorySampler; // window-sized history (linear)
uniform sampler2D DepthSampler;   // low-res depth (nearest)

in vec2 texCoord;
out vec4 fragColor;

vec2 reproject(vec2 uv, float depth) {
    bool flip = Mode.z > 0.5;
    vec4 p = InvViewProj * vec4(uv.x * 2.0 - 1.0, (flip ? 1.0 - uv.y : uv.y) * 2.0 - 1.0,
                                Mode.y > 0.5 ? depth : depth * 2.0 - 1.0, 1.0);
    vec4 q = PrevViewProj * vec4(p.xyz / p.w + CamMove.xyz, 1.0);
    vec2 r = q.xy / q.w * 0.5 + 0.5;
    return vec2(r.x, flip ? 1.0 - r.y : r.y);
}

void main() {
    ivec2 size = textureSize(InSampler, 0);
    // Low-res sample centres sit at (t + 0.5 - jitter); find the one nearest this output pixel.
    vec2 sp = texCoord * vec2(size) + Jitter.xy;
    ivec2 t = clamp(ivec2(floor(sp)), ivec2(0), size - 1);
    vec2 d = (sp - vec2(t) - 0.5) * vec2(textureSize(HistorySampler, 0)) / vec2(size); // in output pixels
    vec3 cur = texelFetch(InSampler, t, 0).rgb, mn = cur, mx = cur;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            vec3 c = texelFetch(InSampler, clamp(t + ivec2(x, y), ivec2(0), size - 1), 0).rgb;
            mn = min(mn, c);
            mx = max(mx, c);
        }
    }
    vec2 hist = reproject(texCoord, texelFetch(DepthSampler, t, 0).r);
    vec3 h = clamp(texture(HistorySampler, hist).rgb, mn, mx);
    bool ok = CamMove.w > 0.5 && all(greaterThanEqual(hist, vec2(0.0))) && all(lessThanEqual(hist, vec2(1.0)));
    // A sample far from the pixel centre counts less, so history fills in the detail between samples.
    float a = ok ? Mode.x * exp(-2.0 * dot(d, d)) : 1.0;
    fragColor = vec4(mix(h, cur, a), 1.0);
}
