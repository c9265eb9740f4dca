/*
 * Drives Return by Death on a running server and checks what it leaves behind. Each test logs in
 * helper players on a stone floor, sets their state, advances game ticks and asserts on the
 * checkpoint files under rbd_data, persistent-data keys, blocks, entities, effects, sounds and
 * packets sent to Dev. setUp snapshots Dev's saved tag, the shared item list, day time, weather
 * and the entity captures. tearDown logs the helpers out, discards nearby non-player entities,
 * clears the floor and restores those snapshots. checkpoint, rewind and envyHolder hold the timing
 * the tests depend on: a forced deadline plus 20 ticks, and a kill plus 3 ticks.
 */
package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.registry.ModSounds;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.pririrex.iseng.entity.ShadowCloneEntity;
import net.pririrex.iseng.init.ModEntities;
import net.pririrex.iseng.network.GrayScalePacket;
import net.pririrex.iseng.network.WindowPulsePacket;
import net.pririrex.iseng.world.EntitySnapshotData;
import net.pririrex.iseng.world.SharedData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Return by Death through the launcher: checkpoints, Envy and Witch of Envy, the rewind, the block and entity journals,
 * Envy's progress, the first-death scene and the evolution. The rewind acts on every online player and on the world, so
 * each test parks Dev on this area's floor and puts Dev, the shared inventory, time and weather back afterwards.
 */
class ReturnByDeathTest {
    /**
     * Centre of the test area. setUp lays stone at Y - 1 over the 21 by 21 square X ± 10, Z ± 10,
     * and tearDown clears Y - 1 through Y + 3 over that same square.
     */
    private static final int X = 7000, Y = 64, Z = 7000;
    /**
     * Persistent-data key holding the game time of a player's next checkpoint. Tests set it to the
     * current time to force a checkpoint, or remove it to show that something schedules it again.
     */
    private static final String NEXT_SAVE = "iseng_rbd_next_save";
    private static final ServerPlayer DEV = TestGame.PLAYER;
    private static final ServerLevel LEVEL = DEV.serverLevel();

    /**
     * Every player logged in through login, kept so tearDown can remove each one and delete its
     * file; a test that respawns a player swaps the new object into this list.
     */
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Dev's full save from setUp, loaded back in tearDown so a rewind or scene that moved or
     * changed Dev is undone.
     */
    private CompoundTag devTag;
    /**
     * Copies of the shared stacks, filled in setUp and set back slot by slot in tearDown.
     */
    private final NonNullList<ItemStack> shared = NonNullList.withSize(41, ItemStack.EMPTY);
    /**
     * Entity captures per dimension as they stood at setUp; tearDown clears the live map and puts
     * these back, dropping any capture a test's checkpoint added.
     */
    private final Map<ResourceKey<Level>, List<CompoundTag>> captured = new HashMap<>();
    private long dayTime;
    private boolean raining;
    private int clearTime;
    /**
     * Whether Dev already had a checkpoint file before the test; tearDown deletes Dev's file only
     * when this is false, so a file from before the test survives.
     */
    private boolean devFile;
    /**
     * Obtained when each test instance is built and run as tearDown's last step.
     */
    private final Runnable marks = TestGame.authorityMarks();

    @BeforeEach
    void setUp() {
        // Flag 3 on setBlock both notifies neighbours and sends the change to clients.
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) LEVEL.setBlock(new BlockPos(X + dx, Y - 1, Z + dz), Blocks.STONE.defaultBlockState(), 3);
        }
        // The rewind loads Dev's Tensura storage too: it is made first, so the tag that puts Dev back holds it.
        TensuraStorages.getExistenceFrom(DEV);
        // Taken after the storage above exists, so loading this tag in tearDown also restores
        // Dev's Tensura data.
        devTag = DEV.saveWithoutId(new CompoundTag());
        SharedData data = SharedData.get(LEVEL);
        // Each stack is copied, so changes a test makes to the live stacks do not reach the
        // backup.
        for (int i = 0; i < shared.size(); i++) shared.set(i, data.items.get(i).copy());
        dayTime = LEVEL.getDayTime();
        raining = LEVEL.isRaining();
        // The clear-weather time is read through ServerLevelData because tearDown's
        // setWeatherParameters call needs it.
        clearTime = ((ServerLevelData) LEVEL.getLevelData()).getClearWeatherTime();
        captured.putAll(EntitySnapshotData.get(LEVEL).snapshots);
        devFile = fileOf(DEV).toFile().exists();
        // Dev stands 8.5 blocks off centre on both axes. This keeps Dev clear of the spots where
        // login puts players (X + dx + 0.5 with dx of 0, 2, 3 or 6) and of the blocks and entities
        // tests place.
        DEV.teleportTo(X - 8.5, Y, Z - 8.5);
    }

    @AfterEach
    void tearDown() {
        // Logging the helpers out first means the entity sweep below only has non-players left to
        // remove.
        players.forEach(p -> TestGame.GAME.server.getPlayerList().remove(p));
        for (ServerLevel level : TestGame.GAME.server.getAllLevels()) {
            // The sweep runs in every level, because tests also teleport players to the Nether and
            // explode blocks there. It covers a 128 by 128 column from y -64 to 320 around the
            // area and uses discard, so nothing dies or drops loot.
            level.getEntitiesOfClass(Entity.class, new AABB(X - 64, -64, Z - 64, X + 64, 320, Z + 64), e -> !(e instanceof Player)).forEach(Entity::discard);
        }
        // A tick lets Dev stop seeing what was discarded (a boss's bar goes from Dev's screen).
        TestGame.GAME.tick(1);
        // Clears Y - 1 too, so the floor itself goes along with anything placed or restored on it;
        // setUp lays a fresh floor for the next test.
        for (int dx = -10; dx <= 10; dx++) {
            for (int dy = -1; dy <= 3; dy++) {
                for (int dz = -10; dz <= 10; dz++) LEVEL.setBlock(new BlockPos(X + dx, Y + dy, Z + dz), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        DEV.load(devTag);
        SharedData data = SharedData.get(LEVEL);
        for (int i = 0; i < shared.size(); i++) data.items.set(i, shared.get(i));
        LEVEL.setDayTime(dayTime);
        // Rain gets a 6000-tick duration only if it was raining at setUp; thunder is always turned
        // off.
        LEVEL.setWeatherParameters(clearTime, raining ? 6000 : 0, raining, false);
        // Set back to true unconditionally, because the first-death scene turns the daylight cycle
        // off while it runs.
        LEVEL.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(true, LEVEL.getServer());
        EntitySnapshotData.get(LEVEL).snapshots.clear();
        EntitySnapshotData.get(LEVEL).snapshots.putAll(captured);
        // Checkpoints write a file for every online player, including the helpers, so each
        // helper's file is deleted.
        players.forEach(p -> fileOf(p).toFile().delete());
        if (!devFile) fileOf(DEV).toFile().delete();
        marks.run();
    }

    private static Path fileOf(ServerPlayer p) {
        // One file per player UUID, in rbd_data under the world's root folder.
        return TestGame.GAME.server.getWorldPath(LevelResource.ROOT).resolve("rbd_data/" + p.getUUID() + ".dat");
    }

    private static CompoundTag read(ServerPlayer p) throws IOException {
        // The file is compressed NBT and is read with no size limit.
        return NbtIo.readCompressed(fileOf(p), NbtAccounter.unlimitedHeap());
    }

    private ServerPlayer login(String name, int dx) {
        ServerPlayer p = TestGame.login(name);
        // The player is recorded before it is moved, so tearDown removes it even if a later step
        // of the test fails.
        players.add(p);
        p.teleportTo(X + dx + 0.5, Y, Z + 0.5);
        return p;
    }

    // Two players on the floor, ticked past the ten seconds a fresh join counts as just hit.
    private ServerPlayer[] twoPlayers() {
        ServerPlayer[] ps = {login("Rbd1", 0), login("Rbd2", 3)};
        // 200 ticks is 20 ticks per second times the ten seconds mentioned above.
        TestGame.GAME.tick(200);
        return ps;
    }

    // The first player's deadline comes; the next once-a-second check runs the checkpoint.
    private static void checkpoint(ServerPlayer p) {
        // Setting only one player's deadline is enough, because the first test shows a single
        // checkpoint writing files for every player, Dev included.
        p.getPersistentData().putLong(NEXT_SAVE, LEVEL.getGameTime());
        TestGame.GAME.tick(20);
    }

    private static <T extends Entity> T spawn(T e, double x, double z) {
        // Y is always used, so every spawned entity stands on the floor.
        e.setPos(x, Y, z);
        LEVEL.addFreshEntity(e);
        return e;
    }

    private static ManasSkillInstance learn(ServerPlayer p, ManasSkill skill) {
        SkillAPI.getSkillsFrom(p).learnSkill(skill);
        // Returns the stored instance, so tests can press it, scroll its mode or set its mastery.
        return SkillUtils.getSkillOrNull(p, skill);
    }

    @Test
    void checkpointSavesEveryPlayerWhenAllAreSafeAndWaitsWhileOneBurns() throws IOException {
        ServerPlayer[] ps = twoPlayers();
        // Login scheduled the first checkpoint 20 * 60 * 5 = 6000 ticks ahead, and twoPlayers has
        // already run 200 ticks of that, hence the minus 200.
        for (ServerPlayer p : ps) assertTrue(p.getPersistentData().getLong(NEXT_SAVE) >= LEVEL.getGameTime() + 20 * 60 * 5 - 200);
        Entity pig = spawn(EntityType.PIG.create(LEVEL), X + 5, Z + 5);

        // 100 fire ticks leave the second player burning, so the forced checkpoint must wait
        // rather than write anything.
        ps[1].setRemainingFireTicks(100);
        checkpoint(ps[0]);
        assertFalse(fileOf(ps[0]).toFile().exists());
        long retry = ps[0].getPersistentData().getLong(NEXT_SAVE);
        // The retry lands within 200 ticks, so the wait below reaches it after the fire has burned
        // out at 100 ticks.
        assertTrue(retry > LEVEL.getGameTime() && retry <= LEVEL.getGameTime() + 200);

        TestGame.GAME.tick(200);
        for (ServerPlayer p : List.of(ps[0], ps[1], DEV)) {
            CompoundTag file = read(p);
            assertEquals(p.getX(), file.getDouble("x"));
            assertEquals("minecraft:overworld", file.getString("dimension"));
            // The once-a-second check can run up to 20 ticks before this assert, so the new
            // 6000-tick deadline is allowed to be 20 ticks short.
            assertTrue(p.getPersistentData().getLong(NEXT_SAVE) >= LEVEL.getGameTime() + 20 * 60 * 5 - 20);
        }
        // The checkpoint also captured the pig, found by UUID in the overworld's list.
        assertTrue(EntitySnapshotData.get(LEVEL).snapshots.get(LEVEL.dimension()).stream().anyMatch(t -> t.getUUID("UUID").equals(pig.getUUID())));
    }

    @Test
    void learningEnvySavesAndSchedulesAndWitchOfEnvyModeOnePressSetsACheckpoint() throws IOException {
        ServerPlayer p = login("Rbd1", 0);
        learn(p, ModSkills.ENVY.get());
        // Learning Envy writes a checkpoint at once, with no deadline needing to pass.
        assertEquals(p.getX(), read(p).getDouble("x"));
        assertTrue(p.getPersistentData().contains(NEXT_SAVE));

        ServerPlayer w = login("Rbd2", 2);
        ManasSkillInstance witch = learn(w, ModSkills.WITCH_OF_ENVY.get());
        assertEquals(X + 2.5, read(w).getDouble("x"));
        // Moving the player makes it visible which press wrote a new file: X + 2.5 means no write,
        // X - 4.5 means a write.
        w.teleportTo(X - 4.5, Y, Z + 0.5);
        SkillStorage skills = (SkillStorage) SkillAPI.getSkillsFrom(w);
        skills.pressSkill(witch, 0, witch.getMode());
        assertEquals(X + 2.5, read(w).getDouble("x"));
        skills.scrollMode(witch, false);
        // The key is removed so its reappearance proves that this press scheduled the next
        // checkpoint.
        w.getPersistentData().remove(NEXT_SAVE);
        skills.pressSkill(witch, 0, witch.getMode());
        assertEquals(X - 4.5, read(w).getDouble("x"));
        assertTrue(w.getPersistentData().contains(NEXT_SAVE));
        // The player's mastery is 10.0 after the two presses.
        assertEquals(10.0, witch.getMastery());
    }

    @Test
    void anEnvyDeathIsCancelledAndTwoTicksLaterTheServerRewindsToTheFiles() throws IOException {
        ServerPlayer[] ps = twoPlayers();
        ServerPlayer p = envyHolder(ps[0]);
        p.getInventory().setItem(0, new ItemStack(Items.TOTEM_OF_UNDYING));
        p.experienceLevel = 3;
        TensuraStorages.getExistenceFrom(p).setSoulPoints(40);
        // One tick passes before the checkpoint, so the 40 soul points set above are in place when
        // the file is written.
        TestGame.GAME.tick(1);
        checkpoint(p);
        // The day time at the checkpoint; after the rewind it must be back within 5 ticks of this.
        long savedTime = LEVEL.getDayTime();

        p.teleportTo(LEVEL.getServer().getLevel(Level.NETHER), X + 0.5, 80, Z + 0.5, 0, 0);
        ps[1].teleportTo(X - 3.5, Y, Z - 3.5);
        p.getInventory().setItem(0, ItemStack.EMPTY);
        p.getEnderChestInventory().setItem(0, new ItemStack(Items.TOTEM_OF_UNDYING));
        p.experienceLevel = 9;
        p.getFoodData().setFoodLevel(4);
        learn(p, ModSkills.SLOTH.get());
        TensuraStorages.getExistenceFrom(p).setSoulPoints(90);
        LEVEL.setWeatherParameters(0, 6000, true, false);
        // Everything from the teleport to the rain happens after the checkpoint, so each change
        // must be undone by the rewind; the 30 ticks let the changes settle.
        TestGame.GAME.tick(30);

        p.setRemainingFireTicks(200);
        p.kill();
        // The kill is cancelled on the spot: health is full straight away, before any tick runs.
        assertEquals(p.getMaxHealth(), p.getHealth());
        // Three ticks reach past the two-tick delay before the rewind.
        TestGame.GAME.tick(3);

        assertEquals(LEVEL, p.level());
        assertEquals(X + 0.5, p.getX());
        // The other player is also rolled back, to X + 3.5 where its own file put it.
        assertEquals(X + 3.5, ps[1].getX());
        assertTrue(p.getInventory().getItem(0).is(Items.TOTEM_OF_UNDYING));
        assertTrue(p.getEnderChestInventory().getItem(0).isEmpty());
        assertEquals(3, p.experienceLevel);
        assertEquals(20, p.getFoodData().getFoodLevel());
        assertFalse(p.isOnFire());
        assertEquals(4, p.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
        assertTrue(p.hasEffect(MobEffects.FIRE_RESISTANCE));
        assertNull(SkillUtils.getSkillOrNull(p, ModSkills.SLOTH.get()));
        // The soul points come back to 40, the value at the checkpoint, not the 90 set afterwards.
        assertEquals(40, TensuraStorages.getExistenceFrom(p).getSoulPoints());
        // One rewind leaves Envy at 1.0 mastery and the death counter at 1.
        assertEquals(1.0, SkillUtils.getSkillOrNull(p, ModSkills.ENVY.get()).getMastery());
        assertEquals(1, p.getPersistentData().getInt("rezero_envy_rbd_deaths"));
        assertTrue(LEVEL.getDayTime() < savedTime + 5);
        assertFalse(LEVEL.isRaining());
        assertTrue(LEVEL.getPlayedSounds().stream().anyMatch(s -> s.sound() == ModSounds.RETURN_BY_DEATH.get()));
        assertTrue(SharedData.get(LEVEL).items.get(0).is(Items.TOTEM_OF_UNDYING));
    }

    // An Envy holder who has died before: a death is cancelled and rewinds two ticks later.
    private static ServerPlayer envyHolder(ServerPlayer p) {
        learn(p, ModSkills.ENVY.get());
        // With this flag set, a death skips the first-death scene and goes straight to the delayed
        // rewind.
        p.getPersistentData().putBoolean("iseng_has_died_once", true);
        return p;
    }

    private static void rewind(ServerPlayer p) {
        p.kill();
        // Three ticks, one past the two-tick delay, so the rewind has finished when this returns.
        TestGame.GAME.tick(3);
    }

    private static void useOn(ServerPlayer p, ItemStack stack, BlockPos pos) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The click hits the top face at the block's centre, as a player's use would; an empty
        // stack opens the chest rather than placing anything.
        p.gameMode.useItemOn(p, LEVEL, stack, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void theRewindPutsBackBrokenPlacedTilledBlastedAndOpenedBlocks() {
        ServerPlayer p = envyHolder(twoPlayers()[0]);
        // broken, placed and tilled run in a row going east; blasted uses the same coordinates in
        // both the overworld and the Nether.
        BlockPos broken = new BlockPos(X + 5, Y, Z - 3), placed = broken.relative(Direction.EAST), tilled = placed.relative(Direction.EAST), blasted = new BlockPos(X - 6, Y, Z + 8);
        BlockPos chest = new BlockPos(X + 5, Y, Z + 3), wet = new BlockPos(X - 3, Y, Z - 6);
        ServerLevel nether = LEVEL.getServer().getLevel(Level.NETHER);
        LEVEL.setBlock(broken, Blocks.STONE.defaultBlockState(), 3);
        LEVEL.setBlock(wet, Blocks.WATER.defaultBlockState(), 3);
        nether.setBlock(blasted, Blocks.DIRT.defaultBlockState(), 3);
        LEVEL.setBlock(tilled, Blocks.DIRT.defaultBlockState(), 3);
        LEVEL.setBlock(blasted, Blocks.DIRT.defaultBlockState(), 3);
        LEVEL.setBlock(chest, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT), 3);
        LEVEL.setBlock(chest.relative(Direction.EAST), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT), 3);
        // A marker of 1 in both halves of the double chest, which the test sets to 0 after opening
        // and expects back at 1 after the rewind.
        for (BlockPos half : List.of(chest, chest.relative(Direction.EAST))) LEVEL.getBlockEntity(half).getPersistentData().putInt("loot", 1);
        checkpoint(p);

        p.gameMode.destroyBlock(broken);
        // Clicking the floor below placed puts the block into placed itself.
        useOn(p, new ItemStack(ReZeroTensura.EXAMPLE_BLOCK_ITEM.get()), placed.below());
        useOn(p, new ItemStack(Items.WOODEN_HOE), tilled);
        // The explosion is centred on blasted's block centre (X - 5.5, Y + 0.5, Z + 8.5) with
        // power 3, which breaks both the dirt and the floor beneath it.
        LEVEL.explode(null, X - 5.5, Y + 0.5, Z + 8.5, 3.0F, Level.ExplosionInteraction.TNT);
        nether.explode(null, X - 5.5, Y + 0.5, Z + 8.5, 3.0F, Level.ExplosionInteraction.TNT);
        useOn(p, new ItemStack(ReZeroTensura.EXAMPLE_BLOCK_ITEM.get()), wet);
        useOn(p, ItemStack.EMPTY, chest);
        for (BlockPos half : List.of(chest, chest.relative(Direction.EAST))) LEVEL.getBlockEntity(half).getPersistentData().putInt("loot", 0);

        rewind(p);
        assertTrue(LEVEL.getBlockState(broken).is(Blocks.STONE) && LEVEL.getBlockState(placed).isAir() && LEVEL.getBlockState(tilled).is(Blocks.DIRT));
        assertTrue(LEVEL.getBlockState(blasted).is(Blocks.DIRT) && LEVEL.getBlockState(blasted.below()).is(Blocks.STONE));
        // The same spot blasted in the Nether comes back too, and water built into is water again.
        assertTrue(nether.getBlockState(blasted).is(Blocks.DIRT) && LEVEL.getBlockState(wet).is(Blocks.WATER));
        // tearDown only clears blocks in the overworld, so the Nether block is removed here.
        nether.setBlock(blasted, Blocks.AIR.defaultBlockState(), 3);
        for (BlockPos half : List.of(chest, chest.relative(Direction.EAST))) assertEquals(1, LEVEL.getBlockEntity(half).getPersistentData().getInt("loot"));
    }

    @Test
    void theRewindBringsBackAKilledMobAndATakenItemAndDropsWhatCameLater() {
        ServerPlayer p = envyHolder(twoPlayers()[0]);
        Entity pig = spawn(EntityType.PIG.create(LEVEL), X + 6, Z + 6);
        pig.getPersistentData().putInt("mark", 7);
        ItemEntity item = spawn(new ItemEntity(LEVEL, 0, 0, 0, new ItemStack(Items.TOTEM_OF_UNDYING)), X - 6, Z - 2);
        ExperienceOrb orb = spawn(new ExperienceOrb(LEVEL, 0, 0, 0, 5), X - 6, Z + 2);
        Entity stand = spawn(EntityType.ARMOR_STAND.create(LEVEL), X - 6, Z + 6);
        checkpoint(p);

        pig.kill();
        item.discard();
        Entity later = spawn(EntityType.ZOMBIE.create(LEVEL), X + 6, Z - 6);
        // 25 ticks let the killed pig finish its 20-tick death and be removed before the rewind.
        TestGame.GAME.tick(25);

        rewind(p);
        Entity back = LEVEL.getEntity(pig.getUUID());
        // The rewind makes a new Pig with the same UUID, not the old object, and keeps its
        // persistent data and exact position.
        assertTrue(back instanceof Pig && back.isAlive() && back != pig);
        assertEquals(7, back.getPersistentData().getInt("mark"));
        assertEquals(new Vec3(X + 6, Y, Z + 6), back.position());
        assertTrue(((ItemEntity) LEVEL.getEntity(item.getUUID())).getItem().is(Items.TOTEM_OF_UNDYING));
        // The orb is the very same object, left in place rather than recreated.
        assertEquals(orb, LEVEL.getEntity(orb.getUUID()));
        assertTrue(later.isRemoved());
        // A kind the capture does not record, an armour stand, is left as it is.
        assertFalse(stand.isRemoved());
    }

    // Rbd2 sets a checkpoint (so the entity capture is this test's); Rbd1 comes after it, with no file.
    private ServerPlayer afterACheckpoint() {
        // Rbd2 is logged in first, so it is players.get(0), which a later test picks up as q.
        ServerPlayer other = login("Rbd2", 3);
        TestGame.GAME.tick(200);
        checkpoint(other);
        return login("Rbd1", 0);
    }

    private static void totemSaves(ServerPlayer p) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TOTEM_OF_UNDYING));
        // 100 magic damage is more than a full health bar, so only the totem in hand keeps the
        // player alive.
        p.hurt(p.damageSources().magic(), 100.0F);
        TestGame.GAME.tick(11);
    }

    private static void killGreatRabbit(ServerPlayer p) {
        Entity spawner = spawn(ModEntities.GREAT_RABBIT.get().create(LEVEL), X + 6.5, Z + 6.5);
        TestGame.GAME.tick(1);
        // After one tick, the first living entity in the box around the spawn point is taken as
        // the beast.
        LivingEntity beast = LEVEL.getEntitiesOfClass(LivingEntity.class, new AABB(X + 5, Y - 1, Z + 5, X + 8, Y + 3, Z + 8)).get(0);
        // The damage is credited to p, so the kill counts toward p's progress.
        beast.hurt(p.damageSources().playerAttack(p), 1.0E9F);
    }

    @Test
    void fiveTotemsAndAGreatBeastKillMakeReadyThenADeadlyHitPlaysTheSceneAndEnvyIsLearned() throws IOException {
        ServerPlayer p = afterACheckpoint();
        CompoundTag data = p.getPersistentData();
        for (int i = 0; i < 5; i++) totemSaves(p);
        assertEquals(5, data.getInt("rezero_envy_totems_used"));
        assertTrue(data.getBoolean("rezero_envy_survived_one_heart"));
        // Five totems and surviving at one heart are still not enough on their own; the great
        // beast kill is the last condition.
        assertFalse(data.getBoolean("rezero_envy_ready_for_rbd"));
        killGreatRabbit(p);
        assertTrue(data.getBoolean("rezero_envy_killed_great_beast") && data.getBoolean("rezero_envy_ready_for_rbd"));
        // Rbd1 had no file after afterACheckpoint, so this shows a file was written somewhere in
        // the steps above.
        assertTrue(fileOf(p).toFile().exists());

        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With no totem in hand, the deadly hit is refused (hurt returns false) and health stays
        // full, so the scene starts instead of a death.
        assertFalse(p.hurt(p.damageSources().magic(), 100.0F));
        assertEquals(p.getMaxHealth(), p.getHealth());
        assertTrue(p.getPersistentData().getBoolean("rezero_grant_envy_after_first_rbd"));
        // 181 ticks run past the 180 the scene lasts in the first-death test.
        TestGame.GAME.tick(181);
        assertTrue(SkillUtils.hasSkill(p, ModSkills.ENVY.get()));
        // saved_skills is read as a list of compound tags (NBT type 10), and one entry must name
        // Envy's id.
        assertTrue(read(p).getList("saved_skills", 10).stream().anyMatch(t -> ((CompoundTag) t).getString("skill").equals("rezero_tensura:envy")));
        assertTrue(p.getPersistentData().getBoolean("iseng_has_died_once"));
        assertFalse(p.getPersistentData().contains("rezero_grant_envy_after_first_rbd"));
    }

    @Test
    void theThousandthDeathOrAnArchbishopKillWithTensurasEnvyMasteredGrantsEnvyAndARespawnKeepsTheProgress() {
        ServerPlayer p = login("Rbd1", 0);
        p.getPersistentData().putInt("rezero_envy_death_count", 999);
        p.getPersistentData().putInt("rezero_envy_totems_used", 2);
        // p has no Envy, so this death is not cancelled.
        p.kill();
        assertTrue(p.isDeadOrDying());
        assertEquals(1000, p.getPersistentData().getInt("rezero_envy_death_count"));
        assertTrue(SkillUtils.hasSkill(p, ModSkills.ENVY.get()));

        ServerPlayer fresh = TestGame.GAME.server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
        // respawn returns a new player object, which replaces the dead one in players so that
        // tearDown removes the live player.
        players.set(0, fresh);
        assertEquals(1000, fresh.getPersistentData().getInt("rezero_envy_death_count"));
        assertEquals(2, fresh.getPersistentData().getInt("rezero_envy_totems_used"));
        assertTrue(SkillUtils.hasSkill(fresh, ModSkills.ENVY.get()));

        ServerPlayer killer = login("Rbd2", 3);
        // The killer holds Tensura's own Envy, set to that skill's maximum mastery.
        learn(killer, UniqueSkills.ENVY.get()).setMastery(UniqueSkills.ENVY.get().getMaxMastery());
        Entity boss = spawn(ModEntities.ZOMBIE_WRATH.get().create(LEVEL), X + 6, Z);
        // 1.0E9 damage credited to the killer makes sure the boss dies from this single hit.
        boss.hurt(killer.damageSources().playerAttack(killer), 1.0E9F);
        assertTrue(SkillUtils.hasSkill(killer, ModSkills.ENVY.get()));
    }

    private static boolean invulnerable(ServerPlayer p) {
        // Reads the flag from a fresh save, as it would be written to disk.
        return p.saveWithoutId(new CompoundTag()).getBoolean("Invulnerable");
    }

    private static List<CustomPacketPayload> sentToDev(int from) {
        List<CustomPacketPayload> all = NetworkRegistry.getSentTo(DEV.getUUID());
        // Tests record the list's size before an event and pass it as from, so only payloads sent
        // after that point are checked.
        return all.subList(from, all.size());
    }

    private static List<Integer> cloneLight(ShadowCloneEntity clone) {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // The clone is rendered at full packed light, 0xF000F0, which is 15 << 20 | 15 << 4, sky
        // and block light both at 15.
        Minecraft.getInstance().getEntityRenderDispatcher().render(clone, 0, 0, 0, 0, 0, new PoseStack(), buffers, 0xF000F0);
        // Returns the distinct light values across all emitted vertices, so a single entry means
        // the clone was drawn at one uniform light level.
        return buffers.buffers().values().stream().flatMap(b -> b.vertices().stream()).map(BufferBuilder.Vertex::light).distinct().toList();
    }

    @Test
    void aFirstEnvyDeathPlaysTheSceneForEveryoneThenRewinds() {
        ServerPlayer[] ps = twoPlayers();
        ServerPlayer p = ps[0];
        learn(p, ModSkills.ENVY.get());
        ps[1].setGameMode(GameType.CREATIVE);
        Mob zombie = spawn(EntityType.ZOMBIE.create(LEVEL), X - 4, Z + 6);
        checkpoint(p);
        // The checkpoint wrote a file for the creative-mode player too.
        assertTrue(fileOf(ps[1]).toFile().exists());
        int sent = NetworkRegistry.getSentTo(DEV.getUUID()).size();

        p.kill();
        for (ServerPlayer q : List.of(p, ps[1], DEV)) {
            assertTrue(invulnerable(q));
            // At the scene's start, every online player has slowness at amplifier 254, blindness
            // and stopped music.
            assertEquals(254, q.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
            assertTrue(q.hasEffect(MobEffects.BLINDNESS));
            assertTrue(q.connection.getSent().contains(new ClientboundStopSoundPacket(null, SoundSource.MUSIC)));
        }
        assertFalse(LEVEL.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT));
        assertTrue(LEVEL.getPlayedSounds().stream().anyMatch(s -> s.sound() == net.pririrex.iseng.init.ModSounds.HORROR_LURKING.get()));
        ShadowCloneEntity clone = LEVEL.getEntitiesOfClass(ShadowCloneEntity.class, new AABB(X - 5, Y - 1, Z - 5, X + 5, Y + 3, Z + 5)).get(0);
        // The clone stands two blocks south (+z) of the dying player and faces back toward them
        // (yaw ±180).
        assertEquals(new Vec3(p.getX(), Y, p.getZ() + 2), clone.position());
        assertEquals(180.0F, Math.abs(clone.getYRot()), 1.0E-3F);

        // 58 ticks into the scene: mobs are frozen, the screen is gray, Dev's blindness is gone
        // and the clone is still drawn at full light.
        TestGame.GAME.tick(58);
        assertTrue(zombie.isNoAi());
        assertTrue(sentToDev(sent).contains(new GrayScalePacket(true)));
        assertEquals(ResourceLocation.withDefaultNamespace("shaders/post/desaturate.json"), Minecraft.getInstance().gameRenderer.currentEffect());
        assertFalse(DEV.hasEffect(MobEffects.BLINDNESS));
        // The clone has not darkened yet: every vertex still carries the 0xF000F0 it was rendered
        // with.
        assertEquals(List.of(0xF000F0), cloneLight(clone));
        TestGame.GAME.tick(32);
        assertEquals(51, clone.getDarkness());
        // At 90 ticks the clone's darkness is 51 and its light is 7 << 20 | 7 << 4, sky and block
        // light both at 7.
        assertEquals(List.of(7 << 20 | 7 << 4), cloneLight(clone));
        assertTrue(sentToDev(sent).contains(new WindowPulsePacket(1)) && sentToDev(sent).contains(new WindowPulsePacket(2)));
        assertTrue(DEV.connection.getSent().stream().anyMatch(o -> o instanceof ClientboundSoundPacket s && s.sound().value() == net.pririrex.iseng.init.ModSounds.HEARTBEAT.get()));

        // 180 ticks in, the scene is over: the third pulse is sent, gray is off, mobs move again,
        // the clone is gone and daylight is back on.
        TestGame.GAME.tick(90);
        assertTrue(sentToDev(sent).containsAll(List.of(new WindowPulsePacket(3), new GrayScalePacket(false))));
        assertNull(Minecraft.getInstance().gameRenderer.currentEffect());
        assertFalse(zombie.isNoAi());
        assertTrue(clone.isRemoved());
        assertTrue(LEVEL.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT));
        assertTrue(p.getPersistentData().getBoolean("iseng_has_died_once"));
        // The other player, rolled back to the file the checkpoint wrote before the scene, is marked too.
        assertTrue(ps[1].getPersistentData().getBoolean("iseng_has_died_once"));
        assertFalse(invulnerable(p) || invulnerable(DEV));
        // The other player stays invulnerable after its rollback, while p and Dev do not.
        assertTrue(invulnerable(ps[1]));
        assertEquals(4, p.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
    }

    @Test
    void tenRewindsAtFullMasteryTurnEnvyIntoWitchOfEnvy() {
        ServerPlayer p = envyHolder(twoPlayers()[0]);
        // Each rewind adds 1 mastery, so nine rewinds take 990 to 999, and the tenth would reach
        // 1000.
        SkillUtils.getSkillOrNull(p, ModSkills.ENVY.get()).setMastery(990.0);
        checkpoint(p);
        for (int i = 0; i < 9; i++) {
            rewind(p);
            // The eight extra ticks after each rewind are part of the spacing between the deaths.
            TestGame.GAME.tick(8);
        }
        assertEquals(999.0, SkillUtils.getSkillOrNull(p, ModSkills.ENVY.get()).getMastery());
        long sounds = rewindSounds();
        rewind(p);
        TestGame.GAME.tick(2);
        assertNull(SkillUtils.getSkillOrNull(p, ModSkills.ENVY.get()));
        assertTrue(SkillUtils.hasSkill(p, ModSkills.WITCH_OF_ENVY.get()));
        assertEquals(10, p.getPersistentData().getInt("rezero_envy_rbd_deaths"));
        assertTrue(p.connection.getSent().contains(new ServerGamePacketListenerImpl.SystemMessage(
                Component.literal("[Witch of Envy] has been acquired.").withStyle(ChatFormatting.RED), false)));
        // Twenty ticks on, that death made one rewind (its sound and one per player rolled back) and left no timer for another.
        TestGame.GAME.tick(20);
        // One sound for the death plus one for each of the three players rolled back (p, the other
        // helper and Dev).
        assertEquals(sounds + 1 + 3, rewindSounds());
        assertFalse(p.getPersistentData().contains("iseng_rbd_death_timer"));
    }

    private static long rewindSounds() {
        return LEVEL.getPlayedSounds().stream().filter(s -> s.sound() == ModSounds.RETURN_BY_DEATH.get()).count();
    }

    @Test
    void aReadyPlayerHoldingATotemIsSavedByItADimensionChangeSchedulesAndLoggingOutEndsTheScene() {
        ServerPlayer p = afterACheckpoint();
        p.getPersistentData().putBoolean("rezero_envy_ready_for_rbd", true);
        totemSaves(p);
        // The totem wins over readiness: the player is left at 1 health and no Envy grant is
        // queued.
        assertEquals(1.0F, p.getHealth());
        assertEquals(1, p.getPersistentData().getInt("rezero_envy_totems_used"));
        assertFalse(p.getPersistentData().contains("rezero_grant_envy_after_first_rbd"));

        // Rbd2, logged in first by afterACheckpoint.
        ServerPlayer q = players.get(0);
        learn(q, ModSkills.ENVY.get());
        q.getPersistentData().remove(NEXT_SAVE);
        q.teleportTo(LEVEL.getServer().getLevel(Level.NETHER), X + 0.5, 80, Z + 0.5, 0, 0);
        // Changing dimension scheduled the next checkpoint again after the key was removed.
        assertTrue(q.getPersistentData().contains(NEXT_SAVE));

        TestGame.GAME.tick(11);
        int sent = NetworkRegistry.getSentTo(DEV.getUUID()).size();
        assertFalse(p.hurt(p.damageSources().magic(), 100.0F));
        ShadowCloneEntity clone = LEVEL.getEntitiesOfClass(ShadowCloneEntity.class, new AABB(X - 5, Y - 1, Z - 5, X + 5, Y + 3, Z + 5)).get(0);
        // p logs out during its own scene, which removes the clone at once.
        TestGame.GAME.server.getPlayerList().remove(p);
        assertTrue(clone.isRemoved());
        TestGame.GAME.tick(181);
        // Dev received no gray-screen or pulse packets at all, so the scene ended with p leaving.
        assertTrue(sentToDev(sent).stream().noneMatch(m -> m instanceof GrayScalePacket || m instanceof WindowPulsePacket));
        // The Envy grant that a finished scene would give is never made.
        assertFalse(SkillUtils.hasSkill(p, ModSkills.ENVY.get()));

        // Q's own first death, left after time stopped: the stop (a zombie set to no AI before stays so), the gray screen,
        // the invulnerability and the daylight rule end too; Rbd3, leaving first, is saved neither invulnerable nor frozen.
        Mob zombie = spawn(EntityType.ZOMBIE.create(LEVEL), X - 4, Z + 6), still = spawn(EntityType.ZOMBIE.create(LEVEL), X + 4, Z + 6);
        still.setNoAi(true);
        ServerPlayer r = login("Rbd3", 6);
        // q is brought back to the overworld so its scene runs in this area with Dev.
        q.teleportTo(LEVEL, X + 3.5, Y, Z + 0.5, 0, 0);
        q.kill();
        TestGame.GAME.tick(58);
        // q has Envy but has never died, so this kill starts the first-death scene; 58 ticks in,
        // it has frozen the world.
        assertTrue(zombie.isNoAi() && invulnerable(DEV) && r.isNoGravity());
        TestGame.GAME.server.getPlayerList().remove(r);
        assertFalse(invulnerable(r) || r.isNoGravity());
        TestGame.GAME.server.getPlayerList().remove(q);
        TestGame.GAME.tick(1);
        // One tick after q leaves, the frozen zombie moves again and Dev and q are no longer
        // invulnerable.
        assertFalse(zombie.isNoAi() || invulnerable(DEV) || invulnerable(q));
        assertTrue(still.isNoAi() && LEVEL.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT));
        assertNull(Minecraft.getInstance().gameRenderer.currentEffect());
    }
}
