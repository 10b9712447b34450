#version 330

// Bloom prefilter: 4x4 box down to half res, soft-knee threshold, sky/far damping.
layout(std140) uniform CryoluxParams {
    vec4 Bloom; // x: threshold, y: knee, z: sky damping, w: mask present
    vec4 Unused0;
    vec4 Unused1;
};

uniform sampler2D InSampler;    // window colour (linear)
uniform sampler2D DepthSampler; // sky mask when Bloom.w > 0.5, otherwise unused

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 px = 1.0 / vec2(textureSize(InSampler, 0));
    // Each linear tap averages a 2x2 block; four of them cover 4x4 source texels.
    vec3 c = 0.25 * (texture(InSampler, texCoord + vec2(-px.x, -px.y)).rgb + texture(InSampler, texCoord + vec2(px.x, -px.y)).rgb
                   + texture(InSampler, texCoord + vec2(-px.x, px.y)).rgb + texture(InSampler, texCoord + px).rgb);
    float br = max(c.r, max(c.g, c.b)), t = Bloom.x, k = Bloom.y;
    // Quadratic ramp from t - k to t + k, linear above.
    float soft = clamp(br - t + k, 0.0, 2.0 * k);
    soft = soft * soft / (4.0 * k + 1e-4);
    c *= max(soft, br - t) / max(br, 1e-4);
    if (Bloom.w > 0.5) c *= 1.0 - Bloom.z * texture(DepthSampler, texCoord).r;
    fragColor = vec4(c, 1.0);
}
