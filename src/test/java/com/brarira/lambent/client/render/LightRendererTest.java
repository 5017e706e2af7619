/*
 * Tests how LightRenderer handles sources and its pass. It covers call order by priority,
 * unregistering by instance, switching off a source or the whole pass that threw until clearCache,
 * drawing nothing without a captured camera or on a non-OpenGL device, the fallbacks for wind,
 * which entities go into a lamp's shadow map, and the screen region a lens blooms. Scene.open runs
 * no commands here, so the world is the bare flat one. Private state is reached by reflection
 * through Scene.set, and by replacing the client's entity dispatcher.
 */
package com.brarira.lambent.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.brarira.lambent.api.Lamp;
import com.brarira.lambent.api.Lens;
import com.brarira.lambent.api.LightFrame;
import com.brarira.lambent.api.LightSource;
import com.brarira.lambent.client.LambentClient;
import com.brarira.lambent.client.LambentConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LightRendererTest {
    /**
     * Appends its name when collected, so the list shows the order in which sources were called.
     * Records are equal when their fields match, which is why the unregister test uses two equal
     * records.
     */
    record Named(List<String> seen, String name) implements LightSource {
        @Override
        public void collect(LightFrame frame) {
            seen.add(name);
        }
    }

    @TempDir
    Path dir;

    @BeforeEach
    void open() {
        Scene.open(dir);
    }

    @AfterEach
    void close() throws Exception {
        Scene.close();
    }

    @Test
    void highestPriorityFirstThenRegistrationOrder() {
        List<String> seen = new ArrayList<>();
        // The digit in each name is its priority. The result is higher priorities first, with
        // equal priorities in registration order.
        for (String s : "a0 b5 c0 d5 e3".split(" ")) Scene.add(s.charAt(1) - '0', new Named(seen, s));
        Scene.frame();
        assertEquals(List.of("b5", "d5", "e3", "a0", "c0"), seen);
    }

    @Test
    void unregisterDropsEveryRegistrationOfThatInstanceOnly() {
        List<String> seen = new ArrayList<>();
        Named x = new Named(seen, "x");
        Scene.add(1, x);
        Scene.add(2, x);
        // An equal but separate instance. Only it survives unregister(x), so sources are removed
        // by instance, not by equals.
        Scene.add(0, new Named(seen, "x"));
        LambentClient.unregister(x);
        Scene.frame();
        assertEquals(List.of("x"), seen);
    }

    @Test
    void throwingSourceIsOffUntilClearCacheWhileOthersDraw() {
        int[] calls = new int[2];
        LightSource bad = f -> {
            calls[0]++;
            throw new IllegalStateException("thrown on purpose by the test");
        };
        Scene.add(5, bad);
        Scene.add(0, f -> calls[1]++);
        Scene.frame();
        // On the second frame the marked source is skipped: bad has run once, the other source
        // twice.
        Scene.frame();
        assertArrayEquals(new int[] {1, 2}, calls);
        assertTrue(LightRenderer.failed(bad));
        // Clears the mark, so the next frame calls bad again, taking it to 2 while the other
        // reaches 3.
        LambentClient.clearCache();
        Scene.frame();
        assertArrayEquals(new int[] {2, 3}, calls);
    }

    @Test
    void throwingPassIsBrokenUntilClearCache() {
        int[] calls = {0};
        Scene.add(0, f -> {
            // The lamp of nulls is sent only on the first call, so the pass throws once. While
            // broken is set, sources are not called at all, so calls stays at 1.
            if (calls[0]++ == 0) f.lamp(new Lamp(1, null, null, null, null, null, null, null, null, null, null, null, 0, false));
        });
        Scene.frame();
        assertTrue(LightRenderer.broken());
        Scene.frame();
        assertEquals(1, calls[0]);
        LambentClient.clearCache();
        assertFalse(LightRenderer.broken());
        Scene.frame();
        assertEquals(2, calls[0]);
    }

    @Test
    void drawsNothingWithoutACapturedCamera() {
        int[] calls = {0};
        Scene.add(0, f -> calls[0]++);
        Scene.frame();
        // A second afterLevel with no capture since the last frame must not call any source, so
        // calls stays at 1.
        LightRenderer.afterLevel();
        assertEquals(1, calls[0]);
    }

    @Test
    void otherBackendDrawsNothingAndWarnsOnce() throws Exception {
        int[] calls = {0};
        Scene.add(0, f -> calls[0]++);
        Field info = GpuDevice.class.getDeclaredField("info");
        info.setAccessible(true);
        Object openGl = info.get(RenderSystem.getDevice());
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            // Swaps the device's private info field to report Vulkan, and clears the cached openGl
            // answer so the backend is checked again.
            info.set(RenderSystem.getDevice(), new DeviceInfo("Vulkan", true));
            Scene.set("openGl", null);
            System.setErr(new PrintStream(log, true));
            Scene.frame();
            Scene.frame();
        } finally {
            System.setErr(err);
            info.set(RenderSystem.getDevice(), openGl);
            // Restored in finally so that a failure here can't leave later tests on the fake
            // device.
            Scene.set("openGl", null);
        }
        assertEquals(0, calls[0]);
        // Two pieces after the split means the phrase appeared exactly once over two frames, given
        // that text follows it in the log.
        assertEquals(2, log.toString().split("running on Vulkan").length, log.toString());
    }

    @Test
    void noWindIsStillAir() {
        Vector3f gust = new Vector3f(1, 0, 2);
        LambentClient.wind(() -> gust);
        assertSame(gust, LightRenderer.wind());
        // A supplier that returns null and a null supplier both give a zero vector.
        LambentClient.wind(() -> null);
        assertEquals(new Vector3f(), LightRenderer.wind());
        LambentClient.wind(null);
        assertEquals(new Vector3f(), LightRenderer.wind());
    }

    /** Swaps in an entity dispatcher that lists each entity drawn into a lamp's shadow map. */
    private static List<Entity> drawn() throws ReflectiveOperationException {
        List<Entity> drawn = new ArrayList<>();
        Field f = Minecraft.class.getDeclaredField("entityRenderDispatcher");
        f.setAccessible(true);
        // Records every entity whose render state is extracted, then does the normal extraction.
        f.set(Scene.mc, new EntityRenderDispatcher() {
            @Override
            public EntityRenderState extractEntity(Entity entity, float partialTick) {
                drawn.add(entity);
                return super.extractEntity(entity, partialTick);
            }
        });
        return drawn;
    }

    private static Entity at(Entity e, double z) {
        e.teleport(0.5, 64, z);
        Scene.mc.level.addEntity(e);
        return e;
    }

    @Test
    void lampEntityShadowsOnlyWithoutShaderPackAndWhenOn() throws Exception {
        // With irisChecked false the lookup runs again, and the test expects it to find no shader
        // pack in use.
        Scene.set("irisChecked", false);
        assertFalse(LambentClient.shaderPackInUse());
        List<Entity> drawn = drawn();
        at(new Entity(0.9F, 1.4F), 3.5);
        Scene.add(0, Scene.LAMP);
        Scene.frame();
        assertFalse(drawn.isEmpty());
        drawn.clear();
        // drawn is not cleared after this frame, so the final empty list shows that neither this
        // frame, with the third flag off, nor the shader-pack frame drew any entity.
        LambentConfig.set(true, true, false, true, true, 256);
        Scene.frame();
        LambentConfig.set(true, true, true, true, true, 256);
        // Points the lookup at Scene.pack and Scene.inUse and marks it as done, so shaderPackInUse
        // reports true without looking again.
        Scene.set("irisInstance", Scene.class.getMethod("pack"));
        Scene.set("irisShaderPack", Scene.class.getMethod("inUse"));
        Scene.set("irisChecked", true);
        assertTrue(LambentClient.shaderPackInUse());
        Scene.frame();
        assertEquals(List.of(), drawn);
    }

    @Test
    void holderAndWhatItRidesCastNoShadowFromItsLamp() throws Exception {
        List<Entity> drawn = drawn();
        Entity mount = at(new Entity(1.4F, 1.6F), 3.5);
        Entity rider = at(new Entity(0.6F, 1.8F) {
            @Override
            public Entity getRootVehicle() {
                return mount;
            }
        }, 3.5);
        Entity other = at(new Entity(0.9F, 1.4F), 4.5);
        // The spot is held by rider. rider's root vehicle is mount, so both must be left out of
        // the shadow, while other is drawn.
        Scene.add(0, f -> f.spot(1, Scene.BEAM, rider, new Vector3f(), new Vector3f(0, -1, 1), 1, Scene.ONE, Scene.ONE, 0, false));
        Scene.frame();
        assertTrue(drawn.contains(other));
        assertFalse(drawn.contains(mount) || drawn.contains(rider), drawn::toString);
    }

    @Test
    void lensAroundTheCameraBloomsTheWholeScreen() {
        Vector3f[] corners = new Vector3f[8];
        // The bits of i pick x and y as -1 or 1. (i & 4) * .15 is 0 or 0.6, so z is -0.3 or 0.3.
        for (int i = 0; i < 8; i++) corners[i] = new Vector3f((i & 1) * 2 - 1, (i & 2) - 1, (i & 4) * .15F - .3F);
        Scene.add(0, f -> f.lens(new Lens(corners, Scene.ONE)));
        Scene.frame();
        // 32 by 24 is half the 64 by 48 main target on each axis.
        assertArrayEquals(new int[] {0, 0, 32, 24}, Bloom.region());
    }
}
