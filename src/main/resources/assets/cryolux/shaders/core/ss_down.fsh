#version 330

// Supersampling resolve: exact box filter over the source texels under the output pixel.
uniform sampler2D InSampler;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 dst = gl_FragCoord.xy / texCoord; // output size (texCoord is the pixel centre)
    ivec2 srcSize = textureSize(InSampler, 0);
    vec2 s = vec2(srcSize) / dst;
    vec2 lo = floor(gl_FragCoord.xy) * s, hi = lo + s;
    vec4 sum = vec4(0.0);
    float wsum = 0.0;
    for (int y = int(lo.y); y < int(ceil(hi.y)); y++) {
        for (int x = int(lo.x); x < int(ceil(hi.x)); x++) {
            // area of texel (x, y) inside the footprint
            float w = (min(hi.x, x + 1.0) - max(lo.x, float(x))) * (min(hi.y, y + 1.0) - max(lo.y, float(y)));
            sum += w * texelFetch(InSampler, min(ivec2(x, y), srcSize - 1), 0);
            wsum += w;
        }
    }
    fragColor = sum / max(wsum, 1e-6);
}
