package net.pririrex.iseng;

import net.pririrex.iseng.client.renderer.ShadowCloneRenderer;
import net.pririrex.iseng.init.ModEntities;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only subscriber, so the renderer classes are never loaded on a dedicated server.
 */
@EventBusSubscriber(modid = IsengMain.MODID, value = Dist.CLIENT)
public class ExampleModClient {

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Any exception here is swallowed without logging, and startup continues with no renderer
        // for the clone.
        try {
            // Memberitahu Minecraft: "Jika Shadow Clone render, gunakan ShadowCloneRenderer"
            event.registerEntityRenderer(ModEntities.SHADOW_CLONE.get(), ShadowCloneRenderer::new);
        } catch (Exception e) {
            // Ignore if registry missing
        }
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Tidak perlu ada model custom untuk sekarang
    }
}
