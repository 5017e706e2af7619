#version 330 core
// Dust motes as points: mote gl_VertexID sits at a fixed random spot of a Cell-sized box that
// repeats through the world, drifts with Blown and is wrapped to the copy nearest Center. Lamp
// Lamp lights it through its shadow tile; unlit motes are moved out of the clip volume.

uniform mat4 ViewProj;
uniform vec3 Center;
uniform vec3 CenterCell;
uniform vec3 Blown;
uniform float Cell;
uniform float Count;
uniform float Time;
uniform float Closest;
uniform vec2 ScreenSize;
uniform int Lamp;
uniform int Seed;

uniform sampler2DShadow Shadows;
uniform sampler2D ShadowTint;
uniform float Near;
uniform float AtlasTexel;
uniform int Tinted;
uniform int LightCount;
uniform vec3 LightPos[MAX_LAMPS];
uniform vec3 LightSpread[MAX_LAMPS];
uniform vec3 LightDir[MAX_LAMPS];
uniform vec4 LightColor[MAX_LAMPS];
uniform mat4 LightMat[MAX_LAMPS];
uniform vec4 LightTile[MAX_LAMPS];
uniform vec4 LightAir[MAX_LAMPS * AIR_POINTS / 4];
uniform vec4 LightSide[MAX_LAMPS * 2];
uniform float LightTexel[MAX_LAMPS];
uniform vec4 LightBeam[MAX_LAMPS];
uniform vec4 LightThrow[MAX_LAMPS];

out vec3 tone;

uint pcg(uint v) {
    uint s = v * 747796405u + 2891336453u;
    uint w = ((s >> ((s >> 28u) + 4u)) ^ s) * 277803737u;
    return (w >> 22u) ^ w;
}

// Beam strength at cosine c from the aim of an end, as in lamps.fsh.
float profile(int i, float c) {
    float th = sqrt(max(2.0 - 2.0 * c, 0.0)), edge = sqrt(2.0 - 2.0 * LightBeam[i].x);
    vec4 t = LightThrow[i]; // hot, corona, spill, rings
    float b = 1.0 - smoothstep(edge * 0.6, edge, th);
    // A brighter hot centre and a corona ring, as smooth bumps (1 - x^2)^2.
    float hot = max(1.0 - th * th / max(t.x * t.x, 1e-8), 0.0), r = (th - t.y) / max(0.3 * t.y, 1e-4);
    float ring = max(1.0 - r * r, 0.0);
    if (t.x > 0.0) b *= 0.6 + 0.8 * hot * hot;
    if (t.y > 0.0 && th < edge) b += 0.25 * ring * ring;
    b = max(b, t.z * (1.0 - smoothstep(edge * 0.5, edge + 0.14, th)));
    // Faint rings, as a triangle wave over the angle.
    return b * (1.0 + t.w * (abs(fract(th * 14.0) - 0.5) * 4.0 - 1.0));
}

void main() {
    tone = vec3(0.0);
    gl_PointSize = 1.0;
    gl_Position = vec4(0.0, 0.0, 2.0, 1.0);
    int i = Lamp;
    if (i >= min(LightCount, MAX_LAMPS)) return;

    uint h = pcg(uint(gl_VertexID) ^ (uint(Seed) << 18u));
    vec3 r = vec3(h, pcg(h), pcg(h + 1u)) / 4294967296.0;
    vec3 wander = 0.2 * sin(Time * (0.2 + 0.3 * r.zxy) + r.yzx * 6.2832);
    vec3 o = mod(r * Cell + Blown + wander, Cell) - CenterCell;
    vec3 x = Center + o - Cell * floor(o / Cell + 0.5);
    if (length(x) < Closest) return;

    // Thicker air shows more of the motes.
    float k = clamp(dot(x - LightPos[i], LightDir[i]) / LightBeam[i].y, 0.0, 1.0) * float(AIR_POINTS - 1);
    float thick = dot(LightAir[2 * i], max(1.0 - abs(k - vec4(0.0, 1.0, 2.0, 3.0)), 0.0))
            + dot(LightAir[2 * i + 1], max(1.0 - abs(k - vec4(4.0, 5.0, 6.0, 7.0)), 0.0));
    if (float(gl_VertexID) >= Count * thick) return;

    float light = 0.0;
    for (int s = 0; s < 2; s++) {
        vec4 side = LightSide[i * 2 + s];
        if (side.w <= 0.0) continue;
        vec3 to = x - LightPos[i] - (s == 0 ? LightSpread[i] : -LightSpread[i]);
        float d = max(length(to), Near);
        float fall = (1.0 - smoothstep(LightBeam[i].y * 0.8, LightBeam[i].y, d)) / (1.0 + LightBeam[i].z * d * d);
        light += side.w * profile(i, dot(to / d, side.xyz)) * fall;
    }
    if (light <= 0.001) return;

    // Shadow, looked up a texel and a half toward the lamp.
    vec3 l = x - LightPos[i];
    vec4 c = LightMat[i] * vec4(x - l * LightTexel[i] * 1.5, 1.0);
    vec3 tint = vec3(1.0);
    if (c.w > Near) {
        vec3 sc = c.xyz / c.w;
        if (abs(sc.x) <= 1.0 && abs(sc.y) <= 1.0) {
            vec4 tile = LightTile[i];
            vec2 st = clamp(tile.xy + (sc.xy * 0.5 + 0.5) * tile.zw, tile.xy + AtlasTexel, tile.xy + tile.zw - AtlasTexel);
            light *= texture(Shadows, vec3(st, 0.5 - 0.5 * sc.z));
            vec4 t = Tinted != 0 ? texture(ShadowTint, st) : vec4(1.0);
            if (c.w > t.a + 0.01) tint = t.rgb;
        }
    }
    if (light <= 0.001) return;

    gl_Position = ViewProj * vec4(x, 1.0);
    gl_PointSize = clamp(ScreenSize.y * 0.004 / gl_Position.w, 1.0, 4.0);
    float twinkle = 0.6 + 0.4 * sin(Time * 1.7 + r.x * 40.0);
    tone = LightColor[i].rgb * tint * (light * twinkle * 0.03);
}
