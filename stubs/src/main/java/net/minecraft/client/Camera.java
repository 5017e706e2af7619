// Stand-in for Minecraft's Camera: the eye position and rotation of a frame.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;

    /** Puts the camera at the entity's eye, interpolated between its last two ticks. */
    public void setup(Entity entity, float partialTick) {
        // Eye height is not eased between ticks as Minecraft's camera does, and no third-person
        // view is handled.
        position = new Vec3(
                Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getEyeHeight(),
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
        xRot = (float) Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        yRot = (float) Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
    }

    public Vec3 position() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }
}
