#version 330 core
// Translucent occluders into a lamp's tint tile, carrying their distance in front of the lamp.

in vec3 Position;
in vec2 UV;

uniform mat4 Mvp;

out vec2 uv;
out float far;

void main() {
    uv = UV;
    gl_Position = Mvp * vec4(Position, 1.0);
    // For a perspective projection w is the distance along the lamp's axis.
    far = gl_Position.w;
}
