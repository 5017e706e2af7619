#version 330 core
// Colour is multiplied into the tile (cleared to white): light through the glass takes its
// colour by its opacity. Alpha is min-blended (cleared to 1000), so it keeps the nearest glass.

in vec2 uv;
in float far;
out vec4 color;

uniform sampler2D Atlas;

void main() {
    vec4 glass = uv.x >= 0.0 ? texture(Atlas, uv) : vec4(1.0);
    color = vec4(mix(vec3(1.0), glass.rgb, glass.a), far);
}
