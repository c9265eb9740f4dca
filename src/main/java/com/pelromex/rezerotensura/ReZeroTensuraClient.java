package com.pelromex.rezerotensura;

import com.pelromex.rezerotensura.client.renderer.SinArchbishopBossRenderer;

import net.pririrex.iseng.client.DayOverlayRenderer;
import net.pririrex.iseng.client.renderer.ShadowCloneRenderer;
import net.pririrex.iseng.init.ModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

// This class will not load on dedicated servers. Accessing client side code from here is safe.
@Mod(value = ReZeroTensura.MODID, dist = Dist.CLIENT)
// You can use EventBusSubscriber to automatically register all static methods in the class annotated with @SubscribeEvent
@EventBusSubscriber(modid = ReZeroTensura.MODID, value = Dist.CLIENT)
public class ReZeroTensuraClient {
    /**
     * Runs only on the physical client, after the common ReZeroTensura constructor.
     */
    public ReZeroTensuraClient(IEventBus modEventBus, ModContainer container) {
        // Allows NeoForge to create a config screen for this mod's configs.
        // The config screen is accessed by going to the Mods screen > clicking on your mod > clicking on config.
        // Do not forget to add translations for your config options to the en_us.json file.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);

        modEventBus.addListener(ReZeroTensuraClient::registerEntityRenderers);
        // The day overlay: its GUI layer on the mod bus, its client tick on the game bus.
        modEventBus.addListener(DayOverlayRenderer::register);
        NeoForge.EVENT_BUS.register(DayOverlayRenderer.class);
    }

    /**
     * Each entity type needs a renderer here, or the client fails when it tries to draw one.
     */
    private static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.SHADOW_CLONE.get(),
                ShadowCloneRenderer::new);

        // ===================== ZOMBIE RENDERERS =====================
        event.registerEntityRenderer(ModEntities.ZOMBIE_GREED.get(),
                ctx -> new SinArchbishopBossRenderer(ctx, false));

        event.registerEntityRenderer(ModEntities.ZOMBIE_SLOTH.get(),
                ctx -> new SinArchbishopBossRenderer(ctx, false));

        event.registerEntityRenderer(ModEntities.ZOMBIE_PRIDE.get(),
                ctx -> new SinArchbishopBossRenderer(ctx, false));

        event.registerEntityRenderer(ModEntities.ZOMBIE_GLUTTONY.get(),
                ctx -> new SinArchbishopBossRenderer(ctx, false));

        // Only ZOMBIE_LUST passes true to the renderer; every other boss passes false.
        event.registerEntityRenderer(ModEntities.ZOMBIE_LUST.get(),
                ctx -> new SinArchbishopBossRenderer(ctx, true));

        event.registerEntityRenderer(ModEntities.ZOMBIE_WRATH.get(),
                ctx -> new SinArchbishopBossRenderer(ctx, false));

        // ZombieRenderer only accepts entity types whose class extends Zombie, so these three must
        // stay Zombie subclasses to use it.
        event.registerEntityRenderer(ModEntities.GREAT_RABBIT.get(),
                ZombieRenderer::new);

        event.registerEntityRenderer(ModEntities.WHITE_WHALE.get(),
                ZombieRenderer::new);

        event.registerEntityRenderer(ModEntities.BLACK_SERPENT.get(),
                ZombieRenderer::new);
    }

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        // Some client setup code
        ReZeroTensura.LOGGER.info("HELLO FROM CLIENT SETUP");
        // getUser is ready by client setup, so the player name can be read here.
        ReZeroTensura.LOGGER.info("MINECRAFT NAME >> {}", Minecraft.getInstance().getUser().getName());
    }
}
