// Stand-in for Minecraft's Profiler: the current thread's profiler (here one that keeps nothing).
package net.minecraft.util.profiling;

public final class Profiler {
    private static final ProfilerFiller NONE = new ProfilerFiller() {
        @Override
        public void push(String name) {
        }

        @Override
        public void pop() {
        }
    };

    private Profiler() {
    }

    public static ProfilerFiller get() {
        return NONE;
    }
}
