/*
 * One hidden window serves the whole test JVM: the first call creates it, and every later call
 * only makes its context current again and reloads LWJGL's function table for the calling thread.
 */
package com.brarira.lambent;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.opengl.GL;

/** A hidden GLFW window whose OpenGL 3.3 core context is current on the calling thread, for tests that draw. */
public final class GlContext {
    private static long window;

    private GlContext() {
    }

    /** Makes the context (once) and makes it current; run tests under xvfb-run when there is no display. */
    public static synchronized void current() {
        // Zero means not created yet, and glfwCreateWindow also returns zero on failure. The
        // method is synchronized so two threads can't both create a window.
        if (window == 0) {
            if (!glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
            glfwDefaultWindowHints();
            glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
            glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
            glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
            glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
            // Core profile with forward compatibility removes the deprecated fixed-function calls,
            // so any code path still using them fails here.
            glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
            window = glfwCreateWindow(64, 64, "test", 0, 0);
            if (window == 0) throw new IllegalStateException("no OpenGL 3.3 core context");
        }
        glfwMakeContextCurrent(window);
        // LWJGL keeps its GL function pointers per thread, so they are reloaded after every
        // make-current, not only after the first one.
        GL.createCapabilities();
    }
}
