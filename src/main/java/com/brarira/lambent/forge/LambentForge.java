package com.brarira.lambent.forge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Forge entry point: runs the client init on the client only. */
@Mod("lambent")
public final class LambentForge {
    /**
     * The nested supplier keeps LambentForgeClient and its client classes from loading on the
     * server.
     */
    public LambentForge() {
        // On a dedicated server this does nothing.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LambentForgeClient.init(FMLJavaModLoadingContext.get().getModEventBus()));
    }
}
