package com.brarira.lambent.client.render;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.brarira.lambent.Lambent;
import com.brarira.lambent.api.Lamp;
import com.brarira.lambent.client.LambentConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Draws every shadow-casting lamp's view into its tile of one shared depth atlas, two rows of two,
 * together with an optional tint target for translucent occluders. Lamps may also draw nearby
 * entities into their tile.
 */
public final class ShadowMaps {
    /* Side of one lamp's tile, from the configured shadow resolution. */

    static final int TILE = LambentConfig.shadowResolution();

    /* Tiles are laid out as a square of two by two. */
    static final int SIZE = TILE * 2;

    /* Most entities drawn into one lamp's tile. */
    private static final int MAX_ENTITIES = 64;

    /* How far a caster is pushed away from the lamp, in blocks, so it does not shadow itself against
       what it stands next to. */
    private static final float SET_BACK = 0.2f;

    /* How long the atlas may sit unused, in nanoseconds, before it is freed. */
    private static final long KEEP = 5_000_000_000L;

    /**
     * All of these are null until create and again after clear.
     */
    private static GpuTexture depth;
    private static GpuTexture sink;
    private static GpuTextureView depthView;
    private static GpuTextureView sinkView;
    private static ProjectionMatrixBuffer projections;

    /* A depth-only framebuffer over the atlas's depth texture, for drawing occluders with raw GL. */
    private static int depthOnly = -1;

    /* The tint's framebuffer: the tint texture as colour over the same depth texture. */
    private static int tintFbo = -1;
    /**
     * Raw GL names; -1 means not created, so clear can run any number of times.
     */
    private static int tint = -1;

    /** Whether any lamp drawn this frame has translucent occluders, so the tint target is in use. */
    private static boolean tinted;

    private record Caster(
            Entity entity, double x, double y, double z, Vector3f middle, float radius, float partialTick) {}

    /**
     * Filled by gather and emptied when render finishes, so no entity is held past the frame.
     */
    private static final List<Caster> CASTERS = new ArrayList<>();

    private static boolean active;

    /* Set once a caster failed to draw, so the warning is logged only once. */
    private static boolean warned;

    private static long lastUsed;

    private ShadowMaps() {}

    public static boolean active() {
        return active;
    }

    /** The depth atlas's GL texture id. */
    static int depthTexture() {
        // Only valid while the atlas exists; depth is null before the first render and after
        // clear.
        return ((GlTexture) depth).glId();
    }

    /** The tint texture's GL id. */
    static int tintTexture() {
        return tint;
    }

    /* Whether this frame's shadow maps carry any translucent occluder. */
    static boolean tinted() {
        return tinted;
    }

    /** Frees the atlas once it has gone unused for longer than {@link #KEEP}. */
    static void idle() {
        // Nothing to free until the atlas exists; render refreshes lastUsed on every use.
        if (depth != null && System.nanoTime() - lastUsed > KEEP) {
            clear();
        }
    }

    /** A tile's box in the atlas, in texture coordinates: its origin and then its size. */
    static float[] tile(int i) {
        // With TILE 512 and SIZE 1024, tile 3 gives origin (0.5, 0.5) and size (0.5, 0.5): column
        // i % 2, row i / 2.
        return new float[]{(float) ((i % 2) * TILE) / SIZE, (float) ((i / 2) * TILE) / SIZE, (float) TILE / SIZE, (float) TILE / SIZE};
    }

    static void clear() {
        /* The raw GL objects this class created itself. */
        if (depthOnly >= 0) {
            GlStateManager._glDeleteFramebuffers(depthOnly);
        }

        if (tintFbo >= 0) {
            GlStateManager._glDeleteFramebuffers(tintFbo);
        }

        if (tint >= 0) {
            GlStateManager._deleteTexture(tint);
        }

        tint = tintFbo = depthOnly = -1;

        // The views are closed before the textures they view.
        if (depthView != null) {
            depthView.close();
        }

        if (sinkView != null) {
            sinkView.close();
        }

        if (depth != null) {
            depth.close();
        }

        if (sink != null) {
            sink.close();
        }

        if (projections != null) {
            projections.close();
        }

        sinkView = null;
        depthView = null;
        sink = null;
        depth = null;
        projections = null;
    }

    /** A framebuffer over the given depth texture and, if {@code color} is not negative, a colour texture. */
    private static int framebuffer(int color, int depthId) {
        // Returns with framebuffer 0 bound; an incomplete framebuffer is deleted before the
        // exception.
        int fbo = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        if (color >= 0) {
            GlStateManager._glFramebufferTexture2D(
                    GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color, 0);
        }
        GlStateManager._glFramebufferTexture2D(
                GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthId, 0);

        /* A depth-only target has no colour buffer to draw to or read from. */
        if (color < 0) {
            // Without colour, the draw and read buffers must be NONE, or the status check can
            // report the framebuffer incomplete.
            GL11.glDrawBuffer(GL11.GL_NONE);
            GL11.glReadBuffer(GL11.GL_NONE);
        }

        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            GlStateManager._glDeleteFramebuffers(fbo);
            throw new IllegalStateException("Lambent's shadow map framebuffer is incomplete (" + status + ")");
        }

        return fbo;
    }

    private static void create() {
        GpuDevice device = RenderSystem.getDevice();
        depth = device.createTexture("Lambent shadow depth", 12, GpuFormat.D32_FLOAT, SIZE, SIZE, 1, 1);

        /* The render pass needs a colour attachment; its content is never read. */
        sink = device.createTexture("Lambent shadow color sink", 8, GpuFormat.RGBA8_UNORM, SIZE, SIZE, 1, 1);

        depthView = device.createTextureView(depth);
        sinkView = device.createTextureView(sink);

        projections = new ProjectionMatrixBuffer("lambent_shadows");

        /* Linear depth comparison, so sampling the atlas gives filtered shadow tests. */
        int id = ((GlTexture) depth).glId();
        Gl.activeTexture(GL13.GL_TEXTURE0);
        Gl.bindTexture(id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL30.GL_COMPARE_REF_TO_TEXTURE);
        // GEQUAL pairs with the zero depth clear in render: a texel nothing was drawn into holds
        // 0, so any reference depth passes there.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_FUNC, GL11.GL_GEQUAL);
        Gl.bindTexture(0);

        tint = Target.texture(GL30.GL_RGBA16F, GL11.GL_RGBA, GL11.GL_FLOAT, SIZE, SIZE, GL11.GL_LINEAR);

        /* Both framebuffers share the depth texture and differ only in the colour slot. */
        depthOnly = framebuffer(-1, id);
        tintFbo = framebuffer(tint, id);
    }

    static void render(Minecraft mc, List<Lamp> lamps, Camera camera, float partialTick, boolean withEntities) {
        /* Created on first use, and again if the texture was closed. */
        if (depth == null || depth.isClosed()) {
            clear();
            create();
        }

        Vec3 eye = camera.position();

        lastUsed = System.nanoTime();

        // Recomputed every frame, so the tint pass runs only while some lamp needs it.
        tinted = false;
        for (Lamp lamp : lamps) {
            tinted |= Occluders.tints(lamp.key());
        }

        active = true;
        // Both are put back in the finally, since entities overwrites the projection and the
        // model-view matrix.
        RenderSystem.backupProjectionMatrix();

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();

        try {
            if (withEntities) {
                gather(mc, lamps, eye, partialTick);
            }

            /* The whole atlas is cleared once, to zero depth. */
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, depthOnly);
            Gl.depthMask(true);
            Gl.clearDepth(0.0);
            Gl.clear(GL11.GL_DEPTH_BUFFER_BIT);

            for (int i = 0; i < lamps.size(); i++) {
                Lamp lamp = lamps.get(i);

                /* Rebound per lamp, since drawing the previous lamp's entities may have bound another
                   target. */
                GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, depthOnly);
                // Lamp i's tile: with TILE 512, lamp 2 draws at (0, 512).
                Gl.viewport((i % 2) * TILE, (i / 2) * TILE, TILE, TILE);
                Occluders.draw(lamp.key(), lamp.view(), lamp.projection(), eye);

                if (withEntities) {
                    entities(mc, lamp, i, modelView);
                }
            }

            /* The tint is cleared to white, so where nothing translucent is drawn the light passes
               untinted, then each lamp's translucent occluders are drawn into its tile. */
            if (tinted) {
                GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, tintFbo);
                Gl.colorMask(true, true, true, true);
                Gl.clearColor(1f, 1f, 1f, 1000f);
                Gl.clear(GL11.GL_COLOR_BUFFER_BIT);
                // The clear colour goes back to zero so later clears do not inherit white.
                Gl.clearColor(0f, 0f, 0f, 0f);

                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    Gl.viewport((i % 2) * TILE, (i / 2) * TILE, TILE, TILE);
                    Occluders.drawTint(lamp.key(), lamp.view(), lamp.projection(), eye);
                }
            }
        } finally {
            modelView.popMatrix();
            RenderSystem.restoreProjectionMatrix();
            active = false;
            CASTERS.clear();
        }
    }

    private static void gather(Minecraft mc, List<Lamp> lamps, Vec3 eye, float partialTick) {
        CASTERS.clear();

        for (Entity e : mc.level.entitiesForRendering()) {
            if (e.isInvisible()) {
                continue;
            }

            /* Interpolated position, relative to the camera. */
            double x = Mth.lerp(partialTick, e.xOld, e.getX()) - eye.x;
            double y = Mth.lerp(partialTick, e.yOld, e.getY()) - eye.y;
            double z = Mth.lerp(partialTick, e.zOld, e.getZ()) - eye.z;

            AABB box = e.getBoundingBox();

            /* Half the diagonal: the same from every viewing direction. */
            float radius = (float) Math.sqrt(box.getXsize() * box.getXsize() + box.getYsize() * box.getYsize() + box.getZsize() * box.getZsize()) * 0.5f;

            /* The middle of the bounding box. */
            Vector3f middle = new Vector3f((float) x, (float) (y + box.getYsize() * 0.5), (float) z);

            /* Kept only if some lamp's range could reach it. */
            boolean near = false;

            for (Lamp lamp : lamps) {
                // The same reach test entities repeats per lamp. A middle 12 blocks away with
                // radius 1, spread 0 and range 10 is dropped, since 11 exceeds 10.
                near |= middle.distance(lamp.position()) - radius - lamp.spread().length() <= lamp.beam().range();
            }

            if (near) {
                CASTERS.add(new Caster(e, x, y, z, middle, radius, partialTick));
            }
        }
    }

    /**
     * Shared by every lamp's entity drawing.
     */
    private static SubmitNodeStorage submits = new SubmitNodeStorage();

    /** Draws the gathered casters that fall inside this lamp's range and cone into its tile, pushed away
       from the lamp by {@link #SET_BACK}. */
    private static void entities(Minecraft mc, Lamp lamp, int i, Matrix4fStack modelView) {
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        FeatureRenderDispatcher features = mc.gameRenderer.featureRenderDispatcher();
        CameraRenderState cameraState =
                mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        PoseStack pose = new PoseStack();
        Vector3f to = new Vector3f();
        /* Half the lamp's vertical field of view. */
        float half = (float) Math.atan(1.0 / lamp.projection().m11());
        int drawn = 0;
        for (Caster c : CASTERS) {
            // Only entities actually drawn count toward the cap; skipped ones do not.
            if (drawn >= MAX_ENTITIES) {
                break;
            }

            Entity e = c.entity();

            /* The lamp's holder, and whatever it rides, casts no shadow from its own lamp. */
            if (e == lamp.holder() || lamp.holder() != null && e == lamp.holder().getRootVehicle()) {
                continue;
            }

            to.set(c.middle()).sub(lamp.position());
            float dist = to.length();

            float radius = c.radius() + lamp.spread().length();
            if (dist - radius > lamp.beam().range()) {
                continue;
            }

            /* Skipped when its bounding sphere lies wholly outside the lamp's cone. */
            if (dist > radius) {
                float cos = to.dot(lamp.direction()) / dist;
                // The cone is widened by the sphere's angular radius: half 45 degrees, radius 1
                // and dist 2 allow 45 + 30 = 75 degrees.
                float allow = half + (float) Math.asin(Math.min(1f, radius / dist));
                if (cos < Mth.cos(allow)) {
                    continue;
                }
            }

            /* No direction to push along when the caster sits on the lamp. */
            if (dist > 0.001f) {
                // Sets the offset to SET_BACK long along the lamp-to-caster direction, so the
                // caster moves 0.2 blocks away from the lamp.
                to.normalize(SET_BACK);
            } else {
                to.zero();
            }

            try {
                EntityRenderState state = dispatcher.extractEntity(e, c.partialTick());

                /* Only the entity's body casts a shadow: no name tags, outlines, fire, leashes or
                   ground shadows. */
                state.nameTag = null;
                state.scoreText = null;
                state.outlineColor = 0;
                state.displayFireAnimation = false;
                state.leashStates = null;
                state.shadowPieces.clear();

                dispatcher.submit(state, cameraState, c.x() + to.x, c.y() + to.y, c.z() + to.z, pose, submits);
                drawn++;
            } catch (RuntimeException ex) {
                /* An entity that cannot be drawn must not take the frame with it. */
                if (!warned) {
                    warned = true;
                    Lambent.LOGGER.warn("Could not draw {} into a lamp's shadow map", e, ex);
                }
            }
        }

        if (drawn == 0) {
            /* Nothing to draw: start over with a fresh store. */
            submits = new SubmitNodeStorage();
            return;
        }

        // The tile's centre in clip space: tile 0 is (-0.5, -0.5), matching its viewport at the
        // atlas origin.
        float cx = (i % 2) == 0 ? -0.5f : 0.5f;
        float cy = ((i / 2) == 0) ? -0.5f : 0.5f;

        /* The lamp's projection squeezed into this tile's quarter of the atlas. */
        Matrix4f squeezed = new Matrix4f()
                .translate(cx, cy, 0f)
                .scale(0.5f, 0.5f, 1f)
                .mul(Depth.device(lamp.projection()));

        // Put back by the restoreProjectionMatrix in render.
        RenderSystem.setProjectionMatrix(
                projections.getBuffer(squeezed), ProjectionType.PERSPECTIVE);
        // Replaced rather than multiplied onto the previous lamp's view; render's popMatrix
        // restores it.
        modelView.identity();
        modelView.mul(lamp.view());

        /* Drawn over the depth the occluders already wrote. */
        try (FeatureRenderDispatcher.PreparedFrame frame =
                     features.prepareFrame(submits);
             RenderPass pass = RenderSystem.getDevice()
                     .createCommandEncoder()
                     .createRenderPass(() -> "Lambent lamp shadow", sinkView, Optional.empty(), depthView, OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);

            /* Kept inside this lamp's tile. */
            pass.enableScissor(
                    (i % 2) * TILE, (i / 2) * TILE,
                    TILE, TILE);
            // Solid geometry first, then translucent, over the same depth.
            frame.executeSolid(pass);
            frame.executeTranslucent(pass);
        } finally {
            /* The pass leaves its scissor enabled. */
            GlStateManager._disableScissorTest();

            Gl.releaseSamplers();
        }
    }

}
