#version 330 core
// A soft round mote, added to the scene.

in vec3 tone;
out vec4 color;

void main() {
    float a = 1.0 - smoothstep(0.15, 0.5, length(gl_PointCoord - 0.5));
    color = vec4(tone * a, 0.0);
}
