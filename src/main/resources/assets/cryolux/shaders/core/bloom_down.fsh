#version 330

// Bloom downsample: four bilinear taps = 4x4 box.
uniform sampler2D InSampler;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 px = 1.0 / vec2(textureSize(InSampler, 0));
    fragColor = 0.25 * (texture(InSampler, texCoord + vec2(-px.x, -px.y)) + texture(InSampler, texCoord + vec2(px.x, -px.y))
                      + texture(InSampler, texCoord + vec2(-px.x, px.y)) + texture(InSampler, texCoord + px));
}
