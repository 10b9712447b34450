#version 330

// Applies the half-res AO term (3x3 blurred), faded out with distance; the blend multiplies it on.
layout(std140) uniform Projection { mat4 ProjMat; };
layout(std140) uniform CryoluxParams {
    vec4 Occlusion; // x: radius (blocks), y: strength, z: fade start (blocks), w: depth range 0..1
    vec4 Fade;      // x: fade end (blocks)
    vec4 Debug;     // y > 0.5: show the raw term
};

uniform sampler2D InSampler;    // AO term (half res)
uniform sampler2D DepthSampler; // level depth

in vec2 texCoord;
out vec4 fragColor;

void main() {
    ivec2 size = textureSize(InSampler, 0), p = ivec2(texCoord * vec2(size));
    float ao = 0.0;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            ao += texelFetch(InSampler, clamp(p + ivec2(x, y), ivec2(0), size - 1), 0).r / 9.0;
        }
    }
    if (Debug.y > 0.5) {
        fragColor = vec4(vec3(ao), 1.0);
        return;
    }
    // Distance is the same with or without a vertical flip, so the flip is not needed here.
    float d = texture(DepthSampler, texCoord).r;
    vec4 v = inverse(ProjMat) * vec4(texCoord * 2.0 - 1.0, Occlusion.w > 0.5 ? d : d * 2.0 - 1.0, 1.0);
    float fade = d >= 1.0 ? 0.0 : 1.0 - smoothstep(Occlusion.z, Fade.x, length(v.xyz / v.w));
    fragColor = vec4(vec3(mix(1.0, ao, Occlusion.y * fade)), 1.0);
}
