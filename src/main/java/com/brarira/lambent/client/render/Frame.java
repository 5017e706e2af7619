/*
 * Collects the lamps, glows, lenses and points to draw in one frame into four lists handed in by
 * the constructor, so whoever holds those lists sees the results. begin must run first each frame:
 * it empties the lists, takes the camera, frame time, frustum and weather, and needs a loaded
 * level. Producers then add entries through pair, spot, lamp, glow, lens and point, each returning
 * false when its lampRoom, glowRoom, lensRoom or pointRoom check is false. end then keeps fade
 * progress only for keys asked for during the frame.
 */
package com.brarira.lambent.client.render;

import com.brarira.lambent.api.Beam;
import com.brarira.lambent.api.Glow;
import com.brarira.lambent.api.Lamp;
import com.brarira.lambent.api.Lens;
import com.brarira.lambent.api.LightFrame;
import com.brarira.lambent.api.Lights;
import com.brarira.lambent.api.Point;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;

// Utilized to gather what will shine for the current frame
final class Frame implements LightFrame {
    private static final float RAIN = 0.35F;
    /**
     * Weather strength is 0.35 × rain plus 0.25 × thunder, so a full thunderstorm gives 0.6.
     */
    private static final float STORM = 0.25F;

    private final List<Lamp> lamps;
    private final List<Glow> glows;
    private final List<Lens> lenses;
    private final List<Point> points;
    private final FrustumIntersection frustum = new FrustumIntersection();
    /**
     * Fade-in progress per key, 0 to 1, carried across frames; faded records the keys asked for
     * this frame.
     */
    private final Map<Integer, Float> fadeIn = new HashMap<>();
    private final Set<Integer> faded = new HashSet<>();

    private Minecraft mc;
    private Camera camera;
    private Vec3 eye;
    private float partialTick;
    private float dt;
    private float weather;
    private long lastFrame;
    /**
     * Set once room() has pruned Hollow this frame, so the prune runs at most once per frame.
     */
    private boolean hollowTicked;

    Frame(List<Lamp> lamps, List<Glow> glows, List<Lens> lenses, List<Point> points) {
        this.lamps = lamps;
        this.glows = glows;
        this.lenses = lenses;
        this.points = points;
    }

    void begin(Minecraft mc, Camera camera, Matrix4f viewProj, float partialTick) {
        lamps.clear();
        glows.clear();
        lenses.clear();
        points.clear();
        faded.clear();
        this.mc = mc;
        this.camera = camera;
        this.eye = camera.position();
        this.partialTick = partialTick;
        long time = System.nanoTime();
        this.dt = lastFrame == 0L ? 0F : Math.min(0.1F, (time - lastFrame) / 1_000_000_000F);
        lastFrame = time;
        frustum.set(viewProj, false);
        this.weather = RAIN * mc.level.getRainLevel(partialTick) + STORM * mc.level.getThunderLevel(partialTick);
        hollowTicked = false;
    }

    void end() {
        // Forgets progress for keys not faded this frame, so a light missing for one frame fades
        // in again from 0.
        fadeIn.keySet().retainAll(faded);
    }

    @Override
    public Minecraft minecraft() {
        return mc;
    }

    @Override
    public ClientLevel level() {
        return mc.level;
    }

    @Override
    public Camera camera() {
        return camera;
    }

    @Override
    public Vec3 eye() {
        return eye;
    }

    @Override
    public float partialTick() {
        return partialTick;
    }

    @Override
    public float dt() {
        return dt;
    }

    @Override
    public boolean mayShow(float x, float y, float z, float radius) {
        return frustum.testSphere(x, y, z, radius);
    }

    @Override
    public Vector3f ambient(int sky) {
        return lightmap(mc, sky);
    }

    static Vector3f lightmap(Minecraft mc, int sky) {
        LightmapRenderState light = mc.gameRenderer.gameRenderState().lightmapRenderState;
        // Sky light curve: 15 gives 1, and about 7.5 gives 0.5 / 2.5 = 0.2, so dim sky light stays
        // very dark.
        float level = Mth.clamp(sky, 0, 15) / 15F;
        float bright = (level / (4F - 3F * level)) * light.skyFactor;
        float night = light.nightVisionEffectIntensity;
        Vector3fc nv = light.nightVisionColor;
        Vector3fc ambient = light.ambientColor;
        Vector3fc skyColor = light.skyLightColor;
        Vector3f c = new Vector3f(
                Math.max(ambient.x(), nv.x() * night),
                Math.max(ambient.y(), nv.y() * night),
                Math.max(ambient.z(), nv.z() * night)
        );
        c.add(skyColor.x() * bright, skyColor.y() * bright, skyColor.z() * bright);
        float boss = light.bossOverlayWorldDarkening;
        // Boss darkening dims red by up to 30% and green and blue by up to 40%.
        c.mul(1F - 0.3F * boss, 1F - 0.4F * boss, 1F - 0.4F * boss);
        c.sub(light.darknessEffectScale, light.darknessEffectScale, light.darknessEffectScale);
        c.set(Mth.clamp(c.x, 0F, 1F), Mth.clamp(c.y, 0F, 1F), Mth.clamp(c.z, 0F, 1F));
        float max = Math.max(c.x, Math.max(c.y, c.z));
        // Black is left as is, which also avoids dividing by zero; otherwise the brightest channel
        // is remapped to 1 − (1 − max)^4 and the colour scaled to match, blended in by the
        // brightness setting. With max 0.5 and brightness 0.5 the colour grows by 1 + 0.875 × 0.5
        // = 1.4375.
        if (max > 0F) {
            float inv = 1F - max;
            float scale = (1F - inv * inv * inv * inv) / max;
            c.lerp(new Vector3f(c).mul(scale), light.brightness);
        }
        return c;
    }

    @Override
    public float weather() {
        return weather;
    }

    @Override
    public float fade(int key, float seconds) {
        // Zero or negative duration shows at once; otherwise progress grows by dt / seconds, so a
        // 0.5 s fade at 0.05 s frames takes ten frames.
        float in = seconds <= 0F ? 1F : Math.min(1F, fadeIn.getOrDefault(key, 0F) + dt / seconds);
        fadeIn.put(key, in);
        faded.add(key);
        return in;
    }

    @Override
    public int lamps() {
        return lamps.size();
    }

    @Override
    public int glows() {
        return glows.size();
    }

    @Override
    public int lenses() {
        return lenses.size();
    }

    @Override
    public int points() {
        return points.size();
    }

    @Override
    public boolean pair(int key, Beam beam, Entity holder, Vector3f first, Vector3f last, Vector3f direction, Vector3f up, Vector3f aimFirst, float shineFirst, Vector3f aimLast, float shineLast, Vector3f color, Vector3f ambient) {
        if (!lampRoom()) {
            return false;
        }
        Vector3f d = new Vector3f(direction).normalize();
        Vector3f middle = new Vector3f(first).add(last).mul(0.5F);
        Vector3f spread = new Vector3f(last).sub(first).mul(0.5F);
        Vector3f sideLast = new Vector3f(aimLast).normalize();
        Vector3f sideFirst = new Vector3f(aimFirst).normalize();
        // The cone is widened by twice the larger angle between either end's aim and the
        // direction, so both aims stay inside it.
        float fov = beam.fov() + 2F * Math.max(
                (float) Math.acos(Mth.clamp(sideLast.dot(d), -1F, 1F)),
                (float) Math.acos(Mth.clamp(sideFirst.dot(d), -1F, 1F))
        );
        // Pull the view point back so the half span fits in half the cone: a half span of 0.5 with
        // a 90° cone gives 0.5 / tan 45° = 0.5, never more than 2.
        float back = Math.min(2F, spread.length() / (float) Math.tan(fov * 0.5F));
        Vector3f p = new Vector3f(d).mul(-back).add(middle);
        Matrix4f view = new Matrix4f().lookAt(p.x, p.y, p.z, p.x + d.x, p.y + d.y, p.z + d.z, up.x, up.y, up.z);
        Matrix4f projection = new Matrix4f().perspective(fov, 1F, Lights.NEAR, beam.far());
        float[] air = Enclosure.along(mc.level, key, beam.range(), holder, eye.add(middle.x, middle.y, middle.z), d);
        // Aims are stored last then first, each with its shine in w; colour and ambient are copied
        // so callers may reuse their vectors.
        lamps.add(new Lamp(key, beam, holder, middle, spread, d, new Vector4f[]{new Vector4f(sideLast, shineLast), new Vector4f(sideFirst, shineFirst)}, new Vector3f(color), new Vector3f(ambient), air, view, projection, 1F, false));
        return true;
    }

    @Override
    public boolean spot(int key, Beam beam, Entity holder, Vector3f position, Vector3f direction, float shining, Vector3f color, Vector3f ambient, float glare, boolean handheld) {
        if (!lampRoom()) {
            return false;
        }
        Vector3f p = new Vector3f(position);
        Vector3f d = new Vector3f(direction).normalize();
        // lookAt needs an up that is not parallel to the direction, so near-vertical beams use the
        // x axis instead.
        Vector3f up = Math.abs(d.y) > 0.99F ? new Vector3f(1F, 0F, 0F) : new Vector3f(0F, 1F, 0F);
        Matrix4f view = new Matrix4f().lookAt(p.x, p.y, p.z, p.x + d.x, p.y + d.y, p.z + d.z, up.x, up.y, up.z);
        Matrix4f projection = new Matrix4f().perspective(beam.fov(), 1F, Lights.NEAR, beam.far());
        float[] air = Enclosure.along(mc.level, key, beam.range(), holder, eye.add(p.x, p.y, p.z), d);
        // A single spot has no spread and its second aim carries no shine.
        lamps.add(new Lamp(key, beam, holder, p, new Vector3f(), d, new Vector4f[]{new Vector4f(d, shining), new Vector4f(d, 0F)}, new Vector3f(color), new Vector3f(ambient), air, view, projection, glare, handheld));
        return true;
    }

    @Override
    public boolean lamp(Lamp lamp) {
        if (!lampRoom()) {
            return false;
        }
        lamps.add(lamp);
        return true;
    }

    @Override
    public boolean glow(Glow glow) {
        if (!glowRoom()) {
            return false;
        }
        glows.add(glow);
        return true;
    }

    @Override
    public boolean lens(Lens lens) {
        if (!lensRoom()) {
            return false;
        }
        lenses.add(lens);
        return true;
    }

    @Override
    public boolean point(Point point) {
        if (!pointRoom()) {
            return false;
        }
        points.add(point);
        return true;
    }

    @Override
    public AABB room(int id, Vec3 at) {
        if (!hollowTicked) {
            hollowTicked = true;
            Hollow.tick(mc.level);
        }
        return Hollow.around(mc.level, id, at);
    }
}
