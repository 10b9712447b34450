#version 330

// Bloom composite: 3x3 tent of level 0, scaled by intensity, added onto the window.
layout(std140) uniform CryoluxParams {
    vec4 Bloom; // x: threshold, y: knee, z: intensity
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
    fragColor = vec4(c * Bloom.z, 1.0);
}
