#version 330

// DoF composite: blurred image over the level, opacity from its CoC.
uniform sampler2D InSampler;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec4 c = texture(InSampler, texCoord);
    fragColor = vec4(c.rgb, smoothstep(0.0, 0.25, c.a));
}
