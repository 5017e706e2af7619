#version 330 core
// Pass 0: beam haze into the half-size air texture. Pass 1: the whole lit colour of the scene,
// with lamps, points, haze, bloom, glows and glare added on top.
// Positions are relative to the eye; scene depth is reversed (the standard NDC z is 1 - 2 * depth).
// A software rasterizer runs every branch, so both passes share one lamp loop, and loops visit
// only the lights that reach a pixel.

in vec2 uv;
// How strongly each glow and each lamp end's glare shows (lamps.vsh).
flat in vec4 glowSeen[GLOW_SEEN];
flat in vec4 sideSeen[SIDE_SEEN];
out vec4 color;

uniform int Pass;
uniform int HasAir;
uniform int InPlace;
uniform sampler2D SceneColor;
uniform sampler2D SceneDepth;
uniform sampler2DShadow Shadows;
uniform sampler2D BloomGlow;
uniform sampler2D BloomHalo;
uniform sampler2D Air;
uniform sampler2D ShadowTint;
uniform sampler2D Skyline;
uniform sampler3D Solids;

uniform mat4 ViewProj;
uniform mat4 InvViewProj;
uniform vec2 ScreenSize;
uniform vec2 Bloom;
uniform float Haze;
uniform float Wet;
uniform float Glare;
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
uniform vec4 LightCone[MAX_LAMPS];
uniform vec3 LightAmbient[MAX_LAMPS];

uniform int GlowCount;
uniform vec3 GlowPos[MAX_GLOWS];
uniform vec3 GlowDir[MAX_GLOWS];
uniform vec4 GlowColor[MAX_GLOWS];
uniform vec2 GlowStreak[MAX_GLOWS];

uniform int PointCount;
uniform vec4 PointPos[MAX_POINTS];
uniform vec4 PointColor[MAX_POINTS];
uniform vec3 PointAmbient[MAX_POINTS];
uniform vec3 PointMin[MAX_POINTS];
uniform vec3 PointMax[MAX_POINTS];
uniform int PointShadows;
uniform int SkylineOn;
uniform vec3 SkylineFrom;
uniform ivec2 SkylineAt;
uniform vec3 SolidsFrom;
uniform ivec3 SolidsAt;

const int HAZE_STEPS = 3;

// The eye-relative position seen at st with the given (reversed) depth.
vec3 atEye(vec2 st, float depth) {
    vec4 p = InvViewProj * vec4(st * 2.0 - 1.0, 1.0 - 2.0 * depth, 1.0);
    return p.xyz / p.w;
}

// Surface colour estimated from the scene colour and the ambient light it was drawn with.
vec3 albedo(vec3 scene, vec3 ambient) {
    return clamp(scene / max(ambient, vec3(0.02)), 0.0, 1.0);
}

// Lamp i's beam strength at cosine c from the aim of an end. Angles are taken as the chord
// sqrt(2 - 2 cos), near enough to the angle for the shape and cheaper.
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

// Light reaching x from both ends of lamp i, unshadowed; n is the surface normal, or 0 in air.
vec3 lamp(int i, vec3 x, vec3 n) {
    vec4 beam = LightBeam[i]; // cos edge, range, spreading, cos^2 of the widened edge
    float sum = 0.0;
    for (int k = 0; k < 2; k++) {
        vec4 side = LightSide[i * 2 + k];
        vec3 to = x - LightPos[i] - (k == 0 ? LightSpread[i] : -LightSpread[i]);
        float d = max(length(to), Near);
        vec3 l = to / d;
        float fall = (1.0 - smoothstep(beam.y * 0.8, beam.y, d)) / (1.0 + beam.z * d * d);
        float facing = dot(n, n) > 0.0 ? max(dot(n, -l), 0.0) : 1.0;
        sum += max(side.w, 0.0) * profile(i, dot(l, side.xyz)) * fall * facing;
    }
    return sum * LightColor[i].rgb;
}

// Lamp i's shadow at x (1 lit, 0 dark; the linear compare filters 2x2), tinted by translucent occluders.
vec3 shadow(int i, vec3 x) {
    vec4 c = LightMat[i] * vec4(x, 1.0);
    if (c.w <= Near) return vec3(1.0);
    vec3 s = c.xyz / c.w;
    if (abs(s.x) > 1.0 || abs(s.y) > 1.0) return vec3(1.0);
    vec4 tile = LightTile[i];
    vec2 st = tile.xy + (s.xy * 0.5 + 0.5) * tile.zw;
    st = clamp(st, tile.xy + AtlasTexel, tile.xy + tile.zw - AtlasTexel);
    float lit = textureLod(Shadows, vec3(st, 0.5 - 0.5 * s.z), 0.0);
    // Untinted, every pixel reads the same texel (cheap where the fetch is not skipped).
    vec4 tint = texelFetch(ShadowTint, Tinted != 0 ? ivec2(st / AtlasTexel) : ivec2(0), 0);
    return lit * (Tinted != 0 && c.w > tint.a + 0.01 ? tint.rgb : vec3(1.0));
}

// How thick the air is around x, between the AIR_POINTS (8) samples along lamp i's beam.
float thickness(int i, vec3 x) {
    float k = clamp(dot(x - LightPos[i], LightDir[i]) / LightBeam[i].y, 0.0, 1.0) * float(AIR_POINTS - 1);
    // Tent weights pick and blend the two samples around k.
    return dot(LightAir[2 * i], max(1.0 - abs(k - vec4(0.0, 1.0, 2.0, 3.0)), 0.0))
            + dot(LightAir[2 * i + 1], max(1.0 - abs(k - vec4(4.0, 5.0, 6.0, 7.0)), 0.0));
}

// The part [t0, t1] of the ray t * v (t within 0..far) inside lamp i's bounding cone.
vec2 coneSpan(int i, vec3 v, float far) {
    vec3 w = LightCone[i].xyz; // apex to eye
    vec3 d = LightDir[i];
    float c2 = LightBeam[i].w, len = LightCone[i].w;
    float vd = dot(v, d), wd = dot(w, d);
    float t0 = 0.0, t1 = far;
    // Between the apex and the cone's end...
    if (abs(vd) < 1e-5) {
        if (wd < 0.0 || wd > len) return vec2(0.0);
    } else {
        float a = -wd / vd, b = (len - wd) / vd;
        t0 = max(t0, min(a, b));
        t1 = min(t1, max(a, b));
    }
    // ...and inside the cone: A t^2 + 2 B t + C >= 0.
    float A = vd * vd - c2, B = vd * wd - c2 * dot(v, w), C = wd * wd - c2 * dot(w, w);
    if (abs(A) < 1e-6) {
        if (abs(B) < 1e-9) {
            if (C < 0.0) return vec2(0.0);
        } else if (B > 0.0) t0 = max(t0, -C / (2.0 * B));
        else t1 = min(t1, -C / (2.0 * B));
    } else {
        float disc = B * B - A * C;
        if (disc < 0.0) {
            if (A < 0.0) return vec2(0.0);
        } else {
            float q = sqrt(disc);
            float lo = min((-B - q) / A, (-B + q) / A), hi = max((-B - q) / A, (-B + q) / A);
            if (A < 0.0) {
                t0 = max(t0, lo);
                t1 = min(t1, hi);
            } else if (t0 < lo) t1 = min(t1, lo); // one nappe only, so one side holds
            else t0 = max(t0, hi);
        }
    }
    return vec2(t0, t1);
}

// Entry i of a flat vec4 array, picked with constant indices (cheaper than indexing inputs).
float pick(vec4 a[GLOW_SEEN], int i) {
    float sum = 0.0;
    for (int k = 0; k < GLOW_SEEN; k++) sum += dot(a[k], vec4(equal(ivec4(i - 4 * k), ivec4(0, 1, 2, 3))));
    return sum;
}

// A bright spot at chord x from its centre: a core of angular size core and a softer skirt.
float spot(float x, float core) {
    return exp(-x * x / (core * core)) + 0.25 * exp(-x / 0.035);
}

// Whether block cell (in the Solids grid) stops light; outside the grid nothing does.
bool solid(ivec3 cell) {
    ivec3 size = ivec3(SOLIDS_WIDE, SOLIDS_TALL, SOLIDS_WIDE);
    return all(greaterThanEqual(cell, ivec3(0))) && all(lessThan(cell, size))
            && texelFetch(Solids, (SolidsAt + cell) & (size - 1), 0).r > 0.5;
}

// 1 if no solid block lies between a and b (their own blocks excluded), else 0.
float open(vec3 a, vec3 b) {
    // Open at once when the segment stays above every skyline top around it: at the mip level
    // whose texels are as wide as the segment, 2 x 2 texels cover it.
    vec2 lo = SkylineFrom.xz + min(a.xz, b.xz), hi = SkylineFrom.xz + max(a.xz, b.xz);
    int level = clamp(int(ceil(log2(max(max(hi.x - lo.x, hi.y - lo.y), 1.0)))), 0, SKYLINE_LEVELS);
    ivec2 c0 = (SkylineAt + ivec2(floor(lo))) >> level, c1 = (SkylineAt + ivec2(floor(hi))) >> level;
    int wrap = (SKYLINE >> level) - 1;
    float top = max(max(texelFetch(Skyline, c0 & wrap, level).r, texelFetch(Skyline, ivec2(c1.x, c0.y) & wrap, level).r),
            max(texelFetch(Skyline, ivec2(c0.x, c1.y) & wrap, level).r, texelFetch(Skyline, c1 & wrap, level).r));
    if (all(lessThanEqual(c1 - c0, ivec2(1))) && SkylineFrom.y + min(a.y, b.y) >= top) return 1.0;

    // Else a walk through the blocks.
    vec3 from = SolidsFrom + a, to = SolidsFrom + b;
    vec3 r = to - from;
    float len = length(r);
    r /= len;
    r = mix(r, vec3(1e-6), lessThan(abs(r), vec3(1e-6)));
    ivec3 cell = ivec3(floor(from)), last = ivec3(floor(to));
    ivec3 dir = ivec3(sign(r));
    vec3 delta = abs(1.0 / r);
    vec3 next = (vec3(cell) + max(sign(r), 0.0) - from) / r;
    for (int k = 0; k < 64; k++) {
        float t;
        if (next.x < next.y && next.x < next.z) {
            cell.x += dir.x; t = next.x; next.x += delta.x;
        } else if (next.y < next.z) {
            cell.y += dir.y; t = next.y; next.y += delta.y;
        } else {
            cell.z += dir.z; t = next.z; next.z += delta.z;
        }
        if (t >= len || cell == last) break;
        if (solid(cell)) return 0.0;
    }
    return 1.0;
}

// Point light i on surface x (normal n, colour albedo), held to its box.
vec3 point(int i, vec3 x, vec3 n, vec3 albedo) {
    if (any(lessThan(x, PointMin[i])) || any(greaterThan(x, PointMax[i]))) return vec3(0.0);
    vec4 p = PointPos[i], c = PointColor[i]; // position and near; colour and reach
    vec3 to = p.xyz - x;
    float d = length(to);
    if (d >= c.w) return vec3(0.0);
    float fade = 1.0 - d / c.w;
    float fall = fade * fade / (1.0 + d * d / max(p.w * p.w, 1e-4));
    float facing = max(dot(n, to / max(d, 1e-4)), 0.0);
    vec3 light = albedo * c.rgb * (fall * facing);
    // Shadows are walked only where the light would show.
    if (PointShadows != 0 && SkylineOn != 0 && max(light.r, max(light.g, light.b)) > 0.004) light *= open(x + n * 0.05, p.xyz);
    return light;
}

void main() {
    vec4 scene = texture(SceneColor, uv);
    float depth = texture(SceneDepth, uv).r;
    vec3 x = atEye(uv, depth);
    vec3 v = normalize(atEye(uv, 0.5));
    bool air = Pass == 0;
    // Depth 0 is the cleared sky: no surface there.
    bool surface = depth > 0.0;

    // The surface normal from the screen derivatives. Where a step to the neighbour pixel is far
    // longer than a pixel's width there (an edge), it is taken to face the eye. (The air pass
    // uses n = 0: no cosine.)
    vec3 dx = dFdx(x), dy = dFdy(x), n = cross(dx, dy);
    float width = length(x) * 2.0 / ScreenSize.y;
    n = dot(n, n) > 0.0 && max(dot(dx, dx), dot(dy, dy)) < 900.0 * width * width ? normalize(n) : -v;
    n = air ? vec3(0.0) : dot(n, v) > 0.0 ? -n : n;

    // Lamps. The air pass marches the part of the view ray inside each cone; the scene pass
    // takes the surface once. Both share one lamp and shadow evaluation, and visit only the
    // lamps that reach this pixel (a bit each).
    vec3 lit = air ? vec3(0.0) : scene.rgb;
    float jitter = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));
    // Where each lamp's span starts and ends (MAX_LAMPS is 4: one vec4 each).
    int reached = 0;
    vec4 starts = vec4(0.0), ends = vec4(0.0);
    for (int i = 0; i < min(LightCount, MAX_LAMPS); i++) {
        vec2 span = coneSpan(i, v, surface ? length(x) : 1e4);
        vec4 here = vec4(equal(ivec4(i), ivec4(0, 1, 2, 3)));
        starts += here * span.x;
        ends += here * span.y;
        // The scene pass needs the surface (at length(x) along v) inside the cone.
        if (air ? span.y > span.x : surface && span.x < length(x) && length(x) < span.y + 1e-3) reached |= 1 << i;
    }
    for (int left = reached; left != 0; left &= left - 1) {
        int i = clamp(int(log2(float(left & -left)) + 0.5), 0, MAX_LAMPS - 1); // lowest bit
        vec4 here = vec4(equal(ivec4(i), ivec4(0, 1, 2, 3)));
        vec2 span = vec2(dot(starts, here), dot(ends, here));
        int steps = air ? HAZE_STEPS : 1;
        float dt = (span.y - span.x) / float(steps);
        vec3 tone = air ? vec3(Haze * (1.0 + Wet) * dt) : albedo(scene.rgb, LightAmbient[i]);
        for (int s = 0; s < steps; s++) {
            vec3 p = air ? v * (span.x + (float(s) + jitter) * dt) : x;
            float d = length(p - LightPos[i]);
            vec3 l = (p - LightPos[i]) / max(d, 1e-4);
            // Shadows are looked up off the surface by two shadow texels, in air a texel and a
            // half toward the lamp.
            vec3 off = air ? -l * (1.5 * LightTexel[i] * d) : n * (0.02 + 2.0 * LightTexel[i] * d);
            vec3 light = lamp(i, p, n) * shadow(i, p + off);
            if (air) {
                // Henyey-Greenstein phase, g = 0.6: mostly forward, toward the lamp.
                float h = 1.36 - 1.2 * dot(l, -v);
                light *= thickness(i, p) * 0.64 / (12.566 * h * sqrt(h));
            }
            lit += tone * light;
        }
    }
    if (air) {
        color = vec4(lit, 1.0);
        return;
    }

    for (int i = 0; i < (surface ? min(PointCount, MAX_POINTS) : 0); i++)
        lit += point(i, x, n, albedo(scene.rgb, PointAmbient[i]));

    // Glare of the lamp ends that shine toward the eye (strength, sight and facing from lamps.vsh).
    int glaring = 0;
    for (int j = 0; j < SIDE_SEEN * 4; j++) glaring |= sideSeen[j / 4][j % 4] > 0.0 ? 1 << j : 0;
    for (int left = glaring; left != 0; left &= left - 1) {
        int j = clamp(int(log2(float(left & -left)) + 0.5), 0, 2 * MAX_LAMPS - 1), i = j / 2;
        vec3 q = LightPos[i] + ((j & 1) == 0 ? 1.0 : -1.0) * LightSpread[i];
        float d = length(q), strength = 0.0;
        for (int m = 0; m < SIDE_SEEN; m++) strength += dot(sideSeen[m], vec4(equal(ivec4(j - 4 * m), ivec4(0, 1, 2, 3))));
        lit += LightColor[i].rgb * (strength * spot(length(v - q / d), 0.09 / d + 0.003));
    }

    // Glows, with their streaks: thin lines through them across the screen, turned by their tilt.
    vec2 at = (uv * 2.0 - 1.0) * ScreenSize * 0.5;
    for (int i = 0; i < min(GlowCount, MAX_GLOWS); i++) {
        vec3 q = GlowPos[i];
        float d = length(q);
        vec4 c = GlowColor[i]; // colour, size
        vec2 streak = GlowStreak[i]; // strength, tilt
        vec4 cp = ViewProj * vec4(q, 1.0);
        vec2 off = at - cp.xy / max(cp.w, 1e-4) * ScreenSize * 0.5, turn = vec2(cos(streak.y), sin(streak.y));
        float line = cp.w > 0.0 ? 0.5 * streak.x * exp(-abs(dot(off, vec2(-turn.y, turn.x))) / 1.5 - abs(dot(off, turn)) / (0.35 * ScreenSize.y)) : 0.0;
        lit += c.rgb * ((spot(length(v - q / d), c.w / d + 0.003) + line) * pick(glowSeen, i));
    }

    if (HasAir != 0) lit += texture(Air, uv).rgb;
    lit += Bloom.x * texture(BloomGlow, uv).rgb + Bloom.y * texture(BloomHalo, uv).rgb;
    color = vec4(lit, scene.a);
}
