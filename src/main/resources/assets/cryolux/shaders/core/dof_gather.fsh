#version 330

// DoF blur: disc gather of the prepared image, radius from the centre's CoC; big radii read mips.
layout(std140) uniform CryoluxParams {
    vec4 Gather; // x: blur radius at CoC 1 (half-res pixels)
    vec4 Unused0;
    vec4 Unused1;
};

uniform sampler2D InSampler;   // prepared image (half res): rgb, CoC
uniform sampler2D Mip1Sampler; // same at 1/2
uniform sampler2D Mip2Sampler; // same at 1/4

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec4 c = texture(InSampler, texCoord);
    float r = c.a * Gather.x;
    if (r < 0.5) {
        fragColor = c;
        return;
    }
    vec2 px = 1.0 / vec2(textureSize(InSampler, 0));
    vec4 sum = vec4(c.rgb, 1.0);
    const int N = 24;
    for (int i = 0; i < N; i++) {
        float a = 2.39996 * float(i), t = sqrt((float(i) + 0.5) / float(N)) * r;
        vec2 uv = texCoord + vec2(cos(a), sin(a)) * t * px;
        // 24 taps spread over the disc: coarser mips once they are more than 2 or 4 pixels apart.
        vec4 s = r > 12.0 ? textureLod(Mip2Sampler, uv, 0.0)
               : r > 6.0 ? textureLod(Mip1Sampler, uv, 0.0) : textureLod(InSampler, uv, 0.0);
        // A sample counts only if its own blur reaches this far: sharp things do not smear.
        float w = clamp(s.a * Gather.x - t + 1.0, 0.0, 1.0);
        sum += vec4(s.rgb * w, w);
    }
    fragColor = vec4(sum.rgb / sum.a, c.a);
}
