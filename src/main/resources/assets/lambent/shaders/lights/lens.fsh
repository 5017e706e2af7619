#version 330 core
// Writes the lens colour unless the scene seen at this pixel is nearer than the lens.

in vec3 tone;
in vec3 at;
out vec4 color;

uniform sampler2D SceneDepth;
uniform mat4 InvViewProj;
uniform vec2 MaskSize;

void main() {
    vec2 st = gl_FragCoord.xy / MaskSize;
    float depth = texture(SceneDepth, st).r;
    // Depth 0 is the cleared sky: nothing hides the lens there.
    if (depth > 0.0) {
        vec4 p = InvViewProj * vec4(st * 2.0 - 1.0, 1.0 - 2.0 * depth, 1.0);
        // A little slack, so a lens lying on its lamp's glass still shows.
        if (length(p.xyz / p.w) + 0.1 < length(at)) discard;
    }
    color = vec4(tone, 1.0);
}
