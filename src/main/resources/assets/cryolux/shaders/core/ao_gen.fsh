#version 330

// Screen-space ambient occlusion from depth (half resolution, AO term in rgb).
layout(std140) uniform Projection { mat4 ProjMat; };
layout(std140) uniform CryoluxParams {
    vec4 Occlusion; // x: radius (blocks), y: intensity, z: bias (blocks), w: depth range 0..1
    vec4 Sampling;  // x: image flipped, y: sample count, z: max radius in full-res pixels
    vec4 Unused;
};

uniform sampler2D DepthSampler;

in vec2 texCoord;
out vec4 fragColor;

mat4 invProj;

vec3 viewPos(vec2 uv) {
    float d = textureLod(DepthSampler, uv, 0.0).r;
    vec4 p = invProj * vec4(uv.x * 2.0 - 1.0, (Sampling.x > 0.5 ? 1.0 - uv.y : uv.y) * 2.0 - 1.0,
                        Occlusion.w > 0.5 ? d : d * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

void main() {
    invProj = inverse(ProjMat);
    float R = Occlusion.x;
    vec3 P = viewPos(texCoord);
    vec3 N = normalize(cross(dFdx(P), dFdy(P))); // before any early return: derivatives need the quad
    N = dot(N, P) > 0.0 ? -N : N; // face the camera whatever the handedness
    if (texture(DepthSampler, texCoord).r >= 1.0) { // sky
        fragColor = vec4(1.0);
        return;
    }
    // Radius projected to pixels, capped, then to uv.
    vec2 size = vec2(textureSize(DepthSampler, 0));
    float pix = min(R * ProjMat[1][1] * 0.5 * size.y / max(-P.z, 1e-3), Sampling.z);
    vec2 ruv = pix / size;
    int n = int(Sampling.y);
    // Per-pixel rotation of a golden-angle spiral (interleaved gradient noise).
    float rot = 6.2832 * fract(52.9829 * fract(dot(gl_FragCoord.xy, vec2(0.06711, 0.00584))));
    float occ = 0.0;
    for (int i = 0; i < n; i++) {
        float a = rot + 2.39996 * float(i), r = sqrt((float(i) + 0.5) / float(n));
        vec3 v = viewPos(texCoord + vec2(cos(a), sin(a)) * r * ruv) - P;
        float d2 = dot(v, v);
        // Occluders above the surface, weighted by nearness, fading out at the radius.
        occ += max(dot(v, N) - Occlusion.z, 0.0) / (d2 + 0.01 * R * R) * max(1.0 - d2 / (R * R), 0.0);
    }
    fragColor = vec4(vec3(clamp(1.0 - Occlusion.y * R * occ / float(max(n, 1)), 0.0, 1.0)), 1.0);
}
