#version 330 core
// Occluders into a lamp's shadow tile; UV is -1 for untextured geometry.

in vec3 Position;
in vec2 UV;

uniform mat4 Mvp;

out vec2 uv;

void main() {
    uv = UV;
    gl_Position = Mvp * vec4(Position, 1.0);
}
