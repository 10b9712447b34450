#version 330

// Autofocus (1x1 target): focus distance in .r, smoothed against last frame's value.
layout(std140) uniform Projection { mat4 ProjMat; };
layout(std140) uniform CryoluxParams {
    vec4 View;  // x: depth range 0..1, y: image flipped, z: follow (smoothing factor), w: sky distance (blocks)
    vec4 Focus; // x: manual focus (blocks, 0 = auto), y: last value valid
    vec4 Auto;  // x: farthest autofocus distance (blocks)
};

uniform sampler2D InSampler;    // last frame's focus (1x1)
uniform sampler2D DepthSampler; // level depth

in vec2 texCoord;
out vec4 fragColor;

void main() {
    mat4 inv = inverse(ProjMat);
    // Nearest distance among five taps around the screen centre; sky and far clamp to the maximum.
    const vec2 O[5] = vec2[](vec2(0.0), vec2(0.02, 0.0), vec2(-0.02, 0.0), vec2(0.0, 0.02), vec2(0.0, -0.02));
    float dist = 1e9;
    for (int i = 0; i < 5; i++) {
        vec2 uv = 0.5 + O[i];
        float d = texture(DepthSampler, uv).r;
        vec4 p = inv * vec4(uv.x * 2.0 - 1.0, (View.y > 0.5 ? 1.0 - uv.y : uv.y) * 2.0 - 1.0,
                            View.x > 0.5 ? d : d * 2.0 - 1.0, 1.0);
        dist = min(dist, d >= 1.0 ? View.w : length(p.xyz / p.w));
    }
    float f = Focus.x > 0.0 ? Focus.x : min(dist, Auto.x);
    if (Focus.y > 0.5) f = mix(texelFetch(InSampler, ivec2(0), 0).r, f, View.z);
    fragColor = vec4(f, 0.0, 0.0, 1.0);
}
