// Stand-in for Minecraft's FeatureRenderDispatcher: runs the submitted draws (here: counts them into the pass).
package net.minecraft.client.renderer.feature;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.renderer.SubmitNodeStorage;

public class FeatureRenderDispatcher {
    public PreparedFrame prepareFrame(SubmitNodeStorage storage) {
        return new PreparedFrame(storage);
    }

    public static final class PreparedFrame implements AutoCloseable {
        private final SubmitNodeStorage storage;

        PreparedFrame(SubmitNodeStorage storage) {
            this.storage = storage;
        }

        public void executeSolid(RenderPass pass) {
            pass.draws += storage.submits.size();
        }

        /**
         * Empty here, where Minecraft draws the translucent features.
         */
        public void executeTranslucent(RenderPass pass) {
        }

        /** The submissions are used up. */
        @Override
        public void close() {
            storage.submits.clear();
        }
    }
}
