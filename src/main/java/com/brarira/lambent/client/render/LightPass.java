/*
 * Lights the main render target with lamps, glows, point lights and bloom using one shader program
 * that is built lazily on the first draw and runs two passes of three vertices each from an empty
 * vertex array. draw() decides whether the pass can read and write the main target at once through
 * a texture barrier or must render into the intermediate target lit and blit back. It then lets
 * Bloom draw, bounds the lit area with covered(), binds textures to fixed units, uploads uniforms
 * and runs the air pass and the lighting pass. All state is static: the program, the uniform
 * location cache, the render targets and the screen box that covered() grows through cone(),
 * halo(), around(), hull() and onScreen(). clear() deletes the GL objects so that the next draw()
 * rebuilds them, and program() and lampUniforms() can also be used by other shaders.
 */
package com.brarira.lambent.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.brarira.lambent.Lambent;
import com.brarira.lambent.api.Beam;
import com.brarira.lambent.api.Glow;
import com.brarira.lambent.api.Lamp;
import com.brarira.lambent.api.Lens;
import com.brarira.lambent.api.Lights;
import com.brarira.lambent.api.Point;
import com.brarira.lambent.client.LambentConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.ARBTextureBarrier;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.NVTextureBarrier;
import org.lwjgl.system.MemoryStack;

/*
        Draws the lamp light in two passes: the beam haze goes into a half-resolution air texture,
        then a full-screen pass shades the scene with lamps, glows, points and bloom.
        Both passes are limited by a scissor box around the part of the screen the lights can reach,
        and nothing is drawn when that part is empty.
     */
public final class LightPass {

    private static final Identifier VERTEX = Lambent.id("shaders/lights/lamps.vsh");
    private static final Identifier FRAGMENT = Lambent.id("shaders/lights/lamps.fsh");

    private static final float HAZE = 0.04F;
    /**
     * Used both as the Glare uniform and, in covered(), to size the glare halo around each lamp
     * side, so changing it changes both.
     */
    private static final float GLARE = 0.4F;
    private static final float BLOOM_GLOW = 0.55F;
    private static final float BLOOM_HALO = 3.5F;

    /**
     * Inserted after the first line of every shader that compile() builds, so shader array sizes
     * follow the Lights caps and the Enclosure, Skyline and Solids sizes; SIDE_SEEN and GLOW_SEEN
     * are literals not tied to any Java constant here.
     */
    private static final String DEFINES =
            "#define MAX_LAMPS " + Lights.MAX_LAMPS + "\n"
                    + "#define MAX_GLOWS " + Lights.MAX_GLOWS + "\n"
                    + "#define AIR_POINTS " + Enclosure.POINTS + "\n"
                    + "#define SIDE_SEEN 2\n"
                    + "#define GLOW_SEEN 12\n"
                    + "#define MAX_POINTS " + Lights.MAX_POINTS + "\n"
                    + "#define SKYLINE " + Skyline.SIZE + "\n"
                    + "#define SKYLINE_LEVELS " + Skyline.LEVELS + "\n"
                    + "#define SOLIDS_WIDE " + Solids.WIDE + "\n"
                    + "#define SOLIDS_TALL " + Solids.TALL + "\n"
                    + "#define SOLIDS_LEVELS " + Solids.LEVELS + "\n";

    /**
     * A program value of -1 means no program exists yet; failed stops ready() from retrying a
     * failed load every frame until clear() resets it.
     */
    private static int program = -1;
    private static int vertexArray = -1;
    private static boolean failed;

    /**
     * Uniform locations by name for the current program, cleared together with it; a missing name
     * is cached as -1, and GL ignores uploads to location -1.
     */
    private static final Map<String, Integer> UNIFORMS = new HashMap<>();

    /**
     * Needed only when no texture barrier exists; it has the size of the main target and the RGBA8
     * format, and is destroyed while drawing in place.
     */
    private static Target lit;
    /**
     * The half-resolution RGBA16F haze target that pass 0 writes and pass 1 samples on unit 5; -1
     * and sizes of 0 mean nothing is allocated.
     */
    private static int airTexture = -1;
    private static int airFramebuffer = -1;
    private static int airWidth;
    private static int airHeight;

    /**
     * Barrier kind found by barrier(): -1 means not yet queried, 0 means none, 1 means core GL
     * 4.5, 2 means ARB and 3 means NV.
     */
    private static int barrier = -1;

    /**
     * Pixel rectangle x0, y0, x1, y1 with exclusive ends, filled by covered() and used for the
     * scissor boxes and the blit.
     */
    private static final int[] COVERED = new int[4];

    /**
     * Number of ring points; HULL holds one apex or eye point followed by RIM ring points in clip
     * space.
     */
    private static final int RIM = 16;
    /**
     * Normalized device coordinate bounds grown by onScreen(); whole is set when some light must
     * cover the entire screen.
     */
    private static float boxX0, boxY0, boxX1, boxY1;
    private static boolean whole;
    /**
     * Scratch vector for points where a hull edge crosses the near plane, reused so the bounding
     * loop allocates nothing.
     */
    private static final Vector4f CLIP = new Vector4f();
    private static final Vector4f[] HULL = new Vector4f[RIM + 1];

    static {
        for (int i = 0; i < HULL.length; i++) HULL[i] = new Vector4f();
    }

    /*
    Clip-space w below which a hull point counts as behind the eye; edges crossing it are cut at this plane.
 */

    private static final float NEAR_W = 0.05F;

    private LightPass() {
    }

    /**
     * Frees every GL object this pass owns and resets failed, so the next draw() tries to build
     * the program again; Dust and Bloom are cleared with it.
     */
    static void clear() {
        if (program >= 0) GL20.glDeleteProgram(program);
        if (vertexArray >= 0) GL30.glDeleteVertexArrays(vertexArray);
        vertexArray = -1;
        program = -1;
        failed = false;
        UNIFORMS.clear();
        if (lit != null) lit.destroy();
        lit = null;
        releaseAir();
        Dust.clear();
        Bloom.clear();
    }

    private static void releaseAir() {
        if (airTexture >= 0) GlStateManager._deleteTexture(airTexture);
        if (airFramebuffer >= 0) GlStateManager._glDeleteFramebuffers(airFramebuffer);
        // The -1 handles and sizes of 0 make the next air() call allocate again whatever size it
        // is given.
        airFramebuffer = airTexture = -1;
        airWidth = airHeight = 0;
    }

    /**
     * Reallocates only when the size changes; for example, a 1921x1081 main target gives a 961x541
     * air texture. It returns with airFramebuffer still bound, which draw() relies on by binding
     * that framebuffer next anyway.
     */
    private static void air(int width, int height) {
        if (width == airWidth && height == airHeight && airTexture >= 0) return;
        releaseAir();
        airWidth = width;
        airHeight = height;
        Gl.activeTexture(GL13.GL_TEXTURE0);
        airTexture = GlStateManager._genTexture();
        Gl.bindTexture(airTexture);
        // Linear filtering lets the full-resolution pass read blended values between the
        // half-resolution texels; clamping stops samples at the border from wrapping to the
        // opposite edge.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // A null buffer reserves the storage without uploading any data; pass 0 fills it under the
        // scissor box.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
        airFramebuffer = GL30.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, airFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, airTexture, 0);
        Gl.bindTexture(0);
    }

    /**
     * Expects a current GL context. Each light list is used only up to its Lights cap. Depth
     * writes, depth testing and culling are turned off while drawing and are turned back on at
     * both exits.
     */
    static void draw(
            Minecraft mc,
            List<Lamp> lamps, List<Glow> glows, List<Lens> lenses, List<Point> points,
            Matrix4f modelView, Matrix4f projection
    ) {
        // When the shader is missing or has failed to load, the method returns before it changes
        // any GL state.
        if (!ready(mc)) return;

        RenderTarget main = mc.gameRenderer.mainRenderTarget();

        // With a barrier the shader reads SceneColor from the same target it writes to, so lit is
        // unused and is freed; without one, lit is kept at the size of the main target.
        boolean inPlace = barrier();
        if (inPlace) {
            if (lit != null) lit.destroy();
            lit = null;
        } else if (lit == null) {
            lit = new Target(main.width, main.height, GL11.GL_RGBA8, false);
        } else if (lit.width != main.width || lit.height != main.height) {
            lit.resize(main.width, main.height);
        }

        // viewProj is projection times modelView; its inverse goes to the shader as InvViewProj
        // and to Bloom.
        Matrix4f viewProj = new Matrix4f(projection).mul(modelView);
        Matrix4f inverse = new Matrix4f(viewProj).invert();

        Gl.disableDepthTest();
        Gl.depthMask(false);
        Gl.disableBlend();
        Gl.disableCull();

        // Core-profile GL draws only with a vertex array bound; this one has no attribute buffers
        // set up in this code.
        GlStateManager._glBindVertexArray(vertexArray);

        // Bloom must draw before covered(), because covered() reads Bloom.region() when bloom is
        // true.
        boolean bloom = Bloom.draw(mc, lenses, main, viewProj, inverse);

        // Nothing on screen can be lit, so the early exit unbinds units 1 and 0, rebinds the main
        // target and restores depth and cull state without using the program.
        if (!covered(lamps, glows, points, bloom, viewProj, main.width, main.height)) {
            GlStateManager._glBindVertexArray(0);
            for (int unit = 1; unit >= 0; unit--) texture(unit, 0);
            Target.bindWrite(main, true);
            Gl.enableDepthTest();
            Gl.depthMask(true);
            Gl.enableCull();
            return;
        }
        int x0 = COVERED[0], y0 = COVERED[1];
        int x1 = COVERED[2], y1 = COVERED[3];

        // The program must be in use before uniforms() runs, because glUniform calls apply to the
        // current program.
        GlStateManager._glUseProgram(program);

        // Nearest filtering with clamping gives pixel-exact reads of the scene; the parameters are
        // set on the main target's own textures and stay on them.
        sceneTexture(0, Target.colorId(main));
        sceneTexture(1, Target.depthId(main));
        // Shadow textures are bound only when there are lamps, bloom textures only when bloom drew
        // and skyline textures only when skyline() holds; the others get 0.
        texture(2, lamps.isEmpty() ? 0 : ShadowMaps.depthTexture());
        texture(3, bloom ? Bloom.glow() : 0);
        texture(4, bloom ? Bloom.halo() : 0);
        texture(6, lamps.isEmpty() ? 0 : ShadowMaps.tintTexture());
        texture(7, skyline(points) ? Skyline.texture() : 0);
        texture3D(8, skyline(points) ? Solids.texture() : 0);

        uniforms(lamps, glows, points, viewProj, inverse, main, bloom);
        // Haze needs at least one lamp. Dust is drawn only when haze is on.
        boolean haze = !lamps.isEmpty() && LambentConfig.beamHaze();

        GlStateManager._enableScissorTest();

        if (haze) {
            // Half size rounded up, never below 1; for example, 1920x1080 gives 960x540 and 1x1
            // gives 1x1.
            air(Math.max(1, (main.width + 1) / 2), Math.max(1, (main.height + 1) / 2));
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, airFramebuffer);
            Gl.viewport(0, 0, airWidth, airHeight);
            // The covered box is halved with one texel of margin on each side for linear sampling.
            // COVERED 100,50,301,201 gives origin 49,24 and size 152-49=103 by 102-24=78.
            int ax0 = Math.max(0, x0 / 2 - 1), ay0 = Math.max(0, y0 / 2 - 1);
            GlStateManager._scissorBox(ax0, ay0,
                    Math.min(airWidth, (x1 + 1) / 2 + 1) - ax0,
                    Math.min(airHeight, (y1 + 1) / 2 + 1) - ay0);
            // Pass 0 writes the beam haze into the air texture.
            GL20.glUniform1i(uniform("Pass"), 0);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        }

        // In place, the barrier makes earlier writes to the main target visible to this draw's
        // SceneColor reads; otherwise pass 1 writes to lit while it reads the main target.
        if (inPlace) {
            Target.bindWrite(main, true);
            textureBarrier();
        } else {
            lit.bindWrite(true);
        }

        // The viewport is not reset here; in place, the main target's bindWrite is relied on to
        // restore the full-size viewport after pass 0 used the air size.
        GlStateManager._scissorBox(x0, y0, x1 - x0, y1 - y0);

        // Unit 5 carries the air texture only when pass 0 ran; HasAir tells the shader whether
        // that texture is valid.
        texture(5, haze ? airTexture : 0);
        GL20.glUniform1i(uniform("Pass"), 1);
        GL20.glUniform1i(uniform("HasAir"), haze ? 1 : 0);
        GL20.glUniform1i(uniform("InPlace"), inPlace ? 1 : 0);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

        // Unit 8 holds a 3D texture, so it is unbound separately, because texture() binds only the
        // 2D target.
        GlStateManager._disableScissorTest();
        GlStateManager._glBindVertexArray(0);
        texture3D(8, 0);
        for (int unit = 7; unit >= 0; unit--) texture(unit, 0);

        // A second barrier makes pass 1's writes visible to later reads. Otherwise only the
        // covered rectangle of lit is copied into the main target, because pixels outside it were
        // never written in this frame.
        if (inPlace) {
            textureBarrier();
        } else {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, lit.fbo);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, Target.fbo(main));
            GlStateManager._glBlitFrameBuffer(x0, y0, x1, y1, x0, y0, x1, y1,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            Target.bindWrite(main, true);
        }

        // Dust runs after the main target is rebound, and only when haze ran this frame.
        if (haze && LambentConfig.lampDust()) Dust.draw(mc, lamps, Depth.device(viewProj));

        Gl.enableDepthTest();
        Gl.depthMask(true);
        Gl.enableCull();
    }

    /*
    Finds the screen rectangle that lamps, glows, points and bloom may light, stores it in COVERED
    and returns whether it is non-empty.
    */

    private static boolean covered(
            List<Lamp> lamps, List<Glow> glows, List<Point> points,
            boolean bloom, Matrix4f viewProj, int width, int height
    ) {
        // The box starts inverted so that the first point sets it, and boxX1 >= boxX0 later
        // detects that no point was added.
        boxX0 = boxY0 = Float.MAX_VALUE;
        boxX1 = boxY1 = -Float.MAX_VALUE;
        whole = false;

        // The caps match MAX_LAMPS, MAX_GLOWS and MAX_POINTS in DEFINES. Each loop stops
        // as soon as the whole screen is covered.
        for (int i = 0; i < Math.min(lamps.size(), Lights.MAX_LAMPS) && !whole; i++) {
            Lamp lamp = lamps.get(i);
            // The edge angle is widened by MOST_TURN; the same widened angle drives coneBack() and
            // the squared cosine in LightBeam, so the bound and the shader agree.
            float angle = lamp.beam().edge() + Lights.MOST_TURN;
            float back = coneBack(lamp);
            // The apex sits back distance behind the lamp along its direction, so the cone length
            // grows by back to keep its far end at range.
            Vector3f apex = new Vector3f(lamp.direction()).mul(-back).add(lamp.position());
            cone(viewProj, apex, lamp.direction(), lamp.beam().range() + back, angle);

            // Each lamp has two sides at position plus and minus spread; a side with w of 0 or
            // less adds no glare bound.
            for (int k = 0; k < 2; k++) {
                Vector4f side = lamp.sides()[k];
                if (side.w <= 0.0F) continue;

                Vector3f q = new Vector3f(lamp.spread()).mul(k == 0 ? 1.0F : -1.0F).add(lamp.position());
                Vector3f c = lamp.color();
                if (lamp.glare() > 0.0F) {
                    halo(viewProj, q, 0.09F, Math.max(c.x, Math.max(c.y, c.z))
                            * side.w * GLARE * lamp.glare() * 1.06F);
                }
            }
        }

        for (int i = 0; i < Math.min(glows.size(), Lights.MAX_GLOWS) && !whole; i++) {
            Glow glow = glows.get(i);
            Vector3f c = glow.color();
            halo(viewProj, glow.position(), glow.size(),
                    Math.max(c.x, Math.max(c.y, c.z)));
            // A glow with any streak can reach anywhere on screen, so it forces the whole screen.
            if (glow.streak() > 0.0F) whole = true;
        }

        // Positions are relative to the camera, since the eye is taken as the origin. With reach 4
        // and a distance of 8, the cone half-angle is asin(0.5) = 0.52 rad; a distance of 4.08 or
        // less covers the whole screen.
        for (int i = 0; i < Math.min(points.size(), Lights.MAX_POINTS) && !whole; i++) {
            Point point = points.get(i);
            float dq = point.position().length();
            if (dq <= point.reach() * 1.02F) whole = true;
            else around(viewProj, new Vector3f(point.position()).div(dq),
                    (float) Math.asin(point.reach() / dq));
        }

        if (whole) {
            COVERED[0] = 0;
            COVERED[1] = 0;
            COVERED[2] = width;
            COVERED[3] = height;
            return true;
        }

        int x0 = width, y0 = height, x1 = 0, y1 = 0;

        // The box is used only if it overlaps the [-1,1] range, and it is clamped to it with a
        // 2-pixel margin. For example, boxX0 = -0.5, boxX1 = 0.25 and a width of 1920 give x0 =
        // 478 and x1 = 1202.
        if (boxX1 >= boxX0 && boxX0 <= 1 && boxX1 >= -1 && boxY0 <= 1 && boxY1 >= -1) {
            x0 = (int) Math.floor((Math.max(boxX0, -1) * 0.5F + 0.5F) * width) - 2;
            y0 = (int) Math.floor((Math.max(boxY0, -1) * 0.5F + 0.5F) * height) - 2;
            x1 = (int) Math.ceil((Math.min(boxX1, 1) * 0.5F + 0.5F) * width) + 2;
            y1 = (int) Math.ceil((Math.min(boxY1, 1) * 0.5F + 0.5F) * height) + 2;
        }

        // Bloom's region is doubled and padded by 2 pixels before merging, so bloom alone can
        // widen the empty default where x0 = width and x1 = 0.
        if (bloom) {
            int[] r = Bloom.region();
            x0 = Math.min(x0, r[0] * 2 - 2);
            y0 = Math.min(y0, r[1] * 2 - 2);
            x1 = Math.max(x1, r[2] * 2 + 2);
            y1 = Math.max(y1, r[3] * 2 + 2);
        }

        // The box is clamped to the screen; a zero-width or zero-height result means nothing needs
        // drawing.
        COVERED[0] = Math.max(0, x0);
        COVERED[1] = Math.max(0, y0);
        COVERED[2] = Math.min(width, x1);
        COVERED[3] = Math.min(height, y1);

        return COVERED[2] > COVERED[0] && COVERED[3] > COVERED[1];
    }

    /*
    Bounds a lamp's cone by its apex and a ring of RIM points around its far end.
    If the eye is inside the cone, the whole screen is covered.
     */

    private static void cone(Matrix4f viewProj, Vector3f apex, Vector3f axis, float length, float angle) {
        // The eye is at the origin, so eye is the vector from the apex to the eye. The eye is
        // inside the cone when its projection on the axis lies within the length and its angle
        // from the axis is no more than angle; this test treats the axis as unit length.
        Vector3f eye = new Vector3f(apex).negate();
        float along = eye.dot(axis);
        if (along >= 0 && along <= length && along >= Math.cos(angle) * eye.length()) {
            whole = true;
            return;
        }

        // The world Y axis is used to build the perpendicular basis u, v unless the axis is nearly
        // vertical, in which case X is used so the cross product is not close to zero.
        Vector3f u = new Vector3f(Math.abs(axis.y) < 0.9F ? 0 : 1, Math.abs(axis.y) < 0.9F ? 1 : 0, 0)
                .cross(axis).normalize();
        Vector3f v = new Vector3f(axis).cross(u);
        // The far-end radius is divided by cos(PI/RIM) so the 16-sided ring encloses the circle.
        // Length 10 and angle 0.5 give 10·0.546/0.981 = 5.57.
        float r = length * (float) Math.tan(angle) / (float) Math.cos(Math.PI / RIM);
        Vector3f end = new Vector3f(axis).mul(length).add(apex);

        // The apex together with the far ring bounds the whole cone, because a cone lies inside
        // the hull of its apex and its base.
        viewProj.transform(HULL[0].set(apex, 1));
        for (int k = 0; k < RIM; k++) {
            float a = k * 2.0F * (float) Math.PI / RIM;
            float cu = (float) Math.cos(a) * r;
            float sv = (float) Math.sin(a) * r;
            viewProj.transform(HULL[k + 1].set(
                    end.x + u.x * cu + v.x * sv,
                    end.y + u.y * cu + v.y * sv,
                    end.z + u.z * cu + v.z * sv, 1));
        }
        hull();
    }



    /*
    Bounds the glare around a point by a cone of directions from the eye whose size grows with the glare's strength.
    */

    private static void halo(Matrix4f viewProj, Vector3f q, float lens, float strength) {
        // Non-positive strength adds nothing; a point at the eye covers the whole screen.
        if (strength <= 0.0F) return;
        float dq = q.length();
        if (dq < 1.0e-3F) {
            whole = true;
            return;
        }
        // chord is the larger of a strength-based term and a core term scaled by lens over
        // distance. With lens 0.09, distance 10 and strength 1, the terms are 0.035·ln 400 = 0.21
        // and 0.012·2.79 = 0.034, so the chord is 0.21 and the angle is 2·asin(0.105) = 0.21 rad.
        float core = lens / dq + 0.003F;
        float chord = Math.max(0.035F * (float) Math.log(Math.max(1.0F, 400.0F * strength)),
                core * (float) Math.sqrt(Math.log(Math.max(1.0F, 2400.0F * strength))));
        // Both logarithms clamp at 1, so any strength below 1/2400 gives a chord of 0 and no
        // bound.
        if (chord <= 0) return;
        float angle = 2.0F * (float) Math.asin(Math.min(1.0F, chord * 0.5F));
        around(viewProj, new Vector3f(q).div(dq), angle);
    }


    /*
    Bounds a cone of directions from the eye around axis. The ring is widened so that its polygon
    encloses the circle; cones wider than 1.2 radians cover the whole screen.
    */

    private static void around(Matrix4f viewProj, Vector3f axis, float angle) {
        if (angle > 1.2F) {
            whole = true;
            return;
        }
        Vector3f u = new Vector3f(Math.abs(axis.y) < 0.9F ? 0 : 1, Math.abs(axis.y) < 0.9F ? 1 : 0, 0)
                .cross(axis).normalize();
        Vector3f v = new Vector3f(axis).cross(u);
        // Ring points are placed at unit distance from the eye at the given angle, with the sine
        // widened by cos(PI/RIM) like the lamp ring; HULL[0] is the eye itself.
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle) / (float) Math.cos(Math.PI / RIM);

        viewProj.transform(HULL[0].set(0, 0, 0, 1));
        for (int k = 0; k < RIM; k++) {
            float a = k * 2.0F * (float) Math.PI / RIM;
            float cu = (float) Math.cos(a) * s;
            float sv = (float) Math.sin(a) * s;
            viewProj.transform(HULL[k + 1].set(
                    axis.x * c + u.x * cu + v.x * sv,
                    axis.y * c + u.y * cu + v.y * sv,
                    axis.z * c + u.z * cu + v.z * sv, 1));
        }
        hull();
    }

    /*
    Grows the box by every hull point in front of the near plane, and by the points where
    lines from those to the points behind it cross that plane.
     */

    private static void hull() {
        // Each of the 17 points is paired with every point behind the plane, which is 289 checks
        // at most. If every point is behind the plane, the box stays unchanged.
        for (int i = 0; i <= RIM; i++) {
            Vector4f p = HULL[i];
            if (p.w <= NEAR_W) continue;
            onScreen(p);

            for (int j = 0; j <= RIM; j++) {
                Vector4f q = HULL[j];
                if (q.w > NEAR_W) continue;
                // t puts the interpolated w exactly at NEAR_W; for example, p.w = 2 and q.w = -1
                // give t = 0.65 and w = 0.05. The denominator is positive because p.w > NEAR_W >=
                // q.w.
                float t = (p.w - NEAR_W) / (p.w - q.w);
                onScreen(CLIP.set(p).lerp(q, t));
            }
        }
    }

    /**
     * Callers pass only points with w of at least NEAR_W, so the perspective divide never divides
     * by zero.
     */
    private static void onScreen(Vector4f clip) {
        float sx = clip.x / clip.w;
        float sy = clip.y / clip.w;
        boxX0 = Math.min(boxX0, sx);
        boxY0 = Math.min(boxY0, sy);
        boxX1 = Math.max(boxX1, sx);
        boxY1 = Math.max(boxY1, sy);
    }

    /**
     * The capabilities are queried once and the most capable barrier is kept: core GL 4.5 first,
     * then ARB, then NV.
     */
    private static boolean barrier() {
        if (barrier < 0) {
            GLCapabilities caps = GL.getCapabilities();
            barrier = caps.OpenGL45 ? 1 : caps.GL_ARB_texture_barrier ? 2 : caps.GL_NV_texture_barrier ? 3 : 0;
        }
        return barrier > 0;
    }

    /**
     * Called only when barrier() has returned true; when no barrier exists, nothing happens.
     */
    private static void textureBarrier() {
        switch (barrier) {
            case 1:
                GL45.glTextureBarrier();
                break;
            case 2:
                ARBTextureBarrier.glTextureBarrier();
                break;
            case 3:
                NVTextureBarrier.glTextureBarrierNV();
                break;
            default:
                break;
        }
    }

    /**
     * Returns -1 until ready() has succeeded and again after clear().
     */
    static int emptyArray() {
        return vertexArray;
    }

    /**
     * Leaves the given unit as the active texture unit.
     */
    public static void texture(int unit, int id) {
        Gl.activeTexture(GL13.GL_TEXTURE0 + unit);
        Gl.bindTexture(id);
    }

    /**
     * The parameters apply to the texture object id itself, so they stay set on it after it is
     * unbound.
     */
    static void sceneTexture(int unit, int id) {
        texture(unit, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
    }

    private static void texture3D(int unit, int id) {
        Gl.activeTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, id);
    }



    private static void uniforms(
            List<Lamp> lamps, List<Glow> glows, List<Point> points,
            Matrix4f viewProj, Matrix4f inverse, RenderTarget main, boolean bloom
    ) {
        // Every buffer comes from the thread's memory stack and is freed when the try block ends,
        // so all uploads happen inside it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Sampler units must match the units that draw() binds: 0 color, 1 depth, 2 shadows, 3
            // and 4 bloom, 5 air, 6 tint, 7 skyline and 8 solids.
            GL20.glUniform1i(uniform("SceneColor"), 0);
            GL20.glUniform1i(uniform("SceneDepth"), 1);
            GL20.glUniform1i(uniform("Shadows"), 2);
            GL20.glUniform1i(uniform("BloomGlow"), 3);
            GL20.glUniform1i(uniform("BloomHalo"), 4);
            GL20.glUniform1i(uniform("Air"), 5);
            GL20.glUniform1i(uniform("ShadowTint"), 6);

            GL20.glUniform2f(uniform("Bloom"), bloom ? BLOOM_GLOW : 0.0F, bloom ? BLOOM_HALO : 0.0F);

            GL20.glUniformMatrix4fv(uniform("ViewProj"), false, viewProj.get(stack.mallocFloat(16)));
            GL20.glUniformMatrix4fv(uniform("InvViewProj"), false, inverse.get(stack.mallocFloat(16)));
            GL20.glUniform2f(uniform("ScreenSize"), main.width, main.height);

            int n = Math.min(lamps.size(), Lights.MAX_LAMPS);
            lampUniforms(lamps, LightPass::uniform, stack);

            if (n > 0) {
                FloatBuffer cone = stack.mallocFloat(n * 4);
                FloatBuffer ambient = stack.mallocFloat(n * 3);

                for (int i = 0; i < n; i++) {
                    Lamp lamp = lamps.get(i);
                    float back = coneBack(lamp);
                    Vector3f d = lamp.direction();
                    Vector3f p = lamp.position();
                    // Since the apex is position minus direction times back, xyz is the eye minus
                    // the apex, as in cone(), and w is the extended length.
                    cone.put(d.x * back - p.x).put(d.y * back - p.y).put(d.z * back - p.z)
                            .put(lamp.beam().range() + back);
                    put(ambient, lamp.ambient());
                }

                GL20.glUniform4fv(uniform("LightCone"), cone.flip());
                GL20.glUniform3fv(uniform("LightAmbient"), ambient.flip());
            }

            int g = Math.min(glows.size(), Lights.MAX_GLOWS);
            GL20.glUniform1i(uniform("GlowCount"), g);

            if (g > 0) {
                FloatBuffer pos = stack.mallocFloat(g * 3);
                FloatBuffer dir = stack.mallocFloat(g * 3);
                FloatBuffer col = stack.mallocFloat(g * 4);
                FloatBuffer streak = stack.mallocFloat(g * 2);

                for (int i = 0; i < g; i++) {
                    Glow glow = glows.get(i);
                    put(pos, glow.position());
                    put(dir, glow.facing());
                    put(col, glow.color());
                    // Each GlowColor entry packs the color with the size in w; each GlowStreak
                    // entry packs the streak and the tilt.
                    col.put(glow.size());
                    streak.put(glow.streak()).put(glow.tilt());
                }

                GL20.glUniform3fv(uniform("GlowPos"), pos.flip());
                GL20.glUniform3fv(uniform("GlowDir"), dir.flip());
                GL20.glUniform4fv(uniform("GlowColor"), col.flip());
                GL20.glUniform2fv(uniform("GlowStreak"), streak.flip());
            }

            int p = Math.min(points.size(), Lights.MAX_POINTS);
            GL20.glUniform1i(uniform("PointCount"), p);

            if (p > 0) {
                FloatBuffer pos = stack.mallocFloat(p * 4);
                FloatBuffer col = stack.mallocFloat(p * 4);
                FloatBuffer tone = stack.mallocFloat(p * 3);
                FloatBuffer lo = stack.mallocFloat(p * 3);
                FloatBuffer hi = stack.mallocFloat(p * 3);

                for (int i = 0; i < p; i++) {
                    Point point = points.get(i);
                    put(lo, point.min());
                    put(hi, point.max());
                    put(pos, point.position());
                    // Each PointPos entry carries near in w, and each PointColor entry carries
                    // reach in w.
                    pos.put(point.near());
                    put(col, point.color());
                    col.put(point.reach());
                    put(tone, point.ambient());
                }

                GL20.glUniform4fv(uniform("PointPos"), pos.flip());
                GL20.glUniform4fv(uniform("PointColor"), col.flip());
                GL20.glUniform3fv(uniform("PointAmbient"), tone.flip());
                GL20.glUniform3fv(uniform("PointMin"), lo.flip());
                GL20.glUniform3fv(uniform("PointMax"), hi.flip());
            }

            GL20.glUniform1i(uniform("PointShadows"), LambentConfig.pointShadows() ? 1 : 0);
            GL20.glUniform1i(uniform("Skyline"), 7);
            GL20.glUniform1i(uniform("Solids"), 8);
            GL20.glUniform1i(uniform("SkylineOn"), skyline(points) ? 1 : 0);
            // The skyline and solids placements are set only when skyline() holds. Otherwise units 7
            // and 8 are bound to 0.
            if (skyline(points)) {
                GL20.glUniform3f(uniform("SkylineFrom"), Skyline.fromX(), Skyline.fromY(), Skyline.fromZ());
                GL20.glUniform2i(uniform("SkylineAt"), Skyline.atX(), Skyline.atZ());
                GL20.glUniform3f(uniform("SolidsFrom"), Solids.fromX(), Solids.fromY(), Solids.fromZ());
                GL20.glUniform3i(uniform("SolidsAt"), Solids.atX(), Solids.atY(), Solids.atZ());
            }
            GL20.glUniform1f(uniform("Haze"), HAZE);
            GL20.glUniform1f(uniform("Wet"), wet());
            GL20.glUniform1f(uniform("Glare"), GLARE);
        }
    }

    // how wet the air is from rain and thunder, capped at 1.2
    private static float wet() {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level the result is 0. With rain at 1, the result is 0.7; with thunder also at
        // 1, it is 0.7 + 0.5 = 1.2, right at the cap.
        return level == null ? 0.0F
                : Math.min(1.2F, 0.7F * level.getRainLevel(1.0F) + 0.5F * level.getThunderLevel(1.0F));
    }

    /**
     * Called several times per draw; each call reads the config and the readiness of Skyline and
     * Solids again.
     */
    private static boolean skyline(List<Point> points) {
        return !points.isEmpty() && LambentConfig.pointShadows() && Skyline.ready() && Solids.ready();
    }

    // distance behind the lamp at which the cone's apex sits so that the cone is as wide as the lamp's spread at the lamp
    private static float coneBack(Lamp lamp) {
        // The result is |spread| divided by the tangent of the widened angle; at 45 degrees the
        // cosine and sine are both 0.707, so back equals |spread|.
        float cosEdge = (float) Math.cos(lamp.beam().edge() + Lights.MOST_TURN);
        return lamp.spread().length() * cosEdge / (float) Math.sqrt(1 - cosEdge * cosEdge);
    }

    /*
      Writes the lamp uniforms to any program, looking up their locations through at.
    */
    static void lampUniforms(List<Lamp> lamps, ToIntFunction<String> at, MemoryStack stack) {
        // LightCount is written even when it is 0; the arrays are uploaded only when there is at
        // least one lamp.
        int n = Math.min(lamps.size(), Lights.MAX_LAMPS);
        GL20.glUniform1i(at.applyAsInt("LightCount"), n);

        if (n > 0) {
            FloatBuffer pos = stack.mallocFloat(n * 3);
            FloatBuffer spread = stack.mallocFloat(n * 3);
            FloatBuffer dir = stack.mallocFloat(n * 3);
            FloatBuffer col = stack.mallocFloat(n * 4);
            FloatBuffer mat = stack.mallocFloat(n * 16);
            // Sizes fix the per-lamp layout: four floats of tile, eight of air, two sides of four
            // floats each, one texel value and four floats each for beam and throw.
            FloatBuffer tile = stack.mallocFloat(n * 4);
            FloatBuffer air = stack.mallocFloat(n * 8);
            FloatBuffer sides = stack.mallocFloat(n * 8);
            FloatBuffer texel = stack.mallocFloat(n);
            FloatBuffer beam = stack.mallocFloat(n * 4);
            FloatBuffer thrown = stack.mallocFloat(n * 4);
            for (int i = 0; i < n; i++) {
                Lamp lamp = lamps.get(i);
                put(pos, lamp.position());
                put(spread, lamp.spread());
                put(dir, lamp.direction());
                put(col, lamp.color());
                col.put(lamp.glare());

                // Written at an absolute index, which leaves the buffer position at 0. That is why
                // mat is passed to glUniformMatrix4fv without flip().
                new Matrix4f(lamp.projection()).mul(lamp.view()).get(i * 16, mat);
                tile.put(ShadowMaps.tile(i));
                air.put(lamp.air());
                for (Vector4f side : lamp.sides()) sides.put(side.x).put(side.y).put(side.z).put(side.w);
                // For a perspective projection, 2/m11 is the view height at unit distance, so this
                // is the span that one shadow-tile texel covers there.
                texel.put(2.0F / (lamp.projection().m11() * ShadowMaps.TILE));

                Beam kind = lamp.beam();
                float cone = (float) Math.cos(kind.edge() + Lights.MOST_TURN);
                // The first term is the cosine of the unwidened edge; the last is the squared
                // cosine of the widened angle that covered() also uses.
                beam.put((float) Math.cos(kind.edge())).put(kind.range()).put(kind.spreading()).put(cone * cone);
                thrown.put(kind.hot()).put(kind.corona()).put(kind.spill()).put(kind.rings());
            }

            GL20.glUniform3fv(at.applyAsInt("LightPos"), pos.flip());
            GL20.glUniform3fv(at.applyAsInt("LightSpread"), spread.flip());
            GL20.glUniform3fv(at.applyAsInt("LightDir"), dir.flip());
            GL20.glUniform4fv(at.applyAsInt("LightColor"), col.flip());
            GL20.glUniformMatrix4fv(at.applyAsInt("LightMat"), false, mat);
            GL20.glUniform4fv(at.applyAsInt("LightTile"), tile.flip());
            GL20.glUniform4fv(at.applyAsInt("LightAir"), air.flip());
            GL20.glUniform4fv(at.applyAsInt("LightSide"), sides.flip());
            GL20.glUniform1fv(at.applyAsInt("LightTexel"), texel.flip());
            GL20.glUniform4fv(at.applyAsInt("LightBeam"), beam.flip());
            GL20.glUniform4fv(at.applyAsInt("LightThrow"), thrown.flip());
        }

        // These three values are sent whether or not any lamps exist.
        GL20.glUniform1f(at.applyAsInt("Near"), Lights.NEAR);
        GL20.glUniform1f(at.applyAsInt("AtlasTexel"), 1.0F / ShadowMaps.SIZE);
        GL20.glUniform1i(at.applyAsInt("Tinted"), ShadowMaps.tinted() ? 1 : 0);
    }

    private static void put(FloatBuffer buffer, Vector3f v) {
        buffer.put(v.x).put(v.y).put(v.z);
    }

    private static int uniform(String name) {
        // The location is looked up once per name for the current program; clear() empties the
        // cache when that program is deleted.
        return UNIFORMS.computeIfAbsent(name, n -> GL20.glGetUniformLocation(program, n));
    }

    private static boolean ready(Minecraft mc) {
        if (program >= 0) return true;
        if (failed) return false;

        // failed is set before the attempt so that an exception leaves it set; only a full success
        // clears it again.
        failed = true;

        try {
            program = program(mc, VERTEX, FRAGMENT);
        } catch (IOException | RuntimeException e) {
            Lambent.LOGGER.error("Lamp shader would not load", e);
            return false;
        }
        // The vertex array is created only after the program links, so program and vertexArray are
        // both valid or both -1.
        vertexArray = GL30.glGenVertexArrays();
        failed = false;
        return true;
    }

    /*
    Compiles two shader resources with the shared #define block and links them, binding the attributes in order.
     */
    public static int program(Minecraft mc, Identifier vertexId, Identifier fragmentId, String... attributes) throws IOException {
        // Attribute i is bound to location i before linking; the shaders are deleted in finally,
        // which GL defers while they remain attached to a linked program.
        int vertex = -1;
        int fragment = -1;

        try {
            vertex = compile(mc, vertexId, GL20.GL_VERTEX_SHADER);
            fragment = compile(mc, fragmentId, GL20.GL_FRAGMENT_SHADER);
            int p = GL20.glCreateProgram();
            GL20.glAttachShader(p, vertex);
            GL20.glAttachShader(p, fragment);
            for (int i = 0; i < attributes.length; i++) GL20.glBindAttribLocation(p, i, attributes[i]);
            GL20.glLinkProgram(p);
            if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                // A link failure deletes the program and throws with up to 32768 characters of its
                // log.
                String log = GL20.glGetProgramInfoLog(p, 32768);
                GL20.glDeleteProgram(p);
                throw new IllegalStateException(fragmentId + " would not link: " + log);
            }
            return p;
        } finally {
            if (vertex >= 0) GL20.glDeleteShader(vertex);
            if (fragment >= 0) GL20.glDeleteShader(fragment);
        }
    }

    private static int compile(Minecraft mc, Identifier id, int type) throws IOException {
        String source;
        try (InputStream in = mc.getResourceManager().getResourceOrThrow(id).open()) {
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        // the defines go right after the first line, which holds the #version directive
        int line = source.indexOf('\n') + 1;
        source = source.substring(0, line) + DEFINES + source.substring(line);

        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);

        // A compile failure deletes the shader and throws with its log; program() then deletes any
        // shader it already compiled.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader, 32768);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(id + " would not compile: " + log);
        }
        return shader;
    }
}
