#version 330 core
// A full-screen triangle from gl_VertexID, with uv running 0..1 across the viewport. Once per
// vertex rather than per pixel, it also weighs each glow and each lamp end's glare by how much
// of it is in sight and how squarely it faces the eye.

uniform sampler2D SceneDepth;
uniform mat4 ViewProj;
uniform mat4 InvViewProj;
uniform vec2 ScreenSize;
uniform int GlowCount;
uniform vec3 GlowPos[MAX_GLOWS];
uniform vec3 GlowDir[MAX_GLOWS];
uniform vec4 GlowColor[MAX_GLOWS];
uniform int LightCount;
uniform vec3 LightPos[MAX_LAMPS];
uniform vec3 LightSpread[MAX_LAMPS];
uniform vec4 LightColor[MAX_LAMPS];
uniform vec4 LightSide[MAX_LAMPS * 2];
uniform float Glare;

out vec2 uv;
// Glow i in glowSeen[i / 4][i % 4]; end k of lamp i (k = 0 at LightPos + LightSpread) in
// sideSeen[(2i + k) / 4][(2i + k) % 4].
flat out vec4 glowSeen[GLOW_SEEN];
flat out vec4 sideSeen[SIDE_SEEN];

// The share of five depth taps around eye-relative q's spot that do not hide it, give or take slack.
float seen(vec3 q, float slack) {
    vec4 c = ViewProj * vec4(q, 1.0);
    if (c.w <= 0.0) return 0.0;
    vec2 st = c.xy / c.w * 0.5 + 0.5;
    float sum = 0.0;
    for (int k = 0; k < 5; k++) {
        vec2 at = st + vec2(k == 1 ? 3.0 : k == 2 ? -3.0 : 0.0, k == 3 ? 3.0 : k == 4 ? -3.0 : 0.0) / ScreenSize;
        // Off screen nothing is known to hide it.
        float depth = at == clamp(at, 0.0, 1.0) ? textureLod(SceneDepth, at, 0.0).r : 0.0;
        vec4 p = InvViewProj * vec4(at * 2.0 - 1.0, 1.0 - 2.0 * depth, 1.0);
        sum += depth <= 0.0 || length(p.xyz / p.w) + slack >= length(q) ? 0.2 : 0.0;
    }
    return sum;
}

void main() {
    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    uv = p;
    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);

    float glows[GLOW_SEEN * 4];
    for (int i = 0; i < GLOW_SEEN * 4; i++) {
        vec3 q = GlowPos[i], dir = GlowDir[i];
        // A glow facing away keeps a quarter; one with no facing shows whole.
        float facing = dot(dir, dir) > 0.0 ? 0.25 + 0.75 * max(dot(normalize(dir), -normalize(q)), 0.0) : 1.0;
        glows[i] = i < min(GlowCount, MAX_GLOWS) ? facing * seen(q, GlowColor[i].w + 0.05) : 0.0;
    }
    for (int i = 0; i < GLOW_SEEN; i++) glowSeen[i] = vec4(glows[4 * i], glows[4 * i + 1], glows[4 * i + 2], glows[4 * i + 3]);

    // Glare shows where an end shines toward the eye.
    float ends[SIDE_SEEN * 4];
    for (int i = 0; i < SIDE_SEEN * 4; i++) {
        vec3 q = LightPos[i / 2] + ((i & 1) == 0 ? 1.0 : -1.0) * LightSpread[i / 2];
        vec4 side = LightSide[i];
        float facing = smoothstep(0.0, 1.0, dot(side.xyz, -normalize(q))) * max(side.w, 0.0) * LightColor[i / 2].w * Glare;
        ends[i] = i < 2 * min(LightCount, MAX_LAMPS) && facing > 0.0 ? facing * seen(q, 0.3) : 0.0;
    }
    for (int i = 0; i < SIDE_SEEN; i++) sideSeen[i] = vec4(ends[4 * i], ends[4 * i + 1], ends[4 * i + 2], ends[4 * i + 3]);
}
