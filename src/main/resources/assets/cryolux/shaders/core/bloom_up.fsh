#version 330

// Bloom upsample: 3x3 tent of the smaller level, added onto the larger one by the blend.
layout(std140) uniform CryoluxParams {
    vec4 Bloom; // x: threshold, y: knee, z: sky damping, w: mask present (prefilter block)
    vec4 Unused0;
    vec4 Unused1;
};

uniform sampler2D InSampler;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 px = 1.0 / vec2(textureSize(InSampler, 0));
    vec3 c = vec3(0.0);
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            c += texture(InSampler, texCoord + vec2(x, y) * px).rgb * float((2 - abs(x)) * (2 - abs(y))) / 16.0;
        }
    }
    // Each wider level is weighted down by (1 - knee), keeping the glow concentrated.
    fragColor = vec4(c * (1.0 - Bloom.y), 1.0);
}
