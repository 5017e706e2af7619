// Stand-in for Minecraft's EntityRenderDispatcher: turns entities into render states and submits them.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        // Records only the entity and ignores partialTick, where Minecraft's renderer fills the
        // whole state.
        EntityRenderState state = new EntityRenderState();
        state.entity = entity;
        return state;
    }

    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
                       PoseStack pose, SubmitNodeStorage storage) {
        storage.submits.add(new SubmitNodeStorage.Submit(state, x, y, z));
    }
}
