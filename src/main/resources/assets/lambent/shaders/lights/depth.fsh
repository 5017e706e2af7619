#version 330 core
// Depth only: textured quads are cut where the block atlas is (nearly) transparent.

in vec2 uv;

uniform sampler2D Atlas;

void main() {
    if (uv.x >= 0.0 && texture(Atlas, uv).a < 0.1) discard;
}
