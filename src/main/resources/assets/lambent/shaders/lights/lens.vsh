#version 330 core
// A lens box into the half-size bloom mask; ViewProj has the device's (reversed) depth.

in vec3 Position;
in vec3 Color;

uniform mat4 ViewProj;

out vec3 tone;
out vec3 at;

void main() {
    tone = Color;
    at = Position;
    gl_Position = ViewProj * vec4(Position, 1.0);
}
