// Stand-in for the older Minecraft RenderType: the shared terrain layer instances.
package net.minecraft.client.renderer;

/**
 * Three stateless tokens, where Minecraft's RenderType also carries draw state.
 */
public final class RenderType {
    private static final RenderType SOLID = new RenderType();
    private static final RenderType CUTOUT_MIPPED = new RenderType();
    private static final RenderType CUTOUT = new RenderType();

    private RenderType() {
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }
}
