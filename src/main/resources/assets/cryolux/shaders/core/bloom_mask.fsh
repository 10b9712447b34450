#version 330

// Sky / far mask for bloom (half res): 1 for sky, ramping up with distance from fade start to end.
layout(std140) uniform Projection { mat4 ProjMat; };
layout(std140) uniform CryoluxParams {
    vec4 Mask; // x: depth range 0..1, y: image flipped, z: fade start (blocks), w: fade end (blocks)
    vec4 Unused0;
    vec4 Unused1;
};

uniform sampler2D DepthSampler;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    float d = texture(DepthSampler, texCoord).r;
    vec4 p = inverse(ProjMat) * vec4(texCoord.x * 2.0 - 1.0, (Mask.y > 0.5 ? 1.0 - texCoord.y : texCoord.y) * 2.0 - 1.0,
                                     Mask.x > 0.5 ? d : d * 2.0 - 1.0, 1.0);
    float m = d >= 1.0 ? 1.0 : smoothstep(Mask.z, Mask.w, length(p.xyz / p.w));
    fragColor = vec4(vec3(m), 1.0);
}
