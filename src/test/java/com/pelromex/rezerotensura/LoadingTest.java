/*
 * Checks that the mod, started once through TestGame, registers and wires up what it declares:
 * skills, entity types with their sizes and attributes, items, creative tabs, sounds, network
 * payloads, both config files, setup log lines, client renderers, the day overlay and spawn-egg
 * use. All tests share TestGame.GAME and TestGame.PLAYER, so a test that changes shared state puts
 * it back before it ends. The config test reloads from a temporary folder and then from the real
 * one, and the spawn-egg test discards its boss and empties the hand. Registry counts are filtered
 * to ReZeroTensura.MODID, so entries from other namespaces never change them.
 */
package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.pelromex.rezerotensura.client.renderer.SinArchbishopBossRenderer;
import com.pelromex.rezerotensura.entity.SinArchbishopBossEntity;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.pririrex.iseng.client.GlitchOverlay;
import net.pririrex.iseng.client.renderer.ShadowCloneRenderer;
import net.pririrex.iseng.config.IsengConfig;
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

import org.junit.jupiter.api.Test;

class LoadingTest {
    /**
     * Builds a key in the mod's namespace, so id("zombie_greed") names the entry
     * MODID:zombie_greed that the registries are queried with.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(ReZeroTensura.MODID, path);
    }

    @Test
    void registersSkillsEntitiesItemsAndSounds() {
        // Reading TestGame.GAME initializes the TestGame class before any registry is read, and
        // the null check fails at once if no game was set up.
        assertNotNull(TestGame.GAME);
        // Only skill keys whose namespace is the mod's own are counted, so skills added by the
        // libraries it builds on don't move the total of 22.
        assertEquals(22, BuiltInRegistries.get(SkillRegistry.KEY).keySet().stream()
                .filter(k -> k.getNamespace().equals(ReZeroTensura.MODID)).count());

        // Expected width and height per entity path; the float literals are compared exactly
        // against the registered dimensions.
        Map<String, float[]> sizes = Map.of("shadow_clone", new float[] {0.6F, 1.8F}, "zombie_greed", new float[] {0.6F, 1.95F},
                "zombie_gluttony", new float[] {0.5F, 1.35F}, "great_rabbit", new float[] {0.6F, 0.6F});
        sizes.forEach((name, size) -> {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id(name));
            // The entity path is passed as the failure message, so a wrong size names the entity
            // it belongs to.
            assertEquals(size[0], type.getDimensions().width(), name);
            assertEquals(size[1], type.getDimensions().height(), name);
        });
        // Ten types in the mod's namespace: the shadow clone, the six archbishop zombies and the
        // three beasts checked in clientStartRegistersConfigScreenRenderersAndDayOverlay.
        assertEquals(10, BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(k -> k.getNamespace().equals(ReZeroTensura.MODID)).count());

        // All six archbishops must share one attribute set and one spawn placement, so each is
        // checked against the same numbers.
        for (EntityType<?> boss : List.of(ModEntities.ZOMBIE_GREED.get(), ModEntities.ZOMBIE_SLOTH.get(), ModEntities.ZOMBIE_PRIDE.get(),
                ModEntities.ZOMBIE_GLUTTONY.get(), ModEntities.ZOMBIE_LUST.get(), ModEntities.ZOMBIE_WRATH.get())) {
            @SuppressWarnings("unchecked")
            AttributeSupplier attributes = DefaultAttributes.getSupplier((EntityType) boss);
            // A freshly created instance carries no modifiers, so its base value and its value are
            // the same here.
            assertEquals(5000.0, attributes.createInstance(Attributes.MAX_HEALTH).getBaseValue());
            assertEquals(10.0, attributes.createInstance(Attributes.ATTACK_DAMAGE).getValue());
            assertEquals(8.0, attributes.createInstance(Attributes.ARMOR).getValue());
            assertEquals(SpawnPlacementTypes.ON_GROUND, SpawnPlacements.getPlacementType(boss));
        }
        // The shadow clone is not a boss and keeps 20 health, unlike the 5000 checked above.
        assertEquals(20.0, DefaultAttributes.getSupplier(ModEntities.SHADOW_CLONE.get()).createInstance(Attributes.MAX_HEALTH).getValue());

        assertEquals(ReZeroTensura.EXAMPLE_BLOCK.get(), BuiltInRegistries.BLOCK.get(id("example_block")));
        // The example item is a food item giving 1 nutrition.
        assertEquals(1, ReZeroTensura.EXAMPLE_ITEM.get().getFoodProperties().nutrition());
        // Nine spawn eggs, the same nine that fillsTheCreativeTabs expects in the mod's tab.
        assertEquals(9, BuiltInRegistries.ITEM.keySet().stream().filter(k -> k.getNamespace().equals(ReZeroTensura.MODID) && k.getPath().endsWith("_spawn_egg")).count());
        // The heartbeat sound lives in the iseng namespace, not the mod's, yet must still be
        // registered; looking it up and comparing its location to the key proves the lookup found
        // that very event.
        ResourceLocation heartbeat = ResourceLocation.fromNamespaceAndPath("iseng", "heartbeat_in_ears");
        assertEquals(heartbeat, BuiltInRegistries.SOUND_EVENT.get(heartbeat).getLocation());
        assertNotNull(BuiltInRegistries.SOUND_EVENT.get(id("boss_greed")));
    }

    @Test
    void fillsTheCreativeTabs() {
        assertNotNull(TestGame.GAME);
        List<Item> eggs = List.of(ReZeroTensura.ZOMBIE_GREED_SPAWN_EGG.get(), ReZeroTensura.ZOMBIE_SLOTH_SPAWN_EGG.get(),
                ReZeroTensura.ZOMBIE_PRIDE_SPAWN_EGG.get(), ReZeroTensura.ZOMBIE_GLUTTONY_SPAWN_EGG.get(), ReZeroTensura.ZOMBIE_LUST_SPAWN_EGG.get(),
                ReZeroTensura.ZOMBIE_WRATH_SPAWN_EGG.get(), ReZeroTensura.GREAT_RABBIT_SPAWN_EGG.get(), ReZeroTensura.WHITE_WHALE_SPAWN_EGG.get(),
                ReZeroTensura.BLACK_SERPENT_SPAWN_EGG.get());
        // List equality checks both order and that the tab holds nothing but the nine eggs.
        assertEquals(eggs, items(ReZeroTensura.EXAMPLE_TAB.get()));
        // The example block's item must also appear in the vanilla building-blocks tab.
        assertTrue(items(BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.BUILDING_BLOCKS.location())).contains(ReZeroTensura.EXAMPLE_BLOCK_ITEM.get()));
        // containsAll ignores order and any other eggs the vanilla spawn-egg tab already shows.
        assertTrue(items(BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.SPAWN_EGGS.location())).containsAll(eggs));
    }

    /**
     * Reduces a tab to the items of its display stacks, dropping counts so lists of items can be
     * compared.
     */
    private static List<Item> items(CreativeModeTab tab) {
        return tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
    }

    @Test
    void registersEveryPayloadInItsDirectionAndDeliversIt() {
        assertNotNull(TestGame.GAME);
        // The eight payloads the server sends to the client must each be registered in the
        // clientbound direction.
        for (CustomPacketPayload.Type<?> toClient : List.of(GlitchPacket.TYPE, GrayScalePacket.TYPE, WindowPulsePacket.TYPE, DayChangePacket.TYPE,
                CorLeonisSyncPacket.TYPE, GravityKickSpinPacket.TYPE, GluttonyOpenScreenPacket.TYPE, GluttonyEclipseSyncPacket.TYPE)) {
            // The payload id is the failure message, so a missing registration names its payload.
            assertNotNull(NetworkRegistry.getRegistration(PacketFlow.CLIENTBOUND, toClient.id()), toClient.id().toString());
        }
        // The three payloads the client sends must be registered in the serverbound direction only
        // checked here.
        for (CustomPacketPayload.Type<?> toServer : List.of(SlothScrollPacket.TYPE, SlothLeftClickPacket.TYPE, GluttonyActionPacket.TYPE)) {
            assertNotNull(NetworkRegistry.getRegistration(PacketFlow.SERVERBOUND, toServer.id()), toServer.id().toString());
        }
        // A glitch of intensity 0.75 is sent to the test player so that its client handler's
        // effect can be read after the tick.
        PacketDistributor.sendToPlayer(TestGame.PLAYER, new GlitchPacket(0.75f));
        // Cor Leonis writes and reads its list by hand, field by field.
        List<CorLeonisSyncPacket.SubordinatePos> subordinates = List.of(new CorLeonisSyncPacket.SubordinatePos(7, 1.5, 64.0, -3.25, 0.6f, 1.95f),
                new CorLeonisSyncPacket.SubordinatePos(9, -8.0, 70.5, 12.0, 0.5f, 1.35f));
        // The true flag is expected to switch the client's vision on, and the two positions to
        // arrive unchanged.
        PacketDistributor.sendToPlayer(TestGame.PLAYER, new CorLeonisSyncPacket(true, subordinates));
        // The asserts below only hold after the tick, which is when the test expects the sent
        // payloads to have been delivered and handled on the client side.
        TestGame.GAME.tick(1);
        assertEquals(0.75f, GlitchOverlay.currentIntensity);
        assertTrue(CorLeonisSyncPacket.clientVisionActive);
        // The decoded list must equal the sent one element by element, so every field of both
        // positions has to survive encoding and decoding.
        assertEquals(subordinates, CorLeonisSyncPacket.clientSubordinates);
    }

    @Test
    void loadsBothConfigsFromTheConfigFolderOrTheirDefaults() throws IOException {
        // Both config files are expected under the game directory's config folder, created there
        // at load.
        Path config = TestGame.GAME.gameDir.resolve("config");
        assertTrue(Files.exists(config.resolve("rezero_tensura-common.toml")));
        assertTrue(Files.exists(config.resolve("rezero_tensura-iseng.toml")));
        // These are the default values, which hold while the files in the config folder are
        // unchanged.
        assertTrue(Config.LOG_DIRT_BLOCK.getAsBoolean());
        assertEquals(42, Config.MAGIC_NUMBER.getAsInt());
        assertTrue(IsengConfig.COMMON.enableSharedInventory.get());

        // A temporary folder holds override files with different values, so a reload from it
        // proves each setting is read from disk.
        Path other = Files.createTempDirectory("rezero_config");
        Files.writeString(other.resolve("rezero_tensura-common.toml"),
                "logDirtBlock = false\nmagicNumber = 7\nmagicNumberIntroduction = \"Seven: \"\nitems = [\"minecraft:stone\"]\n");
        // The iseng setting sits in a [gameplay] section of its own file.
        Files.writeString(other.resolve("rezero_tensura-iseng.toml"), "[gameplay]\nenableSharedInventory = false\n");
        try {
            // Every config of the first mod container is reloaded from the temporary folder; the
            // asserts then show each value changed.
            for (ModConfig c : TestGame.GAME.containers.get(0).getConfigs()) c.load(other);
            assertEquals(false, Config.LOG_DIRT_BLOCK.getAsBoolean());
            assertEquals(7, Config.MAGIC_NUMBER.getAsInt());
            assertEquals("Seven: ", Config.MAGIC_NUMBER_INTRODUCTION.get());
            assertEquals(List.of("minecraft:stone"), Config.ITEM_STRINGS.get());
            assertEquals(false, IsengConfig.COMMON.enableSharedInventory.get());
        } finally {
            // Reloading from the real folder in finally restores the defaults for later tests even
            // if an assert above failed.
            for (ModConfig c : TestGame.GAME.containers.get(0).getConfigs()) c.load(config);
        }
    }

    @Test
    void logsTheSetupGreetings() {
        // Lines from common setup, server start and client setup; the magic number 42 and the iron
        // ingot come from the default config.
        for (String line : List.of("HELLO FROM COMMON SETUP", "DIRT BLOCK >> minecraft:dirt", "The magic number is... 42",
                "ITEM >> minecraft:iron_ingot", "HELLO from server starting", "HELLO FROM CLIENT SETUP", "MINECRAFT NAME >> Dev")) {
            // Each expected line is its own failure message, so the first missing one is named.
            assertTrue(TestGame.LOAD_LOG.contains(line), line);
        }
    }

    @Test
    void clientStartRegistersConfigScreenRenderersAndDayOverlay() {
        Minecraft mc = Minecraft.getInstance();
        // The config screen is found as a custom extension on the first mod container.
        assertTrue(TestGame.GAME.containers.get(0).getCustomExtension(IConfigScreenFactory.class).isPresent());
        Level level = TestGame.PLAYER.level();
        // The shadow clone has its own renderer, while the three beasts below reuse the vanilla
        // zombie renderer.
        assertInstanceOf(ShadowCloneRenderer.class, mc.getEntityRenderDispatcher().getRenderer(ModEntities.SHADOW_CLONE.get().create(level)));
        for (EntityType<?> beast : List.of(ModEntities.GREAT_RABBIT.get(), ModEntities.WHITE_WHALE.get(), ModEntities.BLACK_SERPENT.get())) {
            assertInstanceOf(ZombieRenderer.class, mc.getEntityRenderDispatcher().getRenderer(beast.create(level)));
        }
        // Lust alone has the slim arms, so its model is narrower than the other archbishops'.
        float wide = modelWidth(ModEntities.ZOMBIE_GREED.get().create(level));
        // Greed and Wrath must render to exactly the same width.
        assertEquals(wide, modelWidth(ModEntities.ZOMBIE_WRATH.get().create(level)));
        assertTrue(modelWidth(ModEntities.ZOMBIE_LUST.get().create(level)) < wide);

        // Day 3 is announced to the test player; 15 ticks then run before the HUD is drawn.
        PacketDistributor.sendToPlayer(TestGame.PLAYER, new DayChangePacket(3));
        TestGame.GAME.tick(15);
        GuiGraphics graphics = new GuiGraphics(mc, new MultiBufferSource.BufferSource());
        mc.gui.render(graphics, new DeltaTracker.DefaultValue(1.0F));
        // Text drawn by the GUI is recorded, and one piece must be exactly "DAY ".
        assertTrue(graphics.drawn().stream().anyMatch(d -> d instanceof GuiGraphics.Text t && t.text().equals("DAY ")));
    }

    /**
     * Renders a boss at the origin into fresh buffers and returns the spread of all vertex x
     * coordinates, such as 1.0 for vertices between -0.5 and 0.5.
     */
    private static float modelWidth(Entity boss) {
        // Fails first if the boss is not drawn by the archbishop renderer, since only that
        // renderer's widths are compared.
        assertInstanceOf(SinArchbishopBossRenderer.class, Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(boss));
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // Same position, rotation and partial tick for every boss, so their widths differ only by
        // their models.
        Minecraft.getInstance().getEntityRenderDispatcher().render(boss, 0, 0, 0, 0, 0, new PoseStack(), buffers, 0xF000F0);
        List<BufferBuilder.Vertex> vertices = buffers.buffers().values().stream().flatMap(b -> b.vertices().stream()).toList();
        // orElseThrow fails the test if nothing at all was drawn.
        return (float) (vertices.stream().mapToDouble(v -> v.x).max().orElseThrow() - vertices.stream().mapToDouble(v -> v.x).min().orElseThrow());
    }

    @Test
    void spawnEggUsedOnABlockSpawnsItsEntityThere() {
        ServerPlayer player = TestGame.PLAYER;
        ServerLevel level = player.serverLevel();
        BlockPos pos = new BlockPos(40, 64, 40);
        // Flag 3 both notifies neighbours and sends the change to clients; the stone gives the egg
        // a solid top face to be used on.
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        // Two eggs, so that using one can be seen as the count dropping to 1.
        ItemStack egg = new ItemStack(ReZeroTensura.ZOMBIE_PRIDE_SPAWN_EGG.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, egg);
        // The click hits the centre of the stone's top face, as a player using the egg on that
        // block would.
        player.gameMode.useItemOn(player, level, egg, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));

        // The entity is searched in the one-block box above the stone, where using an egg on the
        // top face should put it.
        List<SinArchbishopBossEntity> spawned = level.getEntitiesOfClass(SinArchbishopBossEntity.class, new AABB(pos.above()));
        assertEquals(1, spawned.size());
        assertEquals(ModEntities.ZOMBIE_PRIDE.get(), spawned.get(0).getType());
        // The boss stands centred on the block above: 40 + 0.5 on x and z, and 64 + 1 = 65 on y.
        assertEquals(new Vec3(40.5, 65, 40.5), spawned.get(0).position());
        // One of the two eggs is used up by the spawn.
        assertEquals(1, egg.getCount());
        // The boss and the egg go; on the next tick the boss's bar leaves Dev's screen.
        spawned.get(0).discard();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The tick lets the removal take effect before later tests run.
        TestGame.GAME.tick(1);
    }
}
