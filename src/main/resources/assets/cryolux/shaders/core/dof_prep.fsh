#version 330

// DoF prepare (half res): 2x2 average colour in rgb, circle of confusion (0..1 of the max blur) in a.
layout(std140) uniform Projection { mat4 ProjMat; };
layout(std140) uniform CryoluxParams {
    vec4 View; // x: depth range 0..1, y: image flipped, z: max blur (half-res pixels), w: sky distance (blocks)
    vec4 Unused0;
    vec4 Unused1;
};

uniform sampler2D InSampler;    // level colour (nearest)
uniform sampler2D DepthSampler; // level depth
uniform sampler2D FocusSampler; // focus distance in .r (1x1)

in vec2 texCoord;
out vec4 fragColor;

void main() {
    mat4 inv = inverse(ProjMat);
    float focus = max(texelFetch(FocusSampler, ivec2(0), 0).r, 0.1);
    ivec2 size = textureSize(InSampler, 0), p = ivec2(gl_FragCoord.xy) * 2;
    vec3 col = vec3(0.0);
    float coc = 0.0;
    for (int i = 0; i < 4; i++) {
        ivec2 q = min(p + ivec2(i & 1, i >> 1), size - 1);
        vec2 uv = (vec2(q) + 0.5) / vec2(size);
        float d = texelFetch(DepthSampler, q, 0).r;
        vec4 v = inv * vec4(uv.x * 2.0 - 1.0, (View.y > 0.5 ? 1.0 - uv.y : uv.y) * 2.0 - 1.0,
                            View.x > 0.5 ? d : d * 2.0 - 1.0, 1.0);
        float dist = d >= 1.0 ? View.w : length(v.xyz / v.w);
        col += texelFetch(InSampler, q, 0).rgb * 0.25;
        // Thin-lens shape: |1 - focus/dist| is 0 at the focus, 1 at infinity, saturates near the camera.
        coc += clamp(abs(1.0 - focus / max(dist, 0.01)), 0.0, 1.0) * 0.25;
    }
    // Blur below half a pixel stays sharp.
    coc *= smoothstep(0.5, 1.5, coc * View.z);
    fragColor = vec4(col, coc);
}
