// Stand-in for Minecraft's client entry: the example host, a GLFW window running the game with one mod loaded.
package net.minecraft.client.main;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.GameRenderer;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Arguments: {@code --loader neoforge|forge}, {@code --gameDir <dir>} (default ./run),
 * {@code --quickPlaySingleplayer <world>}. Runs until the game is stopped or the window closes.
 */
public final class Main {
    private static final String NEOFORGE_MOD = "com.brarira.lambent.neoforge.LambentNeoForge";
    private static final String FORGE_MOD = "com.brarira.lambent.forge.LambentForge";
    private static final long TICK = 50_000_000L;

    private static boolean forge;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File gameDir = new File("run");
        String quickPlay = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--loader" -> forge = args[i + 1].equals("forge");
                case "--gameDir" -> gameDir = new File(args[i + 1]);
                case "--quickPlaySingleplayer" -> quickPlay = args[i + 1];
                // Unknown flags fail here, while Minecraft's Main accepts unrecognised options and
                // ignores them.
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }

        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW would not start");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(640, 360, "Minecraft", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("no OpenGL 3.3 core window");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        GLFW.glfwSwapInterval(0);
        RenderSystem.initRenderThread();

        gameDir.mkdirs();
        Minecraft mc = new Minecraft(gameDir);
        int[] width = new int[1];
        int[] height = new int[1];
        GLFW.glfwGetFramebufferSize(window, width, height);
        mc.gameRenderer.createMainTarget(width[0], height[0]);
        mc.gui.setScreen(new TitleScreen());

        Path dir = gameDir.toPath();
        if (forge) {
            net.minecraftforge.fml.ModLoader.load(Class.forName(FORGE_MOD), dir);
            net.minecraftforge.fml.ModLoader.reload();
        } else {
            net.neoforged.fml.ModLoader.load(Class.forName(NEOFORGE_MOD), dir);
            net.neoforged.fml.ModLoader.reload();
        }
        if (quickPlay != null) {
            mc.createWorldOpenFlows().createFreshLevel(quickPlay);
        }

        long start = System.nanoTime();
        long ticks = 0;
        while (mc.isRunning() && !GLFW.glfwWindowShouldClose(window)) {
            GLFW.glfwPollEvents();
            // 20 ticks a second; a host that falls far behind drops the ticks it cannot run.
            long due = (System.nanoTime() - start) / TICK;
            for (int n = 0; ticks < due && n < 10; n++, ticks++) {
                mc.tick();
                tick();
            }
            ticks = Math.max(ticks, due);
            float partialTick = Math.min(1.0F, (System.nanoTime() - start - ticks * TICK) / (float) TICK);

            GameRenderer renderer = mc.gameRenderer;
            if (renderer.render(partialTick)) {
                renderLevel(renderer, partialTick);
            }
            RenderTarget main = renderer.mainRenderTarget();
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL30.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, width[0], height[0],
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GLFW.glfwSwapBuffers(window);
        }
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    private static void tick() {
        if (forge) {
            net.minecraftforge.fml.ModLoader.tick();
        } else {
            net.neoforged.fml.ModLoader.tick();
        }
    }

    private static void renderLevel(GameRenderer renderer, float partialTick) {
        if (forge) {
            net.minecraftforge.fml.ModLoader.renderLevel(renderer.modelViewMatrix(), renderer.projectionMatrix(),
                    renderer.mainCamera(), partialTick);
        } else {
            net.neoforged.fml.ModLoader.renderLevel(renderer.modelViewMatrix(), renderer.projectionMatrix(),
                    renderer.mainCamera(), partialTick);
        }
    }
}
