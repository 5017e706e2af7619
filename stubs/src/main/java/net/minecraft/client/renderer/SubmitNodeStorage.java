// Stand-in for Minecraft's SubmitNodeStorage: collects what was submitted for drawing.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class SubmitNodeStorage {
    public record Submit(EntityRenderState state, double x, double y, double z) {
    }

    public final List<Submit> submits = new ArrayList<>();
}
