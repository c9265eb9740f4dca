/*
 * Entry point that NeoForge constructs with the mod event bus. It registers sounds, entities and a
 * common config, then binds gameplay handler classes to the game-wide event bus. It also adds
 * three mod-bus listeners: entity attributes, a setup log line and network payloads. The day
 * overlay is hooked up only on the client, where its classes can load. Entity registration must be
 * attached here before the attribute event fires, because registerAttributes resolves SHADOW_CLONE
 * from that registry.
 */
package net.pririrex.iseng;

import com.mojang.logging.LogUtils;

import net.pririrex.iseng.client.DayOverlayRenderer;
import net.pririrex.iseng.config.IsengConfig;
import net.pririrex.iseng.entity.ShadowCloneEntity;
import net.pririrex.iseng.events.DayCounterHandler;
import net.pririrex.iseng.events.InventorySyncHandler;
import net.pririrex.iseng.events.ReturnByDeathHandler;
import net.pririrex.iseng.events.TabooHandler;
import net.pririrex.iseng.events.WorldTraceHandler;
import net.pririrex.iseng.init.ModEntities;
import net.pririrex.iseng.init.ModSounds;
import net.pririrex.iseng.network.DayChangePacket;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

@Mod(IsengMain.MODID)
public class IsengMain {

    public static final String MODID = "iseng";
    public static final Logger LOGGER = LogUtils.getLogger();

    public IsengMain(IEventBus modEventBus, ModContainer modContainer, Dist dist) {
        // 1. REGISTRASI
        ModSounds.SOUND_EVENTS.register(modEventBus);
        // Attaches the entity registry to the mod bus; the SHADOW_CLONE holder only resolves after
        // that registry has been filled.
        ModEntities.register(modEventBus);

        modContainer.registerConfig(ModConfig.Type.COMMON, IsengConfig.COMMON_SPEC);

        // 2. LOGIKA GAMEPLAY (EVENT UTAMA KITA)
        NeoForge.EVENT_BUS.register(DayCounterHandler.class);
        NeoForge.EVENT_BUS.register(WorldTraceHandler.class);
        NeoForge.EVENT_BUS.register(TabooHandler.class);

        // 3. REGISTRASI ATTRIBUTE & EVENT LISTENER
        modEventBus.addListener(this::registerAttributes);

        // 4. MENDAFTARKAN SETUP LISTENER
        modEventBus.addListener(this::commonSetup);

        // 5. REGISTER NETWORKING (PACKETS)
        modEventBus.addListener(this::registerPayloads);

        // 6. REGISTER CLIENT AUDIO/GUI
        // Only on the client: a dedicated server has no client classes to load.
        if (dist == Dist.CLIENT) {
            // DayOverlayRenderer takes part on both buses: its register method on the mod bus and
            // its static handlers on the game bus.
            modEventBus.addListener(DayOverlayRenderer::register);
            NeoForge.EVENT_BUS.register(DayOverlayRenderer.class); // Diaktifkan untuk Animasi Day
        }

        // 7. REGISTRASI FITUR ZERO LAPSE & KEAJAIBAN MULTIPLAYER
        NeoForge.EVENT_BUS.register(ReturnByDeathHandler.class);
        // Passing a class rather than an instance binds only that class's static @SubscribeEvent
        // methods.
        NeoForge.EVENT_BUS.register(InventorySyncHandler.class); // Inventory Sync
    }

    private void registerAttributes(EntityAttributeCreationEvent event) {
        // Pairs the entity type with the attribute set built from createAttributes; get() is safe
        // here because this mod-bus event runs after registration.
        event.put(ModEntities.SHADOW_CLONE.get(), ShadowCloneEntity.createAttributes().build());
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("ISENG MOD: Common Setup Complete");
    }

    private void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // Every payload below shares protocol version "1", which client and server must agree on
        // to exchange these packets.
        final PayloadRegistrar registrar = event.registrar("1");

        // playToClient registers server-to-client payloads only; each handler just forwards the
        // decoded payload and context to the packet class's static handle.
        registrar.playToClient(
                DayChangePacket.TYPE,
                DayChangePacket.STREAM_CODEC,
                (payload, context) -> DayChangePacket.handle(
                        payload,
                        context));

        // Register Window Pulse Packet
        registrar.playToClient(
                net.pririrex.iseng.network.WindowPulsePacket.TYPE,
                net.pririrex.iseng.network.WindowPulsePacket.STREAM_CODEC,
                (payload, context) -> net.pririrex.iseng.network.WindowPulsePacket.handle(
                        payload,
                        context));

        // Register Gray Scale Packet
        registrar.playToClient(
                net.pririrex.iseng.network.GrayScalePacket.TYPE,
                net.pririrex.iseng.network.GrayScalePacket.STREAM_CODEC,
                (payload, context) -> net.pririrex.iseng.network.GrayScalePacket.handle(
                        payload,
                        context));
    }

    // Helper untuk membuat ResourceLocation dengan namespace mod ini
    public static ResourceLocation id(String path) {
        // For example, id("shadow_clone") yields iseng:shadow_clone.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
