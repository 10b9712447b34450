#version 330

// DoF mip: one bilinear tap at the output centre averages 2x2 texels (rgb and CoC).
uniform sampler2D InSampler;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    fragColor = texture(InSampler, texCoord);
}
