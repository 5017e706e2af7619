// Stand-in for Minecraft's MultiBufferSource: where geometry is submitted by render type.
package net.minecraft.client.renderer;

/**
 * No getBuffer, unlike Minecraft's.
 */
public interface MultiBufferSource {
}
