package com.brarira.lambent.client.render;

import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.brarira.lambent.Lambent;
import com.brarira.lambent.api.Lamp;
import com.brarira.lambent.api.Lights;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryStack;

/**
 * Dust motes drifting through lamp light, drawn as points with no vertex buffer.
 *
 * <p>The motes are lit through the lamps' shadow maps, so they only show where a lamp's light reaches. They drift with the wind, wrapped within a repeating cell.
 */
final class Dust {
  private static final Identifier VERTEX = Lambent.id("shaders/lights/dust.vsh");
  private static final Identifier FRAGMENT = Lambent.id("shaders/lights/dust.fsh");

  // Motes per lamp at a thickness of one.
  private static final int COUNT = 4096;

  // The repeating cell the motes wrap in, in blocks.
  private static final float CELL = 18F;

  // A handheld light draws only a share of the motes, with its own closest distance.
  private static final float FLASHLIGHT_SHARE = .2F, FLASHLIGHT_CLOSEST = 1.8F;

  private static int program = -1;
  private static boolean failed;
  private static final Map<String, Integer> UNIFORMS = new HashMap<>();

  // How far the wind has carried the dust, wrapped to the cell.
  private static final Vector3f BLOWN = new Vector3f();
  private static long last;

  private Dust() {
  }

  static void clear() {
    if (program >= 0) {
      GL20.glDeleteProgram(program);
    }
    program = -1;
    failed = false;
    UNIFORMS.clear();
  }

  /**
   * Moves the dust with the wind and draws it around each of the first four lamps, additively.
   */
  static void draw(Minecraft mc, List<Lamp> lamps, Matrix4f viewProj) {
    if (!ready(mc)) {
      return;
    }

    Vec3 eye = mc.gameRenderer.mainCamera().position();

    long now = System.nanoTime();
    // The first frame moves nothing. dt is capped at .1 s, so a stall cannot throw the dust far.
    float dt = last == 0L ? 0F : Math.min(.1F, (now - last) / 1e9F);
    last = now;

    // Pausing freezes the drift. Less wind reaches an enclosed eye.
    if (!mc.isPaused()) {
      // The drift runs at half the wind, scaled by one minus the eye's enclosure.
      BLOWN.fma(dt * .5F * (1 - Enclosure.eye()), LightRenderer.wind());
      // Java's % keeps the sign, so each component stays within (-18, 18), not [0, 18). For
      // example, -20 % 18 = -2.
      BLOWN.set(BLOWN.x % CELL, BLOWN.y % CELL, BLOWN.z % CELL);
    }

    GlStateManager._glUseProgram(program);

    LightPass.texture(2, ShadowMaps.depthTexture());
    LightPass.texture(6, ShadowMaps.tintTexture());

    try (MemoryStack stack = MemoryStack.stackPush()) {
      GL20.glUniform1i(uniform("Shadows"), 2);
      GL20.glUniform1i(uniform("ShadowTint"), 6);
      LightPass.lampUniforms(lamps, Dust::uniform, stack);
      GL20.glUniformMatrix4fv(uniform("ViewProj"), false, viewProj.get(stack.mallocFloat(16)));
    }

    GL20.glUniform1f(uniform("Cell"), CELL);
    GL20.glUniform3f(uniform("Blown"), BLOWN.x, BLOWN.y, BLOWN.z);
    GL20.glUniform1f(uniform("Count"), COUNT);
    // Wrapping time to an hour keeps the float precise.
    GL20.glUniform1f(uniform("Time"), (float) (System.nanoTime() / 1e9 % 3600));
    GL20.glUniform2f(uniform("ScreenSize"), mc.gameRenderer.mainRenderTarget().width,
        mc.gameRenderer.mainRenderTarget().height);

    // Tested against the scene's depth without writing to it.
    Gl.enableDepthTest();
    Gl.depthFunc(GL11.GL_GEQUAL);
    Gl.depthMask(false);

    // Additive, with the point size set by the shader.
    Gl.enableBlend();
    Gl.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
    GL11.glEnable(GL32.GL_PROGRAM_POINT_SIZE);

    GlStateManager._glBindVertexArray(LightPass.emptyArray());

    // One draw per lamp, with as many motes as its thickest air asks for.
    for (int index = 0; index < Math.min(lamps.size(), Lights.MAX_LAMPS); index++) {
      Lamp lamp = lamps.get(index);
      // The peak starts at 1 and is capped at 4.5. A lamp therefore draws 4096 to 18432 motes, and
      // a handheld one 819 to 3686.
      float peak = 1;
      for (float channel : lamp.air()) {
        peak = Math.max(peak, channel);
      }

      // The motes are centred nine blocks out from the lamp along its direction.
      Vector3f center = new Vector3f(lamp.direction()).mul(9F).add(lamp.position());
      // center is relative to the eye, and adding the eye gives world coordinates.
      double worldX = eye.x + center.x, worldY = eye.y + center.y, worldZ = eye.z + center.z;

      GL20.glUniform3f(uniform("Center"), center.x, center.y, center.z);

      // Where the centre falls within its cell, in world space.
      GL20.glUniform3f(uniform("CenterCell"), (float) (worldX - Math.floor(worldX / CELL) * CELL),
          (float) (worldY - Math.floor(worldY / CELL) * CELL), (float) (worldZ - Math.floor(worldZ / CELL) * CELL));
      GL20.glUniform1i(uniform("Lamp"), index);
      // Only the low 14 bits are kept, so the seed is 0 to 16383.
      GL20.glUniform1i(uniform("Seed"), lamp.key() & 0x3FFF);

      boolean held = lamp.handheld();
      GL20.glUniform1f(uniform("Closest"), held ? FLASHLIGHT_CLOSEST : .25F);

      GL11.glDrawArrays(GL11.GL_POINTS, 0, (int) (COUNT * Math.min(peak, Enclosure.MOST) * (held ? FLASHLIGHT_SHARE : 1F)));
    }

    GL11.glDisable(GL32.GL_PROGRAM_POINT_SIZE);
    GlStateManager._glBindVertexArray(0);

    Gl.defaultBlendFunc();
    Gl.disableBlend();
    Gl.disableDepthTest();

    LightPass.texture(2, 0);
    LightPass.texture(6, 0);
  }

  /** Uniform locations, looked up once per name. */
  private static int uniform(String name) {
    // Missing names are cached too, as -1. The cache is emptied with the program in clear().
    return UNIFORMS.computeIfAbsent(name, n -> GL20.glGetUniformLocation(program, n));
  }

  private static boolean ready(Minecraft mc) {
    if (program >= 0) {
      return true;
    }
    if (failed) {
      return false;
    }
    // failed is set before trying, so a failed load is not retried until clear().
    failed = true;

    try {
      program = LightPass.program(mc, VERTEX, FRAGMENT);
    } catch (IOException | RuntimeException error) {
      Lambent.LOGGER.error("Lamp dust shader would not load", error);
      return false;
    }

    failed = false;
    return true;
  }
}
