#version 330

// Compact FXAA: find the local edge direction from luma, blur along it.
uniform sampler2D InSampler;

in vec2 texCoord;
out vec4 fragColor;

float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }
vec3 at(vec2 uv) { return texture(InSampler, uv).rgb; }

void main() {
    vec2 px = 1.0 / vec2(textureSize(InSampler, 0));
    vec3 m = at(texCoord);
    float lm = luma(m);
    float nw = luma(at(texCoord + vec2(-1.0, -1.0) * px)), ne = luma(at(texCoord + vec2(1.0, -1.0) * px));
    float sw = luma(at(texCoord + vec2(-1.0, 1.0) * px)), se = luma(at(texCoord + vec2(1.0, 1.0) * px));
    float lo = min(lm, min(min(nw, ne), min(sw, se))), hi = max(lm, max(max(nw, ne), max(sw, se)));
    // Low contrast: not an edge, keep the pixel.
    if (hi - lo < max(0.0312, hi * 0.125)) {
        fragColor = vec4(m, 1.0);
        return;
    }
    // Direction along the edge (perpendicular to the luma gradient).
    vec2 dir = vec2(-((nw + ne) - (sw + se)), (nw + sw) - (ne + se));
    float reduce = max((nw + ne + sw + se) * 0.03125, 1.0 / 128.0);
    dir = clamp(dir / (min(abs(dir.x), abs(dir.y)) + reduce), -8.0, 8.0) * px;
    vec3 a = 0.5 * (at(texCoord - dir / 6.0) + at(texCoord + dir / 6.0));
    vec3 b = 0.5 * a + 0.25 * (at(texCoord - dir * 0.5) + at(texCoord + dir * 0.5));
    // The wide blur is used only if it stays inside the local luma range.
    float lb = luma(b);
    fragColor = vec4(lb < lo || lb > hi ? a : b, 1.0);
}
