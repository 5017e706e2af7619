package com.brarira.lambent.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.brarira.lambent.Lambent;
import com.brarira.lambent.api.Lens;
import com.brarira.lambent.api.Lights;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The bloom that sits around a lamp.
 * <p>Every lens is drawn as a box into a half-resolution mask, depth-tested in the shader against the scene's depth. The mask is then blurred twice: a narrow blur into the glow texture, and a wider one on top of that into the halo texture.
 * <p>Only the part of the screen the lenses and their blur can reach is cleared and drawn.
 */
final class Bloom {
  private static final Identifier LENS_VERTEX = Lambent.id("shaders/lights/lens.vsh");
  private static final Identifier LENS_FRAGMENT = Lambent.id("shaders/lights/lens.fsh");
  private static final Identifier BLUR_VERTEX = Lambent.id("shaders/lights/blur.vsh");
  private static final Identifier BLUR_FRAGMENT = Lambent.id("shaders/lights/blur.fsh");

  // Blur widths of the glow and the halo, in mask pixels.
  private static final float NEAR = 2.5F;
  private static final float WIDE = 12.0F;

  // Where the lenses are drawn, and scratch for the first direction of each blur.
  private static final int MASK = 0;
  private static final int SPARE = 1;

  // The two results.
  private static final int GLOW = 2;
  private static final int HALO = 3;
  private static final int[] TEXTURES = { -1, -1, -1, -1 };
  private static final int[] FRAMEBUFFERS = { -1, -1, -1, -1 };

  // The twelve triangles of a box, as indices into a lens's eight corners. A corner is repeated in every triangle it belongs to.
  private static final int[] FACES =
      { 0, 2, 6, 0, 6, 4, 1, 3, 7, 1, 7, 5, 0, 1, 5, 0, 5, 4, 2, 3, 7, 2, 7, 6, 0, 1, 3, 0, 3, 2, 4, 5, 7, 4, 7, 6 };
  private static final int FLOATS = 6;

  private static int lensProgram = -1;
  private static int blurProgram = -1;
  private static int vertexArray = -1;
  private static int vertexBuffer = -1;
  private static boolean failed;

  private static int width, height;
  private static FloatBuffer vertices;

  // The box round everything uploaded this frame, in NDC. Filled in by upload() while it writes the vertices.
  private static float minX, minY, maxX, maxY;

  // The same box in mask pixels, padded by how far the blur carries.
  private static final int[] REGION = new int[4];

  // What the previous frame may have written, so it gets cleared too.
  private static final int[] DIRTY = new int[4];

  private static int sceneDepth;
  private static int viewProjection, inverseViewProjection;
  private static int maskSize;

  private static int source, step, sigma, stride, taps;

  private Bloom() {
  }

  static void clear() {
    if (lensProgram >= 0) {
      GL20.glDeleteProgram(lensProgram);
    }
    if (blurProgram >= 0) {
      GL20.glDeleteProgram(blurProgram);
    }
    if (vertexArray >= 0) {
      GL30.glDeleteVertexArrays(vertexArray);
    }
    if (vertexBuffer >= 0) {
      GL15.glDeleteBuffers(vertexBuffer);
    }

    // Resetting failed lets the next draw try loading the shaders again.
    blurProgram = lensProgram = vertexArray = vertexBuffer = -1;
    failed = false;
    release();

    if (vertices != null) {
      MemoryUtil.memFree(vertices);
    }
    vertices = null;
  }

  // The narrow and the wide blurred results.
  static int glow() {
    // This is -1 until the first draw that reaches resize().
    return TEXTURES[GLOW];
  }

  static int halo() {
    return TEXTURES[HALO];
  }

  /**
   * This is the live array, overwritten by each draw that gets as far as drawing.
   */
  static int[] region() {
    return REGION;
  }

  /**
   * Draws the lenses into the mask, then blurs it into the glow and halo textures.
   *
   * @return Whether anything was drawn.
   */
  static boolean draw(Minecraft mc, List<Lens> lenses, RenderTarget main, Matrix4f viewProj, Matrix4f inverse) {
    if (lenses.isEmpty() || !ready(mc)) {
      return false;
    }

    int count = upload(lenses, viewProj);
    if (count == 0) {
      return false; // No lens is on screen.
    }

    // Half resolution.
    resize(Math.max(1, main.width / 2), Math.max(1, main.height / 2));

    // Padded by how far the two blurs can carry.
    int reach = (int) Math.ceil(7.5F) + (int) Math.ceil(36F) + 2;
    // The reach is three sigmas of each blur plus two: ceil(3 × 2.5) + ceil(3 × 12) + 2 = 8 + 36 +
    // 2 = 46 mask pixels. NDC maps to mask pixels as (ndc × .5 + .5) × width; with width 960, minX
    // -0.5 gives 240, and x0 = 240 - 46 = 194.
    int x0 = Math.max(0, (int) Math.floor((minX * .5F + .5F) * width) - reach);
    int x1 = Math.min(width, (int) Math.ceil((maxX * .5F + .5F) * width) + reach);
    int y0 = Math.max(0, (int) Math.floor((minY * .5F + .5F) * height) - reach);
    int y1 = Math.min(height, (int) Math.ceil((maxY * .5F + .5F) * height) + reach);

    // Clamping to the mask can leave an empty region, and nothing is drawn then.
    if (x1 <= x0 || y1 <= y0) {
      return false;
    }

    REGION[0] = x0;
    REGION[1] = y0;
    REGION[2] = x1;
    REGION[3] = y1;

    try (MemoryStack stack = MemoryStack.stackPush()) {
      // Clear what this frame or the previous one may have written.
      GlStateManager._enableScissorTest();
      // The clear covers the union of this region and the last drawn one. Texels the previous
      // frame wrote outside the new region would otherwise stay in the glow and halo.
      int cx0 = Math.min(DIRTY[0], x0);
      int cy0 = Math.min(DIRTY[1], y0);
      int cx1 = Math.max(DIRTY[2], x1);
      int cy1 = Math.max(DIRTY[3], y1);
      GlStateManager._scissorBox(cx0, cy0, cx1 - cx0, cy1 - cy0);

      for (int i = 0; i < TEXTURES.length; i++) {
        bind(i);
        // The scissor limits this clear. callocFloat gives zeros, so every target goes to black.
        GL30.glClearBufferfv(GL11.GL_COLOR, 0, stack.callocFloat(4));
      }

      // DIRTY changes only here and in resize(), so a frame that returns early leaves it as it
      // was.
      System.arraycopy(REGION, 0, DIRTY, 0, 4);

      // From here on, the lens pass and all four blur passes write only inside the region.
      GlStateManager._scissorBox(x0, y0, x1 - x0, y1 - y0);
      bind(MASK);
      GlStateManager._glUseProgram(lensProgram);
      LightPass.sceneTexture(1, Target.depthId(main));
      GL20.glUniform1i(sceneDepth, 1);
      // The lens shader gets the matrix remapped for the device's depth range, while the inverse
      // goes as it is.
      GL20.glUniformMatrix4fv(viewProjection, false, Depth.device(viewProj).get(stack.mallocFloat(16)));
      GL20.glUniformMatrix4fv(inverseViewProjection, false, inverse.get(stack.mallocFloat(16)));
      GL20.glUniform2f(maskSize, width, height);

      GlStateManager._glBindVertexArray(vertexArray);
      GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, count);
      // The blur passes draw three vertices from the empty array.
      GlStateManager._glBindVertexArray(LightPass.emptyArray());

      GlStateManager._glUseProgram(blurProgram);
      GL20.glUniform1i(source, 0);

      // Each blur runs horizontally into SPARE, then vertically into its result. SPARE is
      // overwritten by each pair, so the order matters. The halo starts from GLOW, so it widens
      // the narrow blur rather than the raw mask.
      blur(MASK, SPARE, 1, 0, NEAR);
      blur(SPARE, GLOW, 0, 1, NEAR);
      blur(GLOW, SPARE, 1, 0, WIDE);
      blur(SPARE, HALO, 0, 1, WIDE);

      GlStateManager._disableScissorTest();
      // Units 0 and 1 are left unbound.
      LightPass.texture(0, 0);
      LightPass.texture(1, 0);
    }

    return true;
  }

  /**
   * One direction of a separable gaussian blur, from one texture into another.
   */
  private static void blur(int from, int to, float x, float y, float sigma) {
    bind(to);
    LightPass.texture(0, TEXTURES[from]);
    // One texel along the blur direction.
    GL20.glUniform2f(step, x / width, y / height);
    GL20.glUniform1f(Bloom.sigma, sigma);

    // Wide blurs space their taps apart, so the tap count stays bounded.
    float spacing = Math.max(1F, sigma * .25F);
    GL20.glUniform1f(stride, spacing);
    GL20.glUniform1i(taps, (int) Math.ceil(3F * sigma / spacing));

    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
  }

  private static void bind(int target) {
    GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, FRAMEBUFFERS[target]);
    // Every target has the mask's size, so one viewport fits all four.
    Gl.viewport(0, 0, width, height);
  }

  /**
   * Writes the boxes of the lenses on screen, and gathers their screen bound on the way.
   *
   * @return How many vertices that is.
   */
  private static int upload(List<Lens> lenses, Matrix4f viewProj) {
    if (vertices == null) {
      // The buffer is allocated once, at its largest: 16 lenses × 36 vertices × 6 floats = 3456
      // floats. It is freed only in clear().
      vertices = MemoryUtil.memAllocFloat(Lights.MAX_LENSES * FACES.length * FLOATS);
    }
    vertices.clear();

    int count = 0;
    Vector4f clip = new Vector4f();

    // The bound starts inverted, so the first lens sets it. If no lens is on screen, draw()
    // returns before reading it.
    minX = minY = Float.MAX_VALUE;
    maxX = maxY = -Float.MAX_VALUE;

    // Only the first 16 lenses are drawn, matching the buffer's size. The rest are ignored.
    for (int index = 0; index < Math.min(lenses.size(), Lights.MAX_LENSES); index++) {
      Lens lens = lenses.get(index);
      if (!onScreen(lens, viewProj, clip)) {
        continue;
      }

      count++;
      Vector3f emitted = lens.color();

      for (int corner : FACES) {
        Vector3f at = lens.corners()[corner];
        // Position then colour, matching attributes 0 and 1 as set up in ready().
        vertices.put(at.x).put(at.y).put(at.z).put(emitted.x).put(emitted.y).put(emitted.z);
      }
    }

    vertices.flip();
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
    GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STREAM_DRAW);
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

    // 36 vertices per lens drawn.
    return count * FACES.length;
  }

  /** Projects a lens's corners, and grows the bound to cover them. A lens with a corner behind the camera covers the whole screen. */
  private static boolean onScreen(Lens lens, Matrix4f viewProj, Vector4f clip) {
    boolean nearScreen = false;
    boolean behind = false;
    float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE;
    float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;

    for (Vector3f at : lens.corners()) {
      viewProj.transform(clip.set(at, 1F));
      // Corners with w at or below .01 are not divided, which avoids a near-zero division. They
      // mark the lens as reaching behind the camera.
      if (clip.w <= .01F) {
        behind = true;
        continue;
      }

      float x = clip.x / clip.w, y = clip.y / clip.w;
      // A lens counts only if a projected corner lies within 1.2 in NDC, a little past the screen
      // edge.
      nearScreen |= Math.abs(x) <= 1.2F && Math.abs(y) <= 1.2F;
      x0 = Math.min(x0, x);
      y0 = Math.min(y0, y);
      x1 = Math.max(x1, x);
      y1 = Math.max(y1, y);
    }

    // A lens reaching from behind the camera to a corner in front of it counts too; x0 is set once
    // a corner lies in front.
    if (!nearScreen && !(behind && x0 != Float.MAX_VALUE)) {
      return false;
    }
    // With a corner behind the camera the projected corners do not bound the lens, so the whole
    // screen is taken.
    if (behind) {
      x0 = y0 = -1;
      x1 = y1 = 1;
    }

    minX = Math.min(minX, x0);
    minY = Math.min(minY, y0);
    maxX = Math.max(maxX, x1);
    maxY = Math.max(maxY, y1);

    return true;
  }

  private static void resize(int w, int h) {
    // The MASK check makes a size match after release() still rebuild the textures.
    if (w == width && h == height && TEXTURES[MASK] >= 0) {
      return;
    }

    release();
    width = w;
    height = h;

    Gl.activeTexture(GL13.GL_TEXTURE0);

    for (int i = 0; i < TEXTURES.length; i++) {
      TEXTURES[i] = GlStateManager._genTexture();
      Gl.bindTexture(TEXTURES[i]);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
      // No data is uploaded, so the contents stay undefined until the full clear that DIRTY
      // forces.
      GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R11F_G11F_B10F, w, h, 0, GL11.GL_RGB, GL11.GL_FLOAT, (FloatBuffer) null);

      FRAMEBUFFERS[i] = GL30.glGenFramebuffers();
      GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, FRAMEBUFFERS[i]);
      GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, TEXTURES[i], 0);
    }

    Gl.bindTexture(0);

    // Fresh textures, so the next clear takes everything.
    DIRTY[0] = DIRTY[1] = 0;
    DIRTY[2] = w;
    DIRTY[3] = h;
  }

  private static void release() {
    for (int i = 0; i < TEXTURES.length; i++) {
      if (TEXTURES[i] >= 0) {
        GlStateManager._deleteTexture(TEXTURES[i]);
      }
      if (FRAMEBUFFERS[i] >= 0) {
        GlStateManager._glDeleteFramebuffers(FRAMEBUFFERS[i]);
      }
      FRAMEBUFFERS[i] = TEXTURES[i] = -1;
    }
    // Zeroing the size makes the next resize() rebuild.
    width = height = 0;
  }

  private static boolean ready(Minecraft mc) {
    if (lensProgram >= 0) {
      return true;
    }
    if (failed) {
      return false;
    }
    // failed is set before trying, so a throw leaves it set and loading is not tried again until
    // clear().
    failed = true;

    try {
      lensProgram = LightPass.program(mc, LENS_VERTEX, LENS_FRAGMENT, "Position", "Color");
      blurProgram = LightPass.program(mc, BLUR_VERTEX, BLUR_FRAGMENT);
    } catch (IOException | RuntimeException error) {
      Lambent.LOGGER.error("Lamp bloom would not load", error);
      // If the blur program fails after the lens program loaded, the lens program is deleted so
      // neither is kept.
      if (lensProgram >= 0) {
        GL20.glDeleteProgram(lensProgram);
      }
      lensProgram = blurProgram = -1;
      return false;
    }

    sceneDepth = GL20.glGetUniformLocation(lensProgram, "SceneDepth");
    viewProjection = GL20.glGetUniformLocation(lensProgram, "ViewProj");
    inverseViewProjection = GL20.glGetUniformLocation(lensProgram, "InvViewProj");
    maskSize = GL20.glGetUniformLocation(lensProgram, "MaskSize");

    source = GL20.glGetUniformLocation(blurProgram, "Source");
    step = GL20.glGetUniformLocation(blurProgram, "Step");
    sigma = GL20.glGetUniformLocation(blurProgram, "Sigma");
    stride = GL20.glGetUniformLocation(blurProgram, "Stride");
    taps = GL20.glGetUniformLocation(blurProgram, "Taps");

    vertexBuffer = GL15.glGenBuffers();
    vertexArray = GL30.glGenVertexArrays();
    GlStateManager._glBindVertexArray(vertexArray);
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);

    GL20.glEnableVertexAttribArray(0);
    GL20.glEnableVertexAttribArray(1);
    GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, FLOATS * Float.BYTES, 0L);
    GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, FLOATS * Float.BYTES, 3L * Float.BYTES);

    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    GlStateManager._glBindVertexArray(0);

    failed = false;
    return true;
  }
}
