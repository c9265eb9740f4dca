package com.pelromex.rezerotensura;

import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.registry.ModSounds;
import com.mojang.logging.LogUtils;

import net.pririrex.iseng.config.IsengConfig;
import net.pririrex.iseng.events.DayCounterHandler;
import net.pririrex.iseng.events.GluttonySkillHandler;
import net.pririrex.iseng.events.GreedSkillHandler;
import net.pririrex.iseng.events.InventorySyncHandler;
import net.pririrex.iseng.events.LustSkillHandler;
import net.pririrex.iseng.events.MelancholyAndVaingloryHandler;
import net.pririrex.iseng.events.PrideSkillHandler;
import net.pririrex.iseng.events.ReturnByDeathHandler;
import net.pririrex.iseng.events.SlothSkillHandler;
import net.pririrex.iseng.events.TabooHandler;
import net.pririrex.iseng.events.WorldTraceHandler;
import net.pririrex.iseng.events.WrathSkillHandler;
import net.pririrex.iseng.init.ModEntities;
import net.pririrex.iseng.network.CorLeonisSyncPacket;
import net.pririrex.iseng.network.DayChangePacket;
import net.pririrex.iseng.network.GlitchPacket;
import net.pririrex.iseng.network.GluttonyActionPacket;
import net.pririrex.iseng.network.GluttonyEclipseSyncPacket;
import net.pririrex.iseng.network.GluttonyOpenScreenPacket;
import net.pririrex.iseng.network.GravityKickSpinPacket;
import net.pririrex.iseng.network.GrayScalePacket;
import net.pririrex.iseng.network.SlothLeftClickPacket;
import net.pririrex.iseng.network.SlothScrollPacket;
import net.pririrex.iseng.network.WindowPulsePacket;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * FML builds this class once at load and passes the mod bus and container into the constructor.
 */
@Mod(ReZeroTensura.MODID)
public class ReZeroTensura {
    // Define mod id in a common place for everything to reference
    public static final String MODID = "rezero_tensura";
    // Directly reference a slf4j logger
    public static final Logger LOGGER = LogUtils.getLogger();
    // Create a Deferred Register to hold Blocks which will all be registered under the "rezero_tensura" namespace
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    // Create a Deferred Register to hold Items which will all be registered under the "rezero_tensura" namespace
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    // Create a Deferred Register to hold CreativeModeTabs which will all be registered under the "rezero_tensura" namespace
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    // Creates a new Block with the id "rezero_tensura:example_block", combining the namespace and path
    public static final DeferredBlock<Block> EXAMPLE_BLOCK = BLOCKS.registerSimpleBlock("example_block", BlockBehaviour.Properties.of().mapColor(MapColor.STONE));

    // Creates a new BlockItem with the id "rezero_tensura:example_block", combining the namespace and path
    public static final DeferredItem<BlockItem> EXAMPLE_BLOCK_ITEM = ITEMS.registerSimpleBlockItem("example_block", EXAMPLE_BLOCK);

    // Creates a new food item with the id "rezero_tensura:example_item", nutrition 1 and saturation 2
    public static final DeferredItem<Item> EXAMPLE_ITEM = ITEMS.registerSimpleItem("example_item", new Item.Properties().food(new FoodProperties.Builder()
            .alwaysEdible().nutrition(1).saturationModifier(2f).build()));

    /**
     * Plain items with default properties; they carry no behaviour of their own here.
     */
    public static final DeferredItem<Item> UNSEEN_HAND =
            ITEMS.registerSimpleItem("unseen_hand", new Item.Properties());

    public static final DeferredItem<Item> UNSEEN_HAND_CLOSED =
            ITEMS.registerSimpleItem("unseen_hand_closed", new Item.Properties());

    /**
     * The entity type is passed as a holder and the item is built in a supplier, so neither is
     * resolved until item registration runs.
     */
    public static final DeferredItem<Item> ZOMBIE_GREED_SPAWN_EGG =
            ITEMS.register("zombie_greed_spawn_egg",
                    () -> new DeferredSpawnEggItem(
                            ModEntities.ZOMBIE_GREED,
                            0xF5F5F5,   // base color
                            0xFFD700,   // spots color
                            new Item.Properties()
                    ));

    public static final DeferredItem<Item> ZOMBIE_SLOTH_SPAWN_EGG =
            ITEMS.register("zombie_sloth_spawn_egg",
                    () -> new DeferredSpawnEggItem(
                            ModEntities.ZOMBIE_SLOTH,
                            0x1A1A2E,   // base color
                            0x2E7D32,   // spots color
                            new Item.Properties()
                    ));

    public static final DeferredItem<Item> ZOMBIE_PRIDE_SPAWN_EGG =
            ITEMS.register("zombie_pride_spawn_egg",
                    () -> new DeferredSpawnEggItem(
                            ModEntities.ZOMBIE_PRIDE,
                            0x2C1654,   // base color
                            0xBA68C8,   // spots color
                            new Item.Properties()
                    ));

    public static final DeferredItem<Item> ZOMBIE_GLUTTONY_SPAWN_EGG =
            ITEMS.register("zombie_gluttony_spawn_egg",
                    () -> new DeferredSpawnEggItem(
                            ModEntities.ZOMBIE_GLUTTONY,
                            0x4E342E,   // base color
                            0xD84315,   // spots color
                            new Item.Properties()
                    ));

    public static final DeferredItem<Item> ZOMBIE_LUST_SPAWN_EGG =
            ITEMS.register("zombie_lust_spawn_egg",
                    () -> new DeferredSpawnEggItem(
                            ModEntities.ZOMBIE_LUST,
                            0x880E4F,   // base color
                            0xF48FB1,   // spots color
                            new Item.Properties()
                    ));

    public static final DeferredItem<Item> ZOMBIE_WRATH_SPAWN_EGG =
            ITEMS.register("zombie_wrath_spawn_egg",
                    () -> new DeferredSpawnEggItem(
                            ModEntities.ZOMBIE_WRATH,
                            0xB71C1C,   // base color
                            0xFF8F00,   // spots color
                            new Item.Properties()
                    ));

    /**
     * The first colour is the base and the second the spots, as on the eggs above.
     */
    public static final DeferredItem<Item> GREAT_RABBIT_SPAWN_EGG =
            ITEMS.register("great_rabbit_spawn_egg",
                    () -> new DeferredSpawnEggItem(
                            ModEntities.GREAT_RABBIT,
                            0xFFFFFF,
                            0xFF1744,
                            new Item.Properties()
                    ));

    public static final DeferredItem<Item> WHITE_WHALE_SPAWN_EGG =
            ITEMS.register("white_whale_spawn_egg",
                    () -> new DeferredSpawnEggItem(
                            ModEntities.WHITE_WHALE,
                            0xF5F5F5,
                            0x9C27B0,
                            new Item.Properties()
                    ));

    public static final DeferredItem<Item> BLACK_SERPENT_SPAWN_EGG =
            ITEMS.register("black_serpent_spawn_egg",
                    () -> new DeferredSpawnEggItem(
                            ModEntities.BLACK_SERPENT,
                            0x0A0A0C,
                            0x2E7D32,
                            new Item.Properties()
                    ));

    // Creates a creative tab with the id "rezero_tensura:example_tab" for the spawn eggs, that is placed after the combat tab
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> EXAMPLE_TAB = CREATIVE_MODE_TABS.register("example_tab", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.ReZeroTensura")) //The language key for the title of your CreativeModeTab
            .withTabsBefore(CreativeModeTabs.COMBAT)
            .icon(() -> ZOMBIE_GREED_SPAWN_EGG.get().getDefaultInstance())
            .displayItems((parameters, output) -> {
                // This list sets the order in the custom tab; addCreative repeats the same eggs
                // for the vanilla spawn egg tab, so keep both lists in step.
                output.accept(ZOMBIE_GREED_SPAWN_EGG.get());
                output.accept(ZOMBIE_SLOTH_SPAWN_EGG.get());
                output.accept(ZOMBIE_PRIDE_SPAWN_EGG.get());
                output.accept(ZOMBIE_GLUTTONY_SPAWN_EGG.get());
                output.accept(ZOMBIE_LUST_SPAWN_EGG.get());
                output.accept(ZOMBIE_WRATH_SPAWN_EGG.get());
                output.accept(GREAT_RABBIT_SPAWN_EGG.get());
                output.accept(WHITE_WHALE_SPAWN_EGG.get());
                output.accept(BLACK_SERPENT_SPAWN_EGG.get());
            }).build());


    // The constructor for the mod class is the first code that is run when your mod is loaded.
    // FML will recognize some parameter types like IEventBus or ModContainer and pass them in automatically.
    public ReZeroTensura(IEventBus modEventBus, ModContainer modContainer) {
        // The imported ModSounds is this mod's own class; the one below is fully qualified because
        // it is a different class with the same simple name.
        ModSkills.init();
        ModSounds.init(modEventBus);
        net.pririrex.iseng.init.ModSounds.SOUND_EVENTS.register(modEventBus);
        // The spawn eggs and the client renderers look up ModEntities entries, so this
        // registration has to stay.
        ModEntities.register(modEventBus);
        // Register the commonSetup method for modloading
        modEventBus.addListener(this::commonSetup);

        // Register the Deferred Register to the mod event bus so blocks get registered
        BLOCKS.register(modEventBus);
        // Register the Deferred Register to the mod event bus so items get registered
        ITEMS.register(modEventBus);
        // Register the Deferred Register to the mod event bus so tabs get registered
        CREATIVE_MODE_TABS.register(modEventBus);

        // Register ourselves for server and other game events we are interested in.
        // Note that this is necessary if and only if we want *this* class (ReZeroTensura) to respond directly to events.
        // Do not add this line if there are no @SubscribeEvent-annotated functions in this class, like onServerStarting() below.
        NeoForge.EVENT_BUS.register(this);
        // Registering a Class subscribes only its static @SubscribeEvent methods; instance methods
        // in these handlers would be ignored.
        NeoForge.EVENT_BUS.register(ReturnByDeathHandler.class);
        NeoForge.EVENT_BUS.register(WorldTraceHandler.class);
        NeoForge.EVENT_BUS.register(SlothSkillHandler.class);
        NeoForge.EVENT_BUS.register(GreedSkillHandler.class);
        // Greed, Gluttony, Lust and Wrath also hook Architectury events, which the bus
        // registration above does not cover; dropping one of these calls leaves those hooks
        // unregistered.
        GreedSkillHandler.registerArchitecturyEvents();
        NeoForge.EVENT_BUS.register(GluttonySkillHandler.class);
        GluttonySkillHandler.registerArchitecturyEvents();
        NeoForge.EVENT_BUS.register(LustSkillHandler.class);
        LustSkillHandler.registerArchitecturyEvents();
        NeoForge.EVENT_BUS.register(DayCounterHandler.class);
        NeoForge.EVENT_BUS.register(TabooHandler.class);
        NeoForge.EVENT_BUS.register(InventorySyncHandler.class);
        NeoForge.EVENT_BUS.register(WrathSkillHandler.class);
        WrathSkillHandler.registerArchitecturyEvents();
        NeoForge.EVENT_BUS.register(PrideSkillHandler.class);
        NeoForge.EVENT_BUS.register(MelancholyAndVaingloryHandler.class);

        // Register the item to a creative tab
        modEventBus.addListener(this::addCreative);
        // RegisterPayloadHandlersEvent fires on the mod bus, so the listener must be added here
        // rather than on NeoForge.EVENT_BUS.
        modEventBus.addListener(this::registerPayloads);

        // Register our mod's ModConfigSpec so that FML can create and load the config file for us
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // Two COMMON configs on one container need distinct file names, so this one is given an
        // explicit name instead of the default.
        modContainer.registerConfig(ModConfig.Type.COMMON, IsengConfig.COMMON_SPEC, "rezero_tensura-iseng.toml");
    }

    /**
     * Registers every custom payload; a TYPE that is sent but not registered here cannot be
     * received.
     */
    public void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The string passed to registrar is the payload version, and client and server must
        // register with the same value.
        PayloadRegistrar registrar = event.registrar(MODID);

        // playToClient handlers run on the receiving client; playToServer handlers run on the
        // server with the sending player in the context.
        registrar.playToClient(GlitchPacket.TYPE, GlitchPacket.STREAM_CODEC,
                (payload, context) -> GlitchPacket.handle(payload, context));

        registrar.playToServer(SlothScrollPacket.TYPE, SlothScrollPacket.STREAM_CODEC, (packet, context) -> {
            SlothScrollPacket.handle(packet, context);
        });

        registrar.playToServer(SlothLeftClickPacket.TYPE, SlothLeftClickPacket.STREAM_CODEC, (packet, context) -> {
            SlothLeftClickPacket.handle(packet, context);
        });

        registrar.playToClient(GrayScalePacket.TYPE, GrayScalePacket.STREAM_CODEC, (payload, context) -> {
            GrayScalePacket.handle(payload, context);
        });

        registrar.playToClient(WindowPulsePacket.TYPE, WindowPulsePacket.STREAM_CODEC,
                (payload, context) -> WindowPulsePacket.handle(payload, context));


        registrar.playToClient(
                DayChangePacket.TYPE,
                DayChangePacket.STREAM_CODEC,
                (packet, context) -> DayChangePacket.handle(packet, context)
        );

        registrar.playToClient(CorLeonisSyncPacket.TYPE, CorLeonisSyncPacket.STREAM_CODEC, (packet, context) -> {
            CorLeonisSyncPacket.handle(packet, context);
        });

        registrar.playToClient(GravityKickSpinPacket.TYPE, GravityKickSpinPacket.STREAM_CODEC,
                (payload, context) -> GravityKickSpinPacket.handle(payload, context)
        );


        registrar.playToClient(GluttonyOpenScreenPacket.TYPE, GluttonyOpenScreenPacket.STREAM_CODEC,
                (payload, context) -> GluttonyOpenScreenPacket.handle(payload, context)
        );

        // The only Gluttony payload sent from client to server; the other two Gluttony payloads go
        // the other way.
        registrar.playToServer(GluttonyActionPacket.TYPE, GluttonyActionPacket.STREAM_CODEC,
                (payload, context) -> GluttonyActionPacket.handle(payload, context)
        );

        registrar.playToClient(GluttonyEclipseSyncPacket.TYPE, GluttonyEclipseSyncPacket.STREAM_CODEC,
                (payload, context) -> GluttonyEclipseSyncPacket.handle(payload, context));

    }



    private void commonSetup(FMLCommonSetupEvent event) {
        // Some common setup code
        LOGGER.info("HELLO FROM COMMON SETUP");

        // Config values are loaded by common setup, so reading them here is valid.
        if (Config.LOG_DIRT_BLOCK.getAsBoolean()) {
            LOGGER.info("DIRT BLOCK >> {}", BuiltInRegistries.BLOCK.getKey(Blocks.DIRT));
        }

        // The two values are joined with no separator, e.g. "The magic number is... " and 42 log
        // as "The magic number is... 42".
        LOGGER.info("{}{}", Config.MAGIC_NUMBER_INTRODUCTION.get(), Config.MAGIC_NUMBER.getAsInt());

        Config.ITEM_STRINGS.get().forEach((item) -> LOGGER.info("ITEM >> {}", item));
    }

    // Add the example block item and the spawn eggs to their creative tabs
    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Tab keys can be compared with == because ResourceKey instances are interned.
        if (event.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS) {
            event.accept(EXAMPLE_BLOCK_ITEM);
        } else if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            // Adding the eggs here puts them in the vanilla spawn egg tab as well as the custom
            // tab.
            event.accept(ZOMBIE_GREED_SPAWN_EGG);
            event.accept(ZOMBIE_SLOTH_SPAWN_EGG);
            event.accept(ZOMBIE_PRIDE_SPAWN_EGG);
            event.accept(ZOMBIE_GLUTTONY_SPAWN_EGG);
            event.accept(ZOMBIE_LUST_SPAWN_EGG);
            event.accept(ZOMBIE_WRATH_SPAWN_EGG);
            event.accept(GREAT_RABBIT_SPAWN_EGG);
            event.accept(WHITE_WHALE_SPAWN_EGG);
            event.accept(BLACK_SERPENT_SPAWN_EGG);
        }
    }

    // You can use SubscribeEvent and let the Event Bus discover methods to call
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Do something when the server starts
        LOGGER.info("HELLO from server starting");
    }
}
