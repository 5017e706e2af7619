// Stand-in for the older Minecraft shader Program: one compiled shader stage.
package com.mojang.blaze3d.shaders;

public class Program {
    private final int id;
    private final String name;

    public Program(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
