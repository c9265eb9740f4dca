/*
 * Runs the Sin Archbishop bosses and the great-beast markers on a live test server. Each test logs
 * in players, spawns bosses with spawn eggs on a stone floor, with summon commands or with create,
 * and advances time with GAME.tick. It then checks persistent NBT, sent packets, played sounds,
 * particles or drawn vertices. setUp and cleanUp share ground, which clears every sin's obtained
 * flag and lays or removes the floor; cleanUp also logs players out and discards the other
 * entities. The private helpers wrap egg use, commands, spawn-rule checks, skill lookup and
 * filters over sent packets. The tests share LEVEL and the server.
 */
package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.pelromex.rezerotensura.client.model.IcePrisonModel;
import com.pelromex.rezerotensura.client.renderer.SinArchbishopBossRenderer;
import com.pelromex.rezerotensura.entity.GreatBeastSpawnerEntity;
import com.pelromex.rezerotensura.entity.SinArchbishopBossEntity;
import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.registry.ModSounds;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.Magics;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.pririrex.iseng.client.GluttonyClientRenderer;
import net.pririrex.iseng.init.ModEntities;
import net.pririrex.iseng.network.GluttonyEclipseSyncPacket;
import net.pririrex.iseng.world.AuthorityWorldData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Sin Archbishops and the great-beast markers, played at x=z=17000 (ground at Y 80) by players "Arch1".."Arch3". */
class ArchbishopTest {
    /**
     * LEVEL is the level of TestGame's shared player. Blocks, entities and day time changed in one
     * test stay for the next unless they are undone.
     */
    private static final Launcher GAME = TestGame.GAME;
    private static final ServerLevel LEVEL = TestGame.PLAYER.serverLevel();
    /**
     * Y is the feet height of anything standing on the floor, which sits at Y - 1.
     */
    private static final int X = 17000, Y = 80, Z = 17000;
    /**
     * The six authorities that ground resets, and the skins the render test expects.
     */
    private static final String[] SINS = {"greed", "sloth", "wrath", "lust", "gluttony", "pride"};
    /**
     * JUnit makes a new test instance for each test method, so this list holds only the players
     * logged in by the current test.
     */
    private final List<ServerPlayer> players = new ArrayList<>();

    // Authorities other areas' players left marked are cleared before and after; the ground is laid at Y 79.
    @BeforeEach
    void setUp() {
        ground(true);
    }

    @AfterEach
    void cleanUp() {
        // Logs out every player this test added. The discard below skips players, so they are only
        // removed here.
        players.forEach(p -> GAME.server.getPlayerList().remove(p));
        // The box reaches 100 blocks each way and from Y 0 to 400, which is wider than the floor.
        // It catches bosses, wives, sloth hands, experience orbs, pigs and summoned beasts,
        // including those that had to stand far from the centre.
        LEVEL.getEntities(null, new AABB(X - 100, 0, Z - 100, X + 100, 400, Z + 100), e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        ground(false);
    }

    private static void ground(boolean lay) {
        // Runs for both laying and clearing, so an authority marked obtained during a test never
        // carries into the next one.
        for (String sin : SINS) AuthorityWorldData.get(LEVEL).setObtained(sin, false);
        // dx and dz from -40 to 40 cover an 81 by 81 square, which is 6561 blocks.
        for (int dx = -40; dx <= 40; dx++) {
            for (int dz = -40; dz <= 40; dz++) {
                // Flag 3 updates the neighbours and sends the change to clients.
                if (lay) LEVEL.setBlock(new BlockPos(X + dx, Y - 1, Z + dz), Blocks.STONE.defaultBlockState(), 3);
                else LEVEL.removeBlock(new BlockPos(X + dx, Y - 1, Z + dz), false);
            }
        }
    }

    private ServerPlayer login(String name, double dx, double dz) {
        ServerPlayer p = TestGame.login(name);
        players.add(p);
        // Adding 0.5 centres the player on the block; yaw and pitch are 0.
        p.teleportTo(LEVEL, X + 0.5 + dx, Y, Z + 0.5 + dz, 0, 0);
        return p;
    }

    // A player uses the egg on the ground block at (dx, dz) from the area's centre.
    private static List<Entity> egg(ServerPlayer p, Item egg, int dx, int dz) {
        // The hit aims at the top face of the floor block, as a click on the ground would, so the
        // egg's entity appears in the block above pos.
        BlockPos pos = new BlockPos(X + dx, Y - 1, Z + dz);
        ItemStack stack = new ItemStack(egg);
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        p.gameMode.useItemOn(p, LEVEL, stack, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // Only entities in the one-block box above pos count. p is excluded by the first argument
        // and other players by the filter, so an egg that spawned nothing gives an empty list.
        return LEVEL.getEntities(p, new AABB(pos.above()), e -> !(e instanceof ServerPlayer));
    }

    private static int summon(ServerPlayer p, String command) {
        // Runs as p at permission level 2 with feedback off, so ~ coordinates are taken from p's
        // position. The result is the command's return value; the first test expects 1 even for a
        // boss that is discarded as soon as it is finalised.
        return GAME.server.getCommands().performPrefixedCommand(new CommandSourceStack(GAME.server, LEVEL, p, 2, false), command);
    }

    private static SinArchbishopBossEntity boss(ServerPlayer p, Item egg, int dx, int dz) {
        List<Entity> found = egg(p, egg, dx, dz);
        // Fails the test unless exactly one non-player entity stands on that block. A second
        // entity on the same spot, or none, stops the test here.
        assertEquals(1, found.size());
        return (SinArchbishopBossEntity) found.get(0);
    }

    private static boolean spawnRules(EntityType<SinArchbishopBossEntity> type, int y) {
        // Checks only the natural-spawn placement rules for the centre column at height y; nothing
        // is spawned.
        return SpawnPlacements.checkSpawnRules(type, LEVEL, MobSpawnType.NATURAL, new BlockPos(X, y, Z), LEVEL.random);
    }

    private static ManasSkillInstance skill(Entity e, ManasSkill skill) {
        // Returns null when the entity lacks the skill, so tests can assertNull on a skill that
        // was taken away.
        return SkillAPI.getSkillsFrom((LivingEntity) e).getSkill(skill).orElse(null);
    }

    private static List<Level.PlayedSound> played(int from) {
        // Copies the sound log and keeps the entries from index from onward. Callers pass the log
        // size taken before an action, so only the sounds played since then are returned.
        return new ArrayList<>(LEVEL.getPlayedSounds()).subList(from, LEVEL.getPlayedSounds().size());
    }

    private static long lines(ServerPlayer p, String text) {
        // Counts system chat messages whose text equals text exactly, so an intro sent twice would
        // count 2.
        return p.connection.getSent().stream().filter(o -> o instanceof ServerGamePacketListenerImpl.SystemMessage m && m.message().getString().equals(text)).count();
    }

    @Test
    void spawnRulesAndObtainedAuthoritiesGateTheBosses() {
        ServerPlayer p = login("Arch1", 0, -35);
        // At Y the floor is right below, so the rules pass. At Y + 1 there is only air below.
        assertTrue(spawnRules(ModEntities.ZOMBIE_SLOTH.get(), Y));
        assertFalse(spawnRules(ModEntities.ZOMBIE_SLOTH.get(), Y + 1), "the mob rules: no ground below");
        // A block at Y - 2 gives Y - 1 ground beneath it, so the following check can fail only on
        // height.
        LEVEL.setBlock(new BlockPos(X, Y - 2, Z), Blocks.STONE.defaultBlockState(), 3);
        assertFalse(spawnRules(ModEntities.ZOMBIE_SLOTH.get(), Y - 1), "below Y 80");
        LEVEL.removeBlock(new BlockPos(X, Y - 2, Z), false);

        // With a sloth alive, another sloth is refused but a greed passes. Once a wrath makes two
        // archbishops alive, greed is refused too, and killing the sloth lets it pass again.
        SinArchbishopBossEntity sloth = boss(p, ReZeroTensura.ZOMBIE_SLOTH_SPAWN_EGG.get(), 10, 0);
        assertFalse(spawnRules(ModEntities.ZOMBIE_SLOTH.get(), Y), "one of its kind alive");
        assertTrue(spawnRules(ModEntities.ZOMBIE_GREED.get(), Y));
        boss(p, ReZeroTensura.ZOMBIE_WRATH_SPAWN_EGG.get(), -10, 0);
        assertFalse(spawnRules(ModEntities.ZOMBIE_GREED.get(), Y), "two archbishops alive");
        sloth.kill();
        assertTrue(spawnRules(ModEntities.ZOMBIE_GREED.get(), Y));

        // A boss that joined before its authority was obtained goes on its first tick, unset.
        SinArchbishopBossEntity natural = ModEntities.ZOMBIE_GREED.get().create(LEVEL);
        natural.moveTo(X + 0.5, Y, Z + 20.5);
        LEVEL.addFreshEntity(natural);
        // An online player holding Greed's authority marks it obtained: its boss neither passes nor stays.
        SkillAPI.getSkillsFrom(p).learnSkill(ModSkills.GREED.get());
        assertFalse(spawnRules(ModEntities.ZOMBIE_GREED.get(), Y));
        // p stands at Z - 35, so ~45 puts the summoned boss at Z + 10, the cell that the next
        // assertion searches.
        assertEquals(1, summon(p, "summon rezero_tensura:zombie_greed ~ ~ ~45"));
        assertTrue(LEVEL.getEntitiesOfClass(SinArchbishopBossEntity.class, new AABB(X, Y, Z + 10, X + 1, Y + 1, Z + 11)).isEmpty(), "discarded when finalised");
        // One tick is enough for the earlier boss to see the obtained authority and go.
        GAME.tick(1);
        assertTrue(natural.isRemoved());
        assertFalse(natural.getPersistentData().getBoolean("rezero_boss_initialized"));
    }

    @Test
    void setUpOnceWithItsSkillWivesFormsAndPool() {
        ServerPlayer p = login("Arch1", 0, -35);
        SinArchbishopBossEntity greed = boss(p, ReZeroTensura.ZOMBIE_GREED_SPAWN_EGG.get(), 0, 0);
        CompoundTag data = greed.getPersistentData();
        assertTrue(data.getBoolean("rezero_boss_initialized"));
        // The saved NBT shows whether the boss was made persistent, which an entity does not
        // expose directly.
        assertTrue(greed.saveWithoutId(new CompoundTag()).getBoolean("PersistenceRequired"));
        assertEquals(SinArchbishopBossEntity.getBossDisplayName("greed"), greed.getCustomName());
        assertTrue(greed.saveWithoutId(new CompoundTag()).getBoolean("CustomNameVisible"));
        assertEquals(greed.getMaxHealth(), greed.getHealth());
        assertTrue(skill(greed, ModSkills.GREED_LION_HEART.get()).isToggled());
        // Wives are counted as the villagers within 4 blocks of the boss.
        List<Villager> wives = LEVEL.getEntitiesOfClass(Villager.class, greed.getBoundingBox().inflate(4.0));
        assertEquals(3, wives.size());
        for (int i = 0; i < 3; i++) {
            // Each wife is reached through the UUID the boss stores as rezero_wife_0 to
            // rezero_wife_2, and her own data points back to the boss and holds her index.
            Entity wife = LEVEL.getEntity(data.getUUID("rezero_wife_" + i));
            CompoundTag w = wife.getPersistentData();
            assertTrue(w.getBoolean("rezero_regulus_wife") && w.getBoolean("rezero_wife_ai_configured") && wife.isSilent());
            assertEquals(greed.getUUID(), w.getUUID("rezero_regulus_husband"));
            assertEquals(i, w.getInt("rezero_wife_index"));
        }
        // Two more ticks must not add wives, so setup runs only once per boss.
        GAME.tick(2);
        assertEquals(3, LEVEL.getEntitiesOfClass(Villager.class, greed.getBoundingBox().inflate(4.0)).size(), "set up once");
        // A wife unloaded with her chunk and loaded again flees and panics as before.
        Entity unloaded = LEVEL.getEntity(data.getUUID("rezero_wife_0"));
        // Removing the wife as unloaded, then saving her and recreating her from that NBT, acts
        // like a chunk unload and reload. The rebuilt villager starts with fresh goal selectors,
        // so finding AvoidEntityGoal and PanicGoal shows the goals are added again on load and not
        // only at spawn.
        unloaded.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        GAME.tick(1);
        CompoundTag saved = new CompoundTag();
        // saveAsPassenger writes the entity id as well, which EntityType.create needs to rebuild
        // the villager.
        unloaded.saveAsPassenger(saved);
        Villager loaded = (Villager) EntityType.create(saved, LEVEL).orElseThrow();
        LEVEL.addFreshEntity(loaded);
        assertTrue(loaded.goalSelector.getAvailableGoals().stream().anyMatch(g -> g.getGoal() instanceof AvoidEntityGoal));
        assertTrue(loaded.goalSelector.getAvailableGoals().stream().anyMatch(g -> g.getGoal() instanceof PanicGoal));

        SinArchbishopBossEntity sloth = boss(p, ReZeroTensura.ZOMBIE_SLOTH_SPAWN_EGG.get(), 10, 0);
        // Sloth holds its authority but, unlike Greed's Lion Heart, does not start with it toggled
        // on.
        assertFalse(skill(sloth, ModSkills.SLOTH.get()).isToggled());
        greed.discard();
        sloth.discard();
        SinArchbishopBossEntity gluttony = boss(p, ReZeroTensura.ZOMBIE_GLUTTONY_SPAWN_EGG.get(), -10, 0);
        // 8 is the NBT string tag type, so this counts five stored form ids.
        assertEquals(5, gluttony.getPersistentData().getList("rezero_gluttony_boss_forms", 8).size());
        // The threshold starts at full health, so the first 50 health lost is measured from the
        // top.
        assertEquals(gluttony.getMaxHealth(), gluttony.getPersistentData().getFloat("rezero_gluttony_last_hp_threshold"));
        assertNotNull(skill(gluttony, ModSkills.GLUTTONY.get()));
        SinArchbishopBossEntity lust = boss(p, ReZeroTensura.ZOMBIE_LUST_SPAWN_EGG.get(), 0, 10);
        // The boss starts with a 3000 pool, held both in its own NBT and in Tensura's magicule
        // storage.
        assertEquals(3000.0, lust.getPersistentData().getDouble("rezero_lust_boss_mp"));
        assertEquals(3000.0, TensuraStorages.getExistenceFrom(lust).getMagicule());
        assertTrue(skill(lust, ExtraSkills.ULTRASPEED_REGENERATION.get()).isToggled());
        assertTrue(skill(lust, ModSkills.LUST.get()).isToggled());
    }

    @Test
    void introOnceToPlayersWithin30Blocks() {
        // near stands about 35 blocks from the boss and far about 35 blocks on the other side,
        // both outside 30.
        ServerPlayer near = login("Arch1", 0, -35);
        ServerPlayer far = login("Arch2", 0, 35);
        SinArchbishopBossEntity wrath = boss(near, ReZeroTensura.ZOMBIE_WRATH_SPAWN_EGG.get(), 0, 0);
        String line = SinArchbishopBossEntity.getBossIntroChatLine("wrath").getString();
        assertEquals(0, lines(near, line), "no one within 30 blocks");
        // From Z - 29 to the boss at Z + 0.5 is 29.5 blocks, which brings near inside the 30-block
        // range.
        near.teleportTo(LEVEL, X + 0.5, Y, Z - 29.0, 0, 0);
        GAME.tick(3);
        assertEquals(1, lines(near, line));
        assertEquals(0, lines(far, line));
        List<ClientboundSoundPacket> voice = voices(near);
        assertEquals(1, voice.size());
        // The voice is sent at the listener's own x and z rather than at the boss.
        assertTrue(voice.get(0).sound().value() == ModSounds.BOSS_WRATH.get() && voice.get(0).x() == near.getX() && voice.get(0).z() == near.getZ());
        // far is now within 5 blocks, but this boss has already given its intro, so no second line
        // is sent.
        far.teleportTo(LEVEL, X + 0.5, Y, Z + 5, 0, 0);
        GAME.tick(1);
        assertEquals(0, lines(far, line), "once per boss");

        // Pride has only the line.
        wrath.discard();
        boss(near, ReZeroTensura.ZOMBIE_PRIDE_SPAWN_EGG.get(), 0, 0);
        // far, now near the centre, gets Pride's line. near's voice count is still 1 from Wrath,
        // which shows Pride sends no voice.
        assertEquals(1, lines(far, SinArchbishopBossEntity.getBossIntroChatLine("pride").getString()));
        assertEquals(List.of(), voices(far));
        assertEquals(1, voices(near).size());
    }

    // The intro voices (volume 1.5) sent to the player.
    private static List<ClientboundSoundPacket> voices(ServerPlayer p) {
        return p.connection.getSent().stream().filter(o -> o instanceof ClientboundSoundPacket s && s.volume() == 1.5F).map(o -> (ClientboundSoundPacket) o).toList();
    }

    private static List<ClientboundBossEventPacket> bars(ServerPlayer p) {
        return p.connection.getSent().stream().filter(o -> o instanceof ClientboundBossEventPacket).map(o -> (ClientboundBossEventPacket) o).toList();
    }

    private static List<GluttonyEclipseSyncPacket> forms(ServerPlayer p, int entityId) {
        // Keeps only the sync packets whose playerId field matches the given entity id.
        return NetworkRegistry.getSentTo(p.getUUID()).stream().filter(o -> o instanceof GluttonyEclipseSyncPacket g && g.playerId() == entityId)
                .map(o -> (GluttonyEclipseSyncPacket) o).toList();
    }

    @Test
    void bossBarFollowsWatchersHealthAndName() {
        ServerPlayer p = login("Arch1", 0, -35);
        SinArchbishopBossEntity wrath = boss(p, ReZeroTensura.ZOMBIE_WRATH_SPAWN_EGG.get(), 0, 0);
        // The first boss-event packet sent to p is the bar's ADD.
        ClientboundBossEventPacket add = bars(p).get(0);
        assertEquals(ClientboundBossEventPacket.Operation.ADD, add.operation());
        assertEquals(SinArchbishopBossEntity.getBossDisplayName("wrath"), add.name());
        assertEquals(BossEvent.BossBarColor.PURPLE, add.color());
        assertEquals(BossEvent.BossBarOverlay.NOTCHED_10, add.overlay());
        wrath.hurt(p.damageSources().playerAttack(p), 500.0F);
        GAME.tick(1);
        // After a 500 hit and one tick, the latest bar update carries health divided by max
        // health, within 1e-6.
        assertEquals(wrath.getHealth() / wrath.getMaxHealth(), bars(p).get(bars(p).size() - 1).progress(), 1e-6);
        assertTrue(wrath.getHealth() < wrath.getMaxHealth());
        wrath.setCustomName(Component.literal("Sirius"));
        // A rename reaches the bar without waiting for a tick.
        assertEquals("Sirius", bars(p).get(bars(p).size() - 1).name().getString());
        // 400 blocks away p stops watching, and the bar's last packet is REMOVE.
        p.teleportTo(LEVEL, X + 400.5, Y, Z, 0, 0);
        GAME.tick(1);
        assertEquals(ClientboundBossEventPacket.Operation.REMOVE, bars(p).get(bars(p).size() - 1).operation());

        // A late watcher is sent the form the boss has taken.
        wrath.discard();
        SinArchbishopBossEntity gluttony = boss(p, ReZeroTensura.ZOMBIE_GLUTTONY_SPAWN_EGG.get(), 0, 0);
        // p is still 400 blocks off when the form changes. Moving to 35 blocks away and ticking
        // once makes p a watcher, and exactly one packet with the current form follows.
        gluttony.transformBossInto("minecraft:pig");
        assertEquals(List.of(), forms(p, gluttony.getId()), "not sent out of range");
        p.teleportTo(LEVEL, X + 0.5, Y, Z - 35, 0, 0);
        GAME.tick(1);
        List<GluttonyEclipseSyncPacket> sent = forms(p, gluttony.getId());
        assertEquals(1, sent.size());
        assertEquals("minecraft:pig", sent.get(0).entityTypeId());
    }

    @Test
    void commonTraitsSoundsAndExperience() {
        ServerPlayer p = login("Arch1", 0, -35);
        SinArchbishopBossEntity wrath = boss(p, ReZeroTensura.ZOMBIE_WRATH_SPAWN_EGG.get(), 0, 0);
        int sounds = LEVEL.getPlayedSounds().size();
        wrath.hurt(p.damageSources().playerAttack(p), 10.0F);
        // The boss's hurt sound is the player hurt sound, played at the boss's position from the
        // hostile source.
        assertTrue(played(sounds).stream().anyMatch(s -> s.sound() == SoundEvents.PLAYER_HURT && s.source() == SoundSource.HOSTILE && s.pos().equals(wrath.position())));
        // Clearing the invulnerability window lets the second hit land straight away.
        wrath.invulnerableTime = 0;
        sounds = LEVEL.getPlayedSounds().size();
        wrath.hurt(p.damageSources().playerAttack(p), 6000.0F);
        assertTrue(played(sounds).stream().anyMatch(s -> s.sound() == SoundEvents.PLAYER_DEATH));
        List<ExperienceOrb> orbs = LEVEL.getEntitiesOfClass(ExperienceOrb.class, wrath.getBoundingBox().inflate(1.0));
        // The experience orbs near the corpse add up to 100.
        assertEquals(100, orbs.stream().mapToInt(ExperienceOrb::getValue).sum());

        // Noon under open sky (a plain zombie beside it catching fire tells when): the boss never burns.
        long time = LEVEL.getDayTime();
        // 6000 is noon.
        LEVEL.setDayTime(6000);
        SinArchbishopBossEntity sloth = boss(p, ReZeroTensura.ZOMBIE_SLOTH_SPAWN_EGG.get(), 6, 0);
        Zombie zombie = EntityType.ZOMBIE.create(LEVEL);
        zombie.moveTo(X + 8.5, Y, Z + 0.5);
        LEVEL.addFreshEntity(zombie);
        // Ticks until the plain zombie burns, for at most 400 ticks, so the boss has had the same
        // sunlight it took a zombie to ignite.
        for (int i = 0; i < 400 && !zombie.isOnFire(); i++) GAME.tick(1);
        LEVEL.setDayTime(time);
        assertFalse(sloth.isOnFire());

        // Eyes under water 600 ticks, then 300 more: the boss is not turned into a drowned.
        LEVEL.setBlock(new BlockPos(X + 6, Y + 1, Z), Blocks.WATER.defaultBlockState(), 3);
        // 910 ticks is more than the 600 plus 300 of the comment above.
        GAME.tick(910);
        assertFalse(sloth.isRemoved());
        LEVEL.removeBlock(new BlockPos(X + 6, Y + 1, Z), false);

        // With every player over 128 blocks away it does not despawn.
        p.teleportTo(LEVEL, X + 200.5, Y, Z, 0, 0);
        GAME.tick(1);
        assertFalse(sloth.isRemoved());
    }

    @Test
    void greedIsShieldedByItsWivesAndKicksTwice() {
        // p stands 3 blocks from the boss, well within its reach.
        ServerPlayer p = login("Arch1", 0, -3);
        SinArchbishopBossEntity greed = boss(p, ReZeroTensura.ZOMBIE_GREED_SPAWN_EGG.get(), 0, 0);
        // hurt returns false and health stays full while any wife is alive.
        assertFalse(greed.hurt(p.damageSources().playerAttack(p), 100.0F));
        assertEquals(greed.getMaxHealth(), greed.getHealth());
        for (int i = 0; i < 3; i++) {
            assertTrue(greed.doHurtTarget(p));
            // Restoring health and invulnerability makes each of the three hits land the same way.
            p.setHealth(p.getMaxHealth());
            p.invulnerableTime = 0;
            // Only the first two hits set 200 kick ticks; the third sets none. Removing the key
            // after each hit keeps one hit's value from showing up at the next.
            assertEquals(i < 2 ? 200 : 0, p.getPersistentData().getInt("rezero_gravity_kick_ticks"), "kick " + i);
            p.getPersistentData().remove("rezero_gravity_kick_ticks");
        }
        // Frozen wives, and their thawing and healing at its death, are in GreedTest.
        for (int i = 0; i < 3; i++) ((LivingEntity) LEVEL.getEntity(greed.getPersistentData().getUUID("rezero_wife_" + i))).kill();
        // With all three wives dead, the same 100 hit is accepted.
        assertTrue(greed.hurt(p.damageSources().playerAttack(p), 100.0F), "no wife alive");
    }

    @Test
    void slothHandsGrabStrikeAndLetGoWhenHit() {
        ServerPlayer p = login("Arch1", 0, -10);
        SinArchbishopBossEntity sloth = boss(p, ReZeroTensura.ZOMBIE_SLOTH_SPAWN_EGG.get(), 0, 0);
        CompoundTag data = sloth.getPersistentData();
        // One tick lets the sloth pick p, 10 blocks away, as its target.
        GAME.tick(1);
        assertEquals(p, sloth.getTarget());
        assertEquals(5, hands(sloth).size());
        Vec3 ahead = sloth.getViewVector(1.0F);
        // A negative dot product with the view vector puts every hand behind the boss.
        assertTrue(hands(sloth).stream().allMatch(h -> h.position().subtract(sloth.position()).dot(ahead) < 0), "idle hands fanned behind");
        while (!data.hasUUID("rezero_sloth_boss_caught_target")) GAME.tick(1);
        assertEquals(p.getUUID(), data.getUUID("rezero_sloth_boss_caught_target"));
        assertEquals(0, sloth.tickCount % 20);
        assertTrue(p.getDeltaMovement().y > 0, "pulled up");
        float health = p.getHealth();
        // Within 16 ticks a hand strikes and p loses health.
        GAME.tick(16);
        assertTrue(p.getHealth() < health);
        assertTrue(hands(sloth).stream().anyMatch(h -> h.getPersistentData().contains("rezero_sloth_boss_strike_ticks")));
        // Even a hit of 1 makes the sloth let go, removes all five hands and stuns it for 25
        // ticks.
        sloth.hurt(p.damageSources().playerAttack(p), 1.0F);
        assertFalse(data.hasUUID("rezero_sloth_boss_caught_target"));
        assertTrue(hands(sloth).isEmpty());
        assertEquals(25, data.getInt("rezero_sloth_boss_stun_ticks"));
        // 26 ticks outlast the 25-tick stun, and all five hands come back.
        GAME.tick(26);
        assertEquals(5, hands(sloth).size());
        // p is now about 30 blocks away, outside the 28-block reach, so the hands go after one
        // tick.
        p.teleportTo(LEVEL, X + 0.5, Y, Z + 30.5, 0, 0);
        GAME.tick(1);
        assertTrue(hands(sloth).isEmpty(), "no target within 28 blocks");
    }

    private static List<ArmorStand> hands(SinArchbishopBossEntity boss) {
        // Searches 64 blocks around the boss for armor stands whose hand owner UUID is this boss.
        return LEVEL.getEntitiesOfClass(ArmorStand.class, boss.getBoundingBox().inflate(64.0),
                h -> h.getPersistentData().hasUUID("rezero_sloth_boss_hand_owner") && h.getPersistentData().getUUID("rezero_sloth_boss_hand_owner").equals(boss.getUUID()));
    }

    @Test
    void gluttonyDrainsOnHitAndTurnsEvery50HealthLost() {
        ServerPlayer p = login("Arch1", 0, -3);
        // The learned Sloth skill starts at mastery 15. One hit from Gluttony lowers it to 5, so
        // each hit takes 10.
        SkillAPI.getSkillsFrom(p).learnSkill(ModSkills.SLOTH.get());
        skill(p, ModSkills.SLOTH.get()).setMastery(15.0);
        SinArchbishopBossEntity gluttony = boss(p, ReZeroTensura.ZOMBIE_GLUTTONY_SPAWN_EGG.get(), 0, 0);
        gluttony.doHurtTarget(p);
        // Amplifier 2 is Hunger III and amplifier 1 is Weakness II.
        assertEquals(2, p.getEffect(MobEffects.HUNGER).getAmplifier());
        assertEquals(1, p.getEffect(MobEffects.WEAKNESS).getAmplifier());
        assertNotNull(p.getEffect(MobEffects.CONFUSION));
        assertEquals(5.0, skill(p, ModSkills.SLOTH.get()).getMastery());

        CompoundTag data = gluttony.getPersistentData();
        int sounds = LEVEL.getPlayedSounds().size();
        // 49 lost is one short of 50, so no form is taken. The next 10 bring the loss to 59, which
        // crosses 50.
        gluttony.hurt(p.damageSources().playerAttack(p), 49.0F);
        GAME.tick(1);
        assertFalse(data.getBoolean("rezero_eclipse_active"), "49 lost");
        // Without this reset, the second hit would fall in the invulnerability window and be
        // ignored.
        gluttony.invulnerableTime = 0;
        gluttony.hurt(p.damageSources().playerAttack(p), 10.0F);
        GAME.tick(1);
        assertTrue(data.getBoolean("rezero_eclipse_active"));
        String form = data.getString("rezero_eclipse_form");
        // The chosen form must be one of the five stored forms (tag type 8 is string).
        assertTrue(data.getList("rezero_gluttony_boss_forms", 8).stream().anyMatch(t -> t.getAsString().equals(form)));
        // The threshold moves to the health after the hit, max minus 59, and not to max minus 50.
        assertEquals(gluttony.getMaxHealth() - 59.0F, data.getFloat("rezero_gluttony_last_hp_threshold"));
        assertEquals(form, forms(p, gluttony.getId()).get(forms(p, gluttony.getId()).size() - 1).entityTypeId());
        assertTrue(played(sounds).stream().anyMatch(s -> s.sound() == SoundEvents.ENDERMAN_TELEPORT));
        // The turn also plays an enderman teleport sound and sends 25 smoke particles at the
        // boss's x.
        assertTrue(LEVEL.getSentParticles().stream().anyMatch(s -> s.type() == ParticleTypes.SMOKE && s.count() == 25 && s.x() == gluttony.getX()));
    }

    @Test
    void lustTakesStrongFormsAndHealsFromItsPool() {
        ServerPlayer p = login("Arch1", 0, -10);
        SinArchbishopBossEntity lust = boss(p, ReZeroTensura.ZOMBIE_LUST_SPAWN_EGG.get(), 0, 0);
        CompoundTag data = lust.getPersistentData();
        lust.setTarget(p);
        // A 100 hit while it has a target makes it take the warden form on the next tick.
        lust.hurt(p.damageSources().playerAttack(p), 100.0F);
        GAME.tick(1);
        assertTrue(data.getBoolean("rezero_eclipse_active"));
        assertEquals("minecraft:warden", data.getString("rezero_eclipse_form"));
        // 20 ticks later it is back at full health and the pool has dropped from 3000 to 2700.
        // Healing the 100 health cost 300, which is 3 per point.
        GAME.tick(20);
        assertEquals(lust.getMaxHealth(), lust.getHealth());
        assertEquals(2700.0, data.getDouble("rezero_lust_boss_mp"), 1e-6);
        assertEquals(2700.0, TensuraStorages.getExistenceFrom(lust).getMagicule(), 1e-6);
        Holder<MobEffect> regen = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.INSTANT_REGENERATION.get());
        assertTrue(lust.hasEffect(regen));
        // Without a target it counts as out of combat and leaves the form after one tick.
        lust.setTarget(null);
        GAME.tick(1);
        assertFalse(data.getBoolean("rezero_eclipse_active"), "out of combat");

        // This leaves 24 health. The 2700 left buys 900 health at 3 per point, so it ends at least
        // at 924 with the pool at 0.
        lust.hurt(p.damageSources().playerAttack(p), lust.getMaxHealth() - 24.0F);
        GAME.tick(200);
        assertEquals(0.0, data.getDouble("rezero_lust_boss_mp"));
        assertTrue(lust.getHealth() >= 924.0F && lust.getHealth() < lust.getMaxHealth(), "900 health bought with 2700");
        assertFalse(lust.hasEffect(regen));
        // Once the pool is empty, the regeneration effect ends and the ultraspeed regeneration
        // skill is removed.
        assertNull(skill(lust, ExtraSkills.ULTRASPEED_REGENERATION.get()));
    }

    @Test
    void wrathFlamesAndPrideCursesAndLiftsThem() {
        ServerPlayer p = login("Arch1", 0, -10);
        // The wrath stands 20 blocks from the centre, and after 15 ticks it has sent 4 flame
        // particles at its own x.
        SinArchbishopBossEntity wrath = boss(p, ReZeroTensura.ZOMBIE_WRATH_SPAWN_EGG.get(), 20, 0);
        GAME.tick(15);
        assertTrue(LEVEL.getSentParticles().stream().anyMatch(s -> s.type() == ParticleTypes.FLAME && s.count() == 4 && s.x() == wrath.getX()));
        wrath.discard();

        SinArchbishopBossEntity pride = boss(p, ReZeroTensura.ZOMBIE_PRIDE_SPAWN_EGG.get(), 0, 0);
        Pig pig = EntityType.PIG.create(LEVEL);
        pig.moveTo(X + 5.5, Y, Z + 0.5);
        LEVEL.addFreshEntity(pig);
        // The stray pig, 30 blocks off, carries a curse with no owner, so only the kill at the end
        // can lift it.
        Pig stray = EntityType.PIG.create(LEVEL);
        stray.moveTo(X + 30.5, Y, Z + 0.5);
        stray.getPersistentData().putBoolean("rezero_pride_cursed", true);
        LEVEL.addFreshEntity(stray);
        pride.setTarget(p);
        while (pride.tickCount % 60 != 0 || pride.tickCount == 0) GAME.tick(1);
        CompoundTag cursed = p.getPersistentData();
        assertTrue(cursed.getBoolean("rezero_pride_cursed"));
        assertEquals(pride.getUUID(), cursed.getUUID("rezero_pride_curse_owner"));
        // The pride's target p is cursed with ring type 0. The pig 5 blocks away is cursed too,
        // owned by the boss, and turned on p.
        assertEquals(0, cursed.getInt("rezero_pride_ring_type"));
        assertTrue(pig.getPersistentData().getBoolean("rezero_pride_cursed"));
        assertEquals(pride.getUUID(), pig.getPersistentData().getUUID("Owner"));
        assertEquals(p, pig.getTarget());

        ServerPlayer q = login("Arch2", 0, -3);
        // A direct hit curses q as well.
        pride.doHurtTarget(q);
        assertTrue(q.getPersistentData().getBoolean("rezero_pride_cursed"));
        // Killing the pride lifts every curse: on p, on q, on the owned pig and on the ownerless
        // stray.
        pride.kill();
        assertFalse(cursed.getBoolean("rezero_pride_cursed"));
        assertFalse(q.getPersistentData().getBoolean("rezero_pride_cursed"));
        assertFalse(pig.getPersistentData().getBoolean("rezero_pride_cursed"));
        assertFalse(stray.getPersistentData().getBoolean("rezero_pride_cursed"), "ownerless curses end too");
    }

    @Test
    void greatBeastMarkersLeaveTheirBeastAndGo() {
        ServerPlayer p = login("Arch1", 0, -35);
        AABB area = new AABB(X - 20, Y - 1, Z - 20, X + 20, Y + 10, Z + 20);
        egg(p, ReZeroTensura.GREAT_RABBIT_SPAWN_EGG.get(), 0, 0);
        // p stands at Z - 35, so ~5 ~ ~35 puts the white whale marker at (X + 5, Y, Z).
        summon(p, "summon rezero_tensura:white_whale ~5 ~ ~35");
        // One loaded with its flag unset spawns on its first tick.
        GreatBeastSpawnerEntity loaded = ModEntities.BLACK_SERPENT.get().create(LEVEL);
        loaded.moveTo(X - 4.5, Y, Z + 0.5);
        LEVEL.addFreshEntity(loaded);
        GAME.tick(1);
        assertTrue(loaded.isRemoved());
        // No marker stays after one tick; each has left its beast.
        assertTrue(LEVEL.getEntitiesOfClass(GreatBeastSpawnerEntity.class, area).isEmpty());
        List<LivingEntity> beasts = LEVEL.getEntitiesOfClass(LivingEntity.class, area, e -> !(e instanceof ServerPlayer));
        // The three beasts are a rabbit at the centre, a phantom 3 blocks above the whale marker's
        // spot, and a cave spider named Black Serpent where the serpent marker stood.
        assertEquals(3, beasts.size());
        assertEquals(1, beasts.stream().filter(e -> e.getType() == EntityType.RABBIT && e.blockPosition().equals(new BlockPos(X, Y, Z))).count());
        assertEquals(1, beasts.stream().filter(e -> e.getType() == EntityType.PHANTOM && e.blockPosition().equals(new BlockPos(X + 5, Y + 3, Z))).count());
        assertEquals(1, beasts.stream().filter(e -> e.getType() == EntityType.CAVE_SPIDER && e.blockPosition().equals(new BlockPos(X - 5, Y, Z))
                && e.getCustomName().getString().equals("Black Serpent")).count());
    }

    private static Map<RenderType, BufferBuilder> draw(LivingEntity e) {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // 0xF000F0 sets block light 15 in bits 4-7 and sky light 15 in bits 20-23, which is full
        // brightness.
        Minecraft.getInstance().getEntityRenderDispatcher().render(e, 0, 0, 0, 0, 0, new PoseStack(), buffers, 0xF000F0);
        // Each render type used while drawing gets its own buffer in this map.
        return buffers.buffers();
    }

    private static RenderType skin(String sin) {
        return RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/entity/boss/boss_" + sin + ".png"));
    }

    private static double height(Map<RenderType, BufferBuilder> drawn) {
        // The height is the top vertex y minus the bottom vertex y, taken across every buffer
        // drawn.
        List<BufferBuilder.Vertex> v = drawn.values().stream().flatMap(b -> b.vertices().stream()).toList();
        return v.stream().mapToDouble(x -> x.y).max().orElseThrow() - v.stream().mapToDouble(x -> x.y).min().orElseThrow();
    }

    @Test
    void renderersDrawTheirSkinScaleOverlaysAndTheIcePrison() {
        SinArchbishopBossEntity greed = ModEntities.ZOMBIE_GREED.get().create(LEVEL);
        SinArchbishopBossRenderer renderer = (SinArchbishopBossRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(greed);
        Map<RenderType, BufferBuilder> full = draw(greed);
        // The greed boss draws through one render type only, its own skin.
        assertEquals(List.of(skin("greed")), List.copyOf(full.keySet()));
        int vertices = full.get(skin("greed")).vertices().size();
        // Hiding the hat and jacket and marking the model young changes nothing drawn: the vertex
        // count stays the same, because the renderer sets these parts itself before each draw.
        renderer.getModel().hat.visible = false;
        renderer.getModel().jacket.visible = false;
        renderer.getModel().young = true;
        assertEquals(vertices, draw(greed).get(skin("greed")).vertices().size(), "every overlay layer drawn, adult");
        for (String sin : SINS) {
            // Each of the six sins is drawn with its own skin.
            assertEquals(Set.of(skin(sin)), draw(new SinArchbishopBossEntity(ModEntities.ZOMBIE_GREED.get(), LEVEL, sin)).keySet());
        }
        // An unknown sin such as "envy" falls back to Greed's skin.
        assertEquals(Set.of(skin("greed")), draw(new SinArchbishopBossEntity(ModEntities.ZOMBIE_GREED.get(), LEVEL, "envy")).keySet());
        // Gluttony is drawn at 0.68 / 0.9375 of Greed's full height, within 1e-4.
        assertEquals(0.68 / 0.9375, height(draw(ModEntities.ZOMBIE_GLUTTONY.get().create(LEVEL))) / height(full), 1e-4);

        // A frozen entity is drawn inside the ice prison: its fourth state, twice.
        ServerPlayer p = login("Arch1", 0, -6);
        SinArchbishopBossEntity wrath = boss(p, ReZeroTensura.ZOMBIE_WRATH_SPAWN_EGG.get(), 0, 0);
        RenderType ice = RenderType.entityTranslucent(GluttonyClientRenderer.ICE_PRISON_TEXTURE);
        // Before the freeze, no ice prison buffer exists.
        assertNull(draw(wrath).get(ice));
        // The player locks it in ice with Tensura's Freeze Magic.
        SkillAPI.getSkillsFrom(p).learnSkill(Magics.FREEZE_MAGIC.get());
        // p looks at the wrath's eyes and ticks once before releasing the skill, so the spell is
        // aimed at it.
        p.lookAt(EntityAnchorArgument.Anchor.EYES, wrath.getEyePosition());
        GAME.tick(1);
        SkillAPI.getSkillsFrom(p).releaseSkill(skill(p, Magics.FREEZE_MAGIC.get()), 0, 0, 20);
        assertTrue(wrath.getPersistentData().getBoolean("rezero_frozen"));
        MultiBufferSource.BufferSource one = new MultiBufferSource.BufferSource();
        // One prison model drawn alone into its own buffer gives the count that the frozen
        // entity's ice buffer must double.
        new IcePrisonModel<>(IcePrisonModel.createBodyLayer().bakeRoot()).renderToBuffer(new PoseStack(), one.getBuffer(ice), 0, 0, -1);
        assertEquals(2 * one.buffers().get(ice).vertices().size(), draw(wrath).get(ice).vertices().size());
    }
}
