#version 330 core
// A full-screen triangle from gl_VertexID, with uv running 0..1 across the viewport.

out vec2 uv;

void main() {
    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    uv = p;
    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
}
