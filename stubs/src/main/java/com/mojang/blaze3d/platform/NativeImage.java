// Stand-in for Minecraft's NativeImage: an image in native memory (named by the older lightmap accessor).
package com.mojang.blaze3d.platform;

public class NativeImage {
}
