#version 330 core
// One direction of a separable gaussian: Taps samples each side, Stride texels apart along Step.
// Neighbouring taps are paired into one linear fetch between them, weighted by both.

in vec2 uv;
out vec4 color;

uniform sampler2D Source;
uniform vec2 Step;
uniform float Sigma;
uniform float Stride;
uniform int Taps;

void main() {
    vec3 sum = texture(Source, uv).rgb;
    float total = 1.0;
    for (int k = 1; k <= Taps; k += 2) {
        float a = float(k) * Stride, b = a + Stride;
        float wa = exp(-0.5 * a * a / (Sigma * Sigma)), wb = k < Taps ? exp(-0.5 * b * b / (Sigma * Sigma)) : 0.0;
        float o = (wa * a + wb * b) / (wa + wb);
        sum += (wa + wb) * (texture(Source, uv + Step * o).rgb + texture(Source, uv - Step * o).rgb);
        total += 2.0 * (wa + wb);
    }
    color = vec4(sum / total, 1.0);
}
