package com.brarira.lambent.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.systems.RenderSystem;
import com.brarira.lambent.Lambent;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Captures each surface's unlit color into an extra color attachment of the
 * main framebuffer, by patching vanilla terrain and entity shaders and Sodium's
 * opaque terrain shaders to write it next to their normal output.
 *
 * The alpha channel of the attachment holds a fingerprint of the depth and the
 * shown color, so that {@link #probe} can tell which pixels were written by a
 * patched shader and still show that surface.
 */
public final class Albedo {
    private static final Set<String> TERRAIN = Set.of(
            "rendertype_solid", "rendertype_cutout_mipped", "rendertype_cutout");

    private static final Set<String> ENTITIES = Set.of(
            "rendertype_entity_solid", "rendertype_entity_cutout",
            "rendertype_entity_cutout_no_cull", "rendertype_entity_cutout_no_cull_z_offset",
            "rendertype_entity_smooth_cutout", "rendertype_entity_translucent");

    private static final Set<String> VERTEX = ConcurrentHashMap.newKeySet();
    private static final Set<String> FRAGMENT = ConcurrentHashMap.newKeySet();
    // The unpatched fragment source, used to relink a program whose patched
    // version fails to link.
    private static final Map<String, String> ORIGINAL = new ConcurrentHashMap<>();
    private static final Set<Integer> UNPATCHED = ConcurrentHashMap.newKeySet();
    // Weights of the fingerprint written into the alpha channel; checked in matches().
    private static final double[] PRINT_COLOR = {0.211, 0.537, 0.317};
    /**
     * q rounds the shown color to 8-bit steps, matching the RGBA8 scene copy that matches() reads.
     * For example, 0.5 becomes 128 / 255. Dividing by the light, floored at 1/255, undoes the
     * light map multiply without dividing by zero. The result is clamped to 0..1.
     */
    private static final String PACK = """
            vec4 lambent_pack(vec4 c, vec4 light, vec4 shown) {
                vec3 q = floor(clamp(shown.rgb, 0.0, 1.0) * 255.0 + 0.5) / 255.0;
                float print = fract(gl_FragCoord.z * 64.0 + dot(q, vec3(%s, %s, %s)));
                return vec4(clamp(c.rgb / max(light.rgb, vec3(1.0 / 255.0)), 0.0, 1.0), print);
            }

            """.formatted(PRINT_COLOR[0], PRINT_COLOR[1], PRINT_COLOR[2]);

    private static final Pattern VANILLA_FOG =
            Pattern.compile("fragColor\\s*=\\s*linear_fog\\(\\s*(\\w+)\\s*,");
    private static final Pattern SODIUM_FOG =
            Pattern.compile("fragColor\\s*=\\s*_linearFog\\(\\s*(\\w+)\\s*,");
    private static final Pattern SODIUM_COLOR = Pattern.compile("\\bv_Color\\s*=[^;]*;");
    private static final Pattern PLACED_OUT = Pattern.compile(
            "layout\\s*\\([^)]*\\blocation\\s*=\\s*(\\d+)[^)]*\\)\\s*out\\b");
    private static final Pattern PLACED_FRAG_COLOR =
            Pattern.compile("layout\\s*\\([^)]*\\)\\s*out\\s+vec4\\s+fragColor\\s*;");

    // Per program: the output location bound to lambent_Albedo.
    private static final Map<Integer, Integer> LOCATION = new ConcurrentHashMap<>();
    // The output location Sodium's linked program gives lambent_Albedo.
    private static volatile int sodiumLocation = 1;

    // Written and read on the render thread only.
    private static boolean compilingVertex;
    private static String compiling;
    // Whether Sodium's vertex and fragment shaders were patched.
    private static volatile boolean sodiumVertex;
    private static volatile boolean sodium;

    /**
     * -1 until the first call to supported(), then 1 or 0 for good.
     */
    private static int supported = -1;
    // The attachment holding the albedo texture, and the number of draw
    // buffers considered; both set in supported().
    private static int attachment = GL30.GL_COLOR_ATTACHMENT1;
    private static int drawBuffers = 8;
    private static int texture = -1;
    private static int width;
    private static int height;

    private static int framebuffer = -1;
    // active while the texture is attached for drawing; ready once a frame
    // has been written into it.
    private static boolean active;
    private static boolean enabled;
    private static boolean layer;
    private static boolean ready;
    private static int location = 1;
    private static int idle = 1000;

    // Whether to copy the scene color before the lights, for probe().
    private static boolean keepScene;
    // The scene color as RGBA8.
    private static ByteBuffer scene;
    private static int sceneWidth;
    private static int sceneHeight;
    // Whether beginHand() attached the texture for the held item.
    private static boolean hand;

    private Albedo() {
    }

    public static boolean supported() {
        if (supported < 0) {
            supported = GL.getCapabilities().OpenGL30 ? 1 : 0;
            // Needs at least two color attachments and draw buffers; the last
            // available attachment, up to the eighth, holds the albedo.
            if (supported > 0) {
                // Attachments beyond the eighth are not used. With eight available, the albedo
                // goes to GL_COLOR_ATTACHMENT7.
                int attachments = Math.min(GL11.glGetInteger(GL30.GL_MAX_COLOR_ATTACHMENTS), 8);
                drawBuffers = Math.min(GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS), 8);
                if (attachments < 2 || drawBuffers < 2) {
                    supported = 0;
                } else {
                    attachment = GL30.GL_COLOR_ATTACHMENT0 + attachments - 1;
                }
            }
        }
        return supported > 0;
    }

    /**
     * The shader's name, latched here and consumed by patchVanilla().
     */
    public static void compiling(boolean vertex, String name) {
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        compilingVertex = vertex;
        compiling = name;
    }

    /**
     * Patches a vanilla terrain or entity shader's source as it is compiled,
     * or returns the source unchanged when it is not one of the known shapes.
     */
    public static List<String> patchVanilla(List<String> source) {
        if (!RenderSystem.isOnRenderThread()) {
            return source;
        }
        String name = compiling;
        boolean vertex = compilingVertex;
        // Cleared here so that a later compile with no compiling() call is not patched under a
        // stale name.
        compiling = null;
        if (name == null) {
            return source;
        }
        (vertex ? VERTEX : FRAGMENT).remove(name);
        String key = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        boolean terrain = TERRAIN.contains(key);
        if (!terrain && !ENTITIES.contains(key)) {
            return source;
        }
        // Only terrain vertex shaders are patched: entity fragment shaders
        // already receive lightMapColor.
        if (vertex && !terrain) {
            return source;
        }
        try {
            String text = String.join("", source);
            String patched = vertex
                    ? vanillaVertex(text)
                    : vanillaFragment(text, terrain ? (VERTEX.contains(name) ? "lambent_Light" : null) : "lightMapColor");
            if (patched == null) {
                Lambent.LOGGER.info("Lambent: {} {} is not as expected; its surfaces' colors are guessed",
                        name, vertex ? "vertex shader" : "fragment shader");
                return source;
            }
            // Compile the patched stage alone first, so that a failure keeps
            // the original source.
            String error = compileError(vertex, patched);
            if (error != null) {
                Lambent.LOGGER.warn("Lambent: the patched {} did not compile, so it is left as it was and its surfaces' colors are guessed: {}",
                        name, error.trim());
                return source;
            }
            // Kept for linked(), which relinks without the patch if the
            // program fails to link.
            if (!vertex) {
                ORIGINAL.put(name, String.join("", source));
            }

            (vertex ? VERTEX : FRAGMENT).add(name);
            return List.of(patched);
        } catch (RuntimeException e) {
            Lambent.LOGGER.warn("Lambent: could not patch {}", name, e);
            return source;
        }
    }

    private static String vanillaVertex(String text) {
        String call = "minecraft_sample_lightmap(Sampler2, UV2)";
        if (count(text, call) != 1 || count(text, "void main()") != 1) {
            return null;
        }
        text = text.replace(call, "lambent_lm(" + call + ")");
        // Keeps the light map sample above zero, so the fragment shader can
        // divide by it, and passes it on.
        return header(text, """
                out vec4 lambent_Light;

                vec4 lambent_lm(vec4 light) {
                    light = max(light, vec4(1.0 / 255.0));
                    lambent_Light = light;
                    return light;
                }

                """);
    }

    /**
     * @param light GLSL for the light map color the output was multiplied by,
     *              or null when the matching vertex shader was not patched.
     */
    private static String vanillaFragment(String text, String light) {
        if (light == null || count(text, "out vec4 fragColor;") != 1 || count(text, "void main()") != 1) {
            return null;
        }
        if (light.equals("lightMapColor")
                && (!text.contains("in vec4 lightMapColor;") || !text.contains("*= lightMapColor"))) {
            return null;
        }
        String patched = afterFog(text, VANILLA_FOG, light);
        if (patched == null) {
            return null;
        }
        if (light.equals("lightMapColor")) {
            // Floors the multiplier at the same 1/255 that lambent_pack divides by, so dividing
            // recovers the unlit color.
            patched = patched.replace("*= lightMapColor", "*= max(lightMapColor, vec4(1.0 / 255.0))");
        }
        return header(patched, """
                out vec4 lambent_Albedo;
                """
                + (light.equals("lambent_Light") ? "in vec4 lambent_Light;\n" : "") + "\n"
                + PACK);
    }

    /**
     * Binds fragColor to location 0 and lambent_Albedo to a free location
     * before a patched program links.
     */
    public static void linking(Shader shader, int fragmentShader) {
        int program = shader.getId();
        // Removed first so that a program id reused by a later link does not keep an old location.
        LOCATION.remove(program);
        if (!FRAGMENT.contains(shader.getFragmentProgram().getName())) {
            return;
        }
        int free = freeLocation(GL20.glGetShaderSource(fragmentShader));
        if (free < 0) {
            return;
        }
        // Bindings take effect at the next link, so this must run before the program links.
        // fragColor takes location 0, so lambent_Albedo never gets it.
        GL30.glBindFragDataLocation(program, 0, "fragColor");
        GL30.glBindFragDataLocation(program, free, "lambent_Albedo");
        LOCATION.put(program, free);
    }

    /**
     * The lowest output location above 0 that no layout qualifier in the
     * source takes, or -1.
     */
    private static int freeLocation(String text) {
        // Locations at or beyond the draw buffer count are ignored. With layout(location = 1) in
        // the source, this returns 2.
        boolean[] taken = new boolean[drawBuffers];
        Matcher m = PLACED_OUT.matcher(text);
        while (m.find()) {
            try {
                int at = Integer.parseInt(m.group(1));
                if (at < taken.length) {
                    taken[at] = true;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        for (int i = 1; i < taken.length; i++) {
            if (!taken[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the location Sodium's linked program gives lambent_Albedo.
     */
    public static void sodiumLinked(int program) {
        if (program <= 0 || GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) != GL11.GL_TRUE) {
            return;
        }
        int at = GL30.glGetFragDataLocation(program, "lambent_Albedo");
        // Location 0 belongs to fragColor. An out-of-range or missing location keeps the previous
        // value, 1 at first.
        if (at > 0 && at < drawBuffers) {
            sodiumLocation = at;
        }
    }

    /**
     * If a patched program failed to link, relinks it with the unpatched
     * fragment shader.
     */
    public static void linked(Shader shader) {
        int program = shader.getId();
        // Cleared on every link, so a program that now links with the patch counts as patched
        // again.
        UNPATCHED.remove(program);
        String name = shader.getFragmentProgram().getName();
        if (!FRAGMENT.contains(name) || GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_TRUE) {
            return;
        }
        String original = ORIGINAL.get(name);
        if (original == null) {
            return;
        }
        int plain = GL20.glCreateShader(GL20.GL_FRAGMENT_SHADER);
        if (plain == 0) {
            return;
        }
        GL20.glShaderSource(plain, original);
        GL20.glCompileShader(plain);
        if (GL20.glGetShaderi(plain, GL20.GL_COMPILE_STATUS) != GL11.GL_TRUE) {
            GL20.glDeleteShader(plain);
            return;
        }
        // Up to eight attached shaders are looked at. Every fragment shader among them is
        // detached, which includes the patched one.
        int[] attached = new int[8];
        int[] count = new int[1];
        GL20.glGetAttachedShaders(program, count, attached);
        for (int i = 0; i < count[0]; i++) {
            if (GL20.glGetShaderi(attached[i], GL20.GL_SHADER_TYPE) == GL20.GL_FRAGMENT_SHADER) {
                GL20.glDetachShader(program, attached[i]);
            }
        }
        GL20.glAttachShader(program, plain);
        GL20.glLinkProgram(program);
        // GL defers deleting a shader while it is attached, so the relinked program keeps it.
        GL20.glDeleteShader(plain);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_TRUE) {
            UNPATCHED.add(program);
            LOCATION.remove(program);
            Lambent.LOGGER.info("Lambent: the program with {} and {} did not link with the patch, so it is linked without it and its surfaces' colors are guessed",
                    shader.getVertexProgram().getName(), name);
        }
    }

    /**
     * Whether the program was linked with a patched fragment shader; terrain
     * also needs the vertex shader of the same name.
     */
    private static boolean patched(ShaderInstance shader) {
        String fragment = shader.getFragmentProgram().getName();
        if (!FRAGMENT.contains(fragment) || UNPATCHED.contains(shader.getId())
                || !LOCATION.containsKey(shader.getId())) {
            return false;
        }
        String key = fragment.startsWith("minecraft:") ? fragment.substring("minecraft:".length()) : fragment;
        // Terrain vertex and fragment shaders must come from the same name, or the fragment reads
        // a lambent_Light nothing writes.
        return !TERRAIN.contains(key) || fragment.equals(shader.getVertexProgram().getName());
    }

    /**
     * Patches Sodium's opaque block shaders; returns the new source, or null
     * to leave it as it is.
     */
    public static String patchSodium(String namespace, String path, String text) {
        if (text == null || !"sodium".equals(namespace)) {
            return null;
        }
        try {
            if (path.equals("blocks/block_layer_opaque.vsh")) {
                // Reset first, so that a vertex shader that could not be patched also stops the
                // fragment shader from being patched.
                sodiumVertex = false;
                Matcher m = SODIUM_COLOR.matcher(text);
                // Exactly one v_Color assignment is required: the code is inserted right after it.
                if (!m.find() || m.find() || !text.contains("_vert_color") || count(text, "void main()") != 1) {
                    return skipped(path);
                }
                m = SODIUM_COLOR.matcher(text);
                m.find();
                text = text.substring(0, m.end())
                        + "\n    v_Color.rgb = max(v_Color.rgb, _vert_color.rgb * (1.0 / 255.0));"
                        + "\n    lambent_Light = v_Color / max(_vert_color, vec4(1.0 / 255.0));"
                        + text.substring(m.end());
                sodiumVertex = true;
                return header(text, "out vec4 lambent_Light;\n\n");
            }
            if (!path.equals("blocks/block_layer_opaque.fsh")) {
                return null;
            }
            // Relies on the vertex shader having been patched before the fragment shader.
            if (!sodiumVertex || count(text, "out vec4 fragColor;") != 1 || count(text, "void main()") != 1) {
                return skipped(path);
            }
            String patched = afterFog(text, SODIUM_FOG, "lambent_Light");
            if (patched == null) {
                return skipped(path);
            }
            // Pins fragColor to location 0, so that lambent_Albedo gets another.
            if (!PLACED_FRAG_COLOR.matcher(patched).find()) {
                patched = patched.replace("out vec4 fragColor;",
                        "layout(location = 0) out vec4 fragColor;");
            }
            // Set only once the fragment shader is patched; begin() and layer() depend on it.
            sodium = true;
            return header(patched, """
                    out vec4 lambent_Albedo;
                    in vec4 lambent_Light;

                    """ + PACK);
        } catch (RuntimeException e) {
            Lambent.LOGGER.warn("Lambent: could not patch Sodium's {}", path, e);
            return null;
        }
    }

    private static String skipped(String path) {
        Lambent.LOGGER.info("Lambent: Sodium's {} is not as expected; its terrain's colors are guessed", path);
        return null;
    }

    /**
     * Inserts the pack call after the single fog assignment to fragColor, or
     * returns null when there is not exactly one.
     */
    private static String afterFog(String text, Pattern fog, String light) {
        // The fog call's first argument is the color before fog and goes in as c. fragColor, read
        // after the assignment, is the shown color the fingerprint must agree with.
        Matcher m = fog.matcher(text);
        if (!m.find()) {
            return null;
        }
        String color = m.group(1);
        int end = text.indexOf(';', m.end());
        // A second fog assignment means the shape is not the expected one, so nothing is patched
        // rather than patching only one of the two.
        if (end < 0 || m.find()) {
            return null;
        }
        return text.substring(0, end + 1)
                + "\n    lambent_Albedo = lambent_pack(" + color + ", " + light + ", fragColor);"
                + text.substring(end + 1);
    }

    /**
     * Inserts the declarations after the #version and #extension lines.
     */
    private static String header(String text, String declarations) {
        int at = 0;
        // The declarations go after the last #version or #extension line, at the start when there
        // is none. A final directive line without a newline is given one.
        for (int i = 0; i < text.length(); ) {
            int end = text.indexOf('\n', i);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(i, end).trim();
            if (line.startsWith("#version") || line.startsWith("#extension")) {
                at = Math.min(end + 1, text.length());
            }
            i = end + 1;
        }
        String head = text.substring(0, at);
        if (!head.isEmpty() && !head.endsWith("\n")) {
            head = head + "\n";
        }
        return head + declarations + text.substring(at);
    }

    /**
     * Compiles the stage alone; returns its info log if that fails, else null.
     */
    private static String compileError(boolean vertex, String text) {
        int shader = GL20.glCreateShader(vertex ? GL20.GL_VERTEX_SHADER : GL20.GL_FRAGMENT_SHADER);
        if (shader == 0) {
            // When no shader object can be made, the patch is not tested and counts as compiling.
            return null;
        }
        try {
            GL20.glShaderSource(shader, text);
            GL20.glCompileShader(shader);
            return GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_TRUE
                    ? null : GL20.glGetShaderInfoLog(shader, 4096);
        } finally {
            GL20.glDeleteShader(shader);
        }
    }

    private static int count(String text, String part) {
        int n = 0;
        // Counts occurrences that do not overlap.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            n++;
        }
        return n;
    }

    /**
     * Attaches and clears the albedo texture on the main framebuffer at the
     * start of the level pass, if it was wanted recently.
     */
    public static void begin() {
        ready = false;
        active = false;
        layer = false;
        // Capture only runs for the 20 frames after wanted() resets idle. idle starts at 1000, so
        // nothing is captured until something asks for it. It also stops when no program was
        // patched or a shader pack is in use.
        if (idle++ > 20 || !supported() || (FRAGMENT.isEmpty() && !sodium) || LightRenderer.shaderPackInUse()) {
            return;
        }
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        if (main.frameBufferId <= 0) {
            return;
        }
        allocate(main.width, main.height);
        int before = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, attachment, GL11.GL_TEXTURE_2D, texture, 0);
        int[] was = drawBuffers();
        // glClearBufferfv takes a draw buffer index, not an attachment. Slot 0 is set to GL_NONE
        // and slot 1 to the albedo, so only the albedo is cleared to zero.
        GL20.glDrawBuffers(new int[]{GL11.GL_NONE, attachment});
        GL30.glClearBufferfv(GL11.GL_COLOR, 1, new float[]{0, 0, 0, 0});
        // The attachment is cleared and then masked out again. Only set() enables it, for a
        // patched program.
        GL20.glDrawBuffers(without(was));
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, before);
        framebuffer = main.frameBufferId;
        enabled = false;
        active = true;
    }

    /**
     * Masks the attachment out and detaches the texture.
     */
    public static void end() {
        if (!active) {
            return;
        }
        layer = false;
        set(false, location);
        int before = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, attachment, GL11.GL_TEXTURE_2D, 0, 0);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, before);
        active = false;
        ready = true;
    }

    /**
     * Enables the attachment for patched programs drawing to the main
     * framebuffer, and masks it out for all others.
     */
    public static void applied(ShaderInstance shader) {
        if (!active || !RenderSystem.isOnRenderThread()) {
            return;
        }
        boolean on = patched(shader) && drawing();
        set(on, on ? LOCATION.getOrDefault(shader.getId(), 1) : location);
    }

    /**
     * Keeps the attachment enabled only while a Sodium terrain layer draws.
     */
    public static void cleared() {
        if (!active || !RenderSystem.isOnRenderThread()) {
            return;
        }
        set(layer && drawing(), sodiumLocation);
    }

    /**
     * Enables the attachment while Sodium draws solid or cutout terrain.
     */
    public static void layer(RenderType type) {
        if (!active || !sodium) {
            return;
        }
        // Compared by identity with the shared RenderType instances.
        layer = type == RenderType.solid() || type == RenderType.cutoutMipped() || type == RenderType.cutout();
        if (layer) {
            set(drawing(), sodiumLocation);
        }
    }

    /**
     * Ends a Sodium terrain layer.
     */
    public static void layerDone() {
        if (active && layer) {
            layer = false;
            set(false, location);
        }
    }

    /**
     * Whether the main framebuffer is the bound one.
     */
    private static boolean drawing() {
        return GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) == framebuffer;
    }

    private static void set(boolean on, int at) {
        // With the attachment not enabled, there is nothing to mask out.
        if (!on && !enabled) {
            return;
        }
        // Draw buffers belong to the bound framebuffer, so the main one is bound for the change
        // and the previous binding is restored afterwards.
        int bound = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        if (bound != framebuffer) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        }
        int[] now = drawBuffers();
        int[] next = on ? with(now, at) : without(now);
        if (!Arrays.equals(now, next)) {
            GL20.glDrawBuffers(next);
        }
        // The albedo output is written unblended.
        if (on) {
            GL30.glDisablei(GL11.GL_BLEND, at);
        }
        if (bound != framebuffer) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, bound);
        }
        // enabled records whether the attachment is in the draw buffer list now, and location records
        // the slot it uses.
        enabled = on;
        location = at;
    }

    /**
     * The current draw buffer list, cut after its last entry that is not
     * GL_NONE.
     */
    private static int[] drawBuffers() {
        int[] buffers = new int[drawBuffers];
        // The list has at least one entry.
        int n = 1;
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
            if (buffers[i] != GL11.GL_NONE) {
                n = i + 1;
            }
        }
        return Arrays.copyOf(buffers, n);
    }

    private static int[] with(int[] buffers, int at) {
        // GL rejects a list that names one attachment twice, so the attachment is removed from
        // other slots. Missing slots up to at are padded with GL_NONE.
        int[] next = Arrays.copyOf(buffers, Math.max(buffers.length, at + 1));
        for (int i = 0; i < next.length; i++) {
            if (next[i] == attachment) {
                next[i] = GL11.GL_NONE;
            }
        }
        next[at] = attachment;
        return next;
    }

    private static int[] without(int[] buffers) {
        int[] next = buffers.clone();
        // Trailing GL_NONE entries are cut, keeping at least one.
        int n = 1;
        for (int i = 0; i < next.length; i++) {
            if (next[i] == attachment) {
                next[i] = GL11.GL_NONE;
            }
            if (next[i] != GL11.GL_NONE) {
                n = i + 1;
            }
        }
        return Arrays.copyOf(next, n);
    }

    private static void allocate(int w, int h) {
        // The texture id is kept; only its storage is reallocated when the size changes.
        if (texture >= 0 && w == width && h == height) {
            return;
        }
        if (texture < 0) {
            texture = GlStateManager._genTexture();
        }
        width = w;
        height = h;
        LightPass.texture(0, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // 16 bits per channel, so the fingerprint in alpha keeps its precision.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA16, w, h, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_SHORT, (ShortBuffer) null);
        LightPass.texture(0, 0);
    }

    static void wanted() {
        idle = 0;
    }

    public static boolean ready() {
        // A size change of the main target makes the texture stale until the next level pass has
        // written it.
        return ready && texture >= 0 && width == Minecraft.getInstance().getMainRenderTarget().width
                && height == Minecraft.getInstance().getMainRenderTarget().height;
    }

    static int texture() {
        return texture;
    }

    public static String mode() {
        if (!supported()) {
            return "no OpenGL 3.0";
        }
        if (LightRenderer.shaderPackInUse()) {
            return "off under a shader pack";
        }
        return (FRAGMENT.isEmpty() ? "no vanilla shaders" : FRAGMENT.size() + " vanilla shaders")
                + (sodium ? " + Sodium terrain" : "");
    }

    static void release() {
        if (texture >= 0) {
            GlStateManager._deleteTexture(texture);
        }
        texture = -1;
        width = 0;
        height = 0;
        ready = false;
    }

    /**
     * Measures the albedo texture against the kept scene color.
     *
     * @return {share of drawn pixels whose fingerprint matches, r, g, b}, the
     * colors averaged over matching pixels within {@code range} of (x, y), or
     * -1 when there are none; null when nothing is ready or no scene of the
     * same size was kept.
     */
    public static float[] probe(int x, int y, int range) {
        if (!ready()) {
            return null;
        }
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        int w = width;
        int h = height;
        // Four 16-bit channels per pixel, read back as unsigned shorts and scaled to 0..1.
        ShortBuffer colors = MemoryUtil.memAllocShort(w * h * 4);
        FloatBuffer depths = MemoryUtil.memAllocFloat(w * h);
        try {
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            LightPass.texture(0, texture);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_SHORT, colors);
            LightPass.texture(0, main.getDepthTextureId());
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depths);
            LightPass.texture(0, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
            int drawn = 0;
            int caught = 0;
            int n = 0;
            float red = 0.0f;
            float green = 0.0f;
            float blue = 0.0f;
            for (int py = 0; py < h; py++) {
                for (int px = 0; px < w; px++) {
                    // Rows come back bottom row first, so y counts from the bottom of the screen.
                    int i = py * w + px;
                    float d = depths.get(i);
                    // Pixels at the far plane were not drawn.
                    if (d >= 1.0f) {
                        continue;
                    }
                    drawn++;
                    // Only checked once a drawn pixel is found. With no drawn pixels the result is
                    // {0, -1, -1, -1} even without a kept scene.
                    if (scene == null || sceneWidth != w || sceneHeight != h) {
                        return null;
                    }
                    if (!matches(d, (colors.get(i * 4 + 3) & 0xFFFF) / 65535.0f,
                            scene.get(i * 4) & 0xFF,
                            scene.get(i * 4 + 1) & 0xFF,
                            scene.get(i * 4 + 2) & 0xFF)) {
                        continue;
                    }
                    caught++;
                    if (Math.abs(px - x) <= range && Math.abs(py - y) <= range) {
                        red += (colors.get(i * 4) & 0xFFFF) / 65535.0f;
                        green += (colors.get(i * 4 + 1) & 0xFFFF) / 65535.0f;
                        blue += (colors.get(i * 4 + 2) & 0xFFFF) / 65535.0f;
                        n++;
                    }
                }
            }
            return new float[]{drawn == 0 ? 0 : (float) caught / drawn,
                    n == 0 ? -1.0f : red / n, n == 0 ? -1.0f : green / n, n == 0 ? -1.0f : blue / n};
        } finally {
            MemoryUtil.memFree(colors);
            MemoryUtil.memFree(depths);
        }
    }

    /**
     * Whether the fingerprint read from the alpha channel matches the one
     * computed from the depth and the scene color, with wrap-around.
     */
    private static boolean matches(float depth, float print, int r, int g, int b) {
        // The fingerprint is fract(depth * 64 + dot(color / 255, PRINT_COLOR)), the same sum
        // lambent_pack computes. For depth 0.5 and a black pixel, v = 32.0 and the expected print
        // is 0.0.
        double v = depth * 64.0 + (r * PRINT_COLOR[0] + g * PRINT_COLOR[1] + b * PRINT_COLOR[2]) / 255.0;
        double f = v - Math.floor(v);
        double diff = Math.abs(f - print);
        // The tolerance is 3 / 65535, three steps of the 16-bit alpha. Because the print wraps at
        // 1.0, a read of 0.99998 still matches an expected 0.00001.
        return Math.min(diff, 1.0 - diff) < 3.0 / 65535;
    }

    /**
     * Asks for the scene color to be kept for probe().
     */
    public static void keepScene() {
        keepScene = true;
    }

    /**
     * Copies the scene color before the lights are drawn.
     */
    static void beforeLights() {
        // ready() means the level pass has already ended, so the copy pairs with the albedo just
        // written. Taken before the lights change the scene color.
        if (!keepScene || !ready()) {
            return;
        }
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        if (scene == null || sceneWidth != main.width || sceneHeight != main.height) {
            if (scene != null) {
                MemoryUtil.memFree(scene);
            }
            scene = MemoryUtil.memAlloc(main.width * main.height * 4);
            sceneWidth = main.width;
            sceneHeight = main.height;
        }
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        LightPass.texture(0, main.getColorTextureId());
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, scene);
        LightPass.texture(0, 0);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
    }

    /**
     * Attaches the texture again for the held item, masked out until a
     * patched program is applied.
     */
    public static void beginHand() {
        hand = false;
        // Only after the level pass has ended and its albedo is ready. The texture is attached
        // without clearing, so the held item draws over the level's albedo.
        if (!ready() || active || LightRenderer.shaderPackInUse()) {
            return;
        }
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        if (main.frameBufferId <= 0) {
            return;
        }
        int before = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, attachment, GL11.GL_TEXTURE_2D, texture, 0);
        GL20.glDrawBuffers(without(drawBuffers()));
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, before);
        framebuffer = main.frameBufferId;
        enabled = false;
        layer = false;
        active = true;
        hand = true;
    }

    /**
     * Ends the held item's pass started by beginHand().
     */
    public static void endHand() {
        if (hand) {
            hand = false;
            // end() sets ready again, now including the held item.
            end();
        }
    }
}
