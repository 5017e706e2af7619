// Stand-in for Minecraft's ProfilerFiller: named profiler sections.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);

    void pop();
}
