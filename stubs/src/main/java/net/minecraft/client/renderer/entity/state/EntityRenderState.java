// Stand-in for Minecraft's EntityRenderState: what is drawn of an entity this frame.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public class EntityRenderState {
    public Entity entity;
    public String nameTag;
    public String scoreText;
    public int outlineColor;
    public boolean displayFireAnimation;
    public List<Object> leashStates;
    public final List<Object> shadowPieces = new ArrayList<>();
}
