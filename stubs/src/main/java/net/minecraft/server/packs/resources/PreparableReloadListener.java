// Stand-in for Minecraft's PreparableReloadListener: something reloaded with the resources.
package net.minecraft.server.packs.resources;

/**
 * Declares no reload method here, unlike Minecraft's interface, which declares one returning a
 * CompletableFuture.
 */
public interface PreparableReloadListener {
}
