/*
 * For NeoForge and for Forge in turn, resets that loader's ModLoader, starts the mod's entry class
 * through it, and passes that loader's renderLevel and reload hooks to one shared check.
 * framesAndReload makes the GL context current, resets the config, builds a 64 by 48 target and a
 * level, and registers a recording source, a throwing source and an after-lights hook. It renders
 * one level frame, checks what was recorded and in what order, and checks that reload clears the
 * thrower's failure mark. Both sources are unregistered in finally, so the next loader's run
 * starts without them.
 */
package com.brarira.lambent;

import static org.junit.jupiter.api.Assertions.*;

import com.brarira.lambent.api.LightFrame;
import com.brarira.lambent.api.LightSource;
import com.brarira.lambent.client.LambentClient;
import com.brarira.lambent.client.LambentConfigTest;
import com.brarira.lambent.client.render.LightRenderer;
import com.brarira.lambent.forge.LambentForge;
import com.brarira.lambent.neoforge.LambentNeoForge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each loader's entry, started through its bootstrap, draws frames and clears failures on reload (needs GL). */
class LoaderFrameTest {
    /**
     * Matches the signature of both loaders' renderLevel, so each can be passed as a method
     * reference.
     */
    interface Render {
        void level(Matrix4fc modelView, Matrix4fc projection, Camera camera, float partialTick);
    }

    @TempDir
    Path dir;

    @Test
    void neoForge() throws Exception {
        net.neoforged.fml.ModLoader.reset();
        framesAndReload(() -> net.neoforged.fml.ModLoader.load(LambentNeoForge.class, dir),
                net.neoforged.fml.ModLoader::renderLevel, net.neoforged.fml.ModLoader::reload);
    }

    @Test
    void forge() throws Exception {
        net.minecraftforge.fml.ModLoader.reset();
        framesAndReload(() -> net.minecraftforge.fml.ModLoader.load(LambentForge.class, dir),
                net.minecraftforge.fml.ModLoader::renderLevel, net.minecraftforge.fml.ModLoader::reload);
    }

    private void framesAndReload(Runnable load, Render render, Runnable reload) throws Exception {
        GlContext.current();
        LambentConfigTest.fresh(dir);
        load.run();
        Minecraft mc = Minecraft.getInstance();
        mc.gameRenderer.createMainTarget(64, 48);
        mc.level = new ClientLevel(0, 64);
        List<Object> seen = new ArrayList<>();
        // Records the frame's camera, so the assertion can check that it is the very Camera
        // instance passed to renderLevel.
        LightSource source = frame -> seen.add(frame.camera());
        LightSource thrower = frame -> {
            throw new IllegalStateException("thrown on purpose by the test");
        };
        LambentClient.register(source);
        LambentClient.register(thrower);
        // Copies the view matrix, because the list is later compared by equality with modelView.
        LambentClient.afterLights((view, projection, camera, tick) -> seen.add(new Matrix4f(view)));
        Camera camera = new Camera();
        Matrix4f modelView = new Matrix4f().rotationX(0.5F);
        try {
            // The projection flips Z and then applies a perspective of 1.2 rad vertical field, a
            // 4:3 aspect to match the 64 by 48 target, near 0.05 and far 512.
            render.level(modelView, new Matrix4f().scaling(1, 1, -1).perspective(1.2F, 4 / 3F, 0.05F, 512), camera, 0.5F);
            // The camera comes first and the view last, so sources run before the after-lights
            // hook. The thrower adds nothing, and its exception must not stop the hook from
            // running.
            assertEquals(List.of(camera, modelView), seen);
            assertTrue(LightRenderer.failed(thrower));
            // Reload must clear the failure mark that the throw set during the frame.
            reload.run();
            assertFalse(LightRenderer.failed(thrower));
        } finally {
            LambentClient.unregister(source);
            LambentClient.unregister(thrower);
        }
    }
}
