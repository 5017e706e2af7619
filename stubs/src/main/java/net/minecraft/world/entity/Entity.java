// Stand-in for Minecraft's Entity: position (with last tick's), rotations, box and visibility.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private float yHeadRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final float width;
    private final float height;
    private boolean invisible;

    public Entity(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Moves the entity at once, with no interpolation from where it was. */
    public void teleport(double x, double y, double z) {
        this.x = xo = xOld = x;
        this.y = yo = yOld = y;
        this.z = zo = zOld = z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYHeadRot(float rot) {
        yHeadRot = rot;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    /**
     * Always 0.9 of the height here; in Minecraft the eye height comes from the entity's
     * dimensions and varies by entity type.
     */
    public float getEyeHeight() {
        return height * 0.9F;
    }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public boolean isInvisible() {
        return invisible;
    }

    public Entity getRootVehicle() {
        // Always this entity here, since nothing in this stub rides anything; Minecraft's version
        // walks up to the outermost vehicle.
        return this;
    }

    /** One game tick: last tick's position and rotation are kept, then the entity moves. */
    public void tick() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
        // Moves by the whole delta with no collision, friction or gravity, which Minecraft applies
        // as part of an entity's movement.
        x += deltaMovement.x;
        y += deltaMovement.y;
        z += deltaMovement.z;
    }
}
