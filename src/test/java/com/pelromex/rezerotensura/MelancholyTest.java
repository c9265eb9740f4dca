/*
 * Drives the sin, Melancholy, Vainglory and Shamak skills through a live server from TestGame. It
 * checks what they leave on players, mobs, blocks, persistent data, sent packets and one rendered
 * client frame. Helpers log players in, spawn mobs, tame pets and place blocks, and each records
 * what it made in the instance lists. After every test, cleanUp forgets learned skills, logs
 * players out, discards entities, removes blocks and restores the authority marks. Skills are used
 * through press and sneakPress, which aim first and return the action bar text, and periodic skill
 * logic is advanced with GAME.tick.
 */
package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.skills.SkillEvolution;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.pririrex.iseng.network.GluttonyEclipseSyncPacket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Melancholy, Vainglory, Shamak and skill evolution, played at x=z=16000 by players "Mel1".."Mel17". */
class MelancholyTest {
    /**
     * Shared running game; every tick, login and server lookup here goes through it, so world
     * state outlives one test and cleanUp has to undo it.
     */
    private static final Launcher GAME = TestGame.GAME;
    /**
     * The .5 puts spawned entities in the middle of block 16000; BlockPos.containing floors X + dx
     * back to whole blocks, e.g. X + 3 to 16003.
     */
    private static final double X = 16000.5, Y = 64, Z = 16000.5;
    /**
     * Entities from spawn, pet and projectile, plus the Great Rabbits found in the last test; each
     * is discarded after the test.
     */
    private final List<Entity> spawned = new ArrayList<>();
    /**
     * Players from login; after each test their skills are forgotten and they are removed from the
     * player list.
     */
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Positions set to stone by place, removed again after each test.
     */
    private final List<BlockPos> placed = new ArrayList<>();
    /**
     * Built with the test instance, before any step of the test runs, so running it in cleanUp
     * puts the authority marks back to how they stood then.
     */
    private final Runnable marks = TestGame.authorityMarks();

    /**
     * Runs after every test, in this order: entities first, then each player's skills and the
     * player, then placed blocks, and the marks last, once every forget has run.
     */
    @AfterEach
    void cleanUp() {
        spawned.forEach(Entity::discard);
        // Forgetting what was learned also lifts the world's marks of obtained authorities; the marks go back as they were.
        for (ServerPlayer p : players) {
            // Walks a copy of the learned skills, since forgetSkill changes the collection it
            // would otherwise be reading.
            new ArrayList<>(SkillAPI.getSkillsFrom(p).getLearnedSkills()).forEach(SkillAPI.getSkillsFrom(p)::forgetSkill);
            GAME.server.getPlayerList().remove(p);
        }
        placed.forEach(pos -> GAME.server.overworld().removeBlock(pos, false));
        marks.run();
    }

    // A name logged in before comes back with its saved skills and data, so each test has names of its own.
    private ServerPlayer login(String name, ManasSkill... skills) {
        // The position, with yaw 0 (facing +z) and pitch 0, is reset on every login; the given
        // skills are only learned, and mastered sets full mastery where a test needs it.
        ServerPlayer p = GAME.login(name);
        players.add(p);
        p.moveTo(X, Y, Z, 0, 0);
        for (ManasSkill s : skills) SkillAPI.getSkillsFrom(p).learnSkill(s);
        return p;
    }

    /**
     * Spawns at an offset from the test spot and records the entity for cleanup. Tests that pass 0
     * for maxHealth later read a zombie at 20 and treat that as unharmed, as with far in the force
     * field test.
     */
    private <T extends LivingEntity> T spawn(EntityType<T> type, double dx, double dz, double maxHealth) {
        T e = TestGame.spawn(type, X + dx, Y, Z + dz, maxHealth);
        spawned.add(e);
        return e;
    }

    /**
     * Builds a bare tamable animal from an anonymous subclass of the abstract TamableAnimal using
     * the pig type; the raw cast lets EntityType.PIG stand where a TamableAnimal type is expected.
     * It is placed 3 blocks toward +z, added to the world, tracked, then tamed to the owner, which
     * is what makes it the owner's ally in the field, teleport and Petra tests.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private TamableAnimal pet(ServerPlayer owner) {
        TamableAnimal pet = new TamableAnimal((EntityType) EntityType.PIG, owner.level()) { };
        pet.moveTo(X, Y, Z + 3);
        owner.level().addFreshEntity(pet);
        spawned.add(pet);
        pet.tame(owner);
        return pet;
    }

    /**
     * Sets one stone block at the offset from the test spot and records it. For example place(3,
     * -1, 0) is the block under X + 3 at ground level, where the landed projectile in the force
     * field test rests.
     */
    private void place(int dx, int dy, int dz) {
        BlockPos pos = BlockPos.containing(X + dx, Y + dy, Z + dz);
        GAME.server.overworld().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        placed.add(pos);
    }

    /**
     * Null when the skill is not held, which is how the tests see a skill gained, lost or swapped.
     */
    private static ManasSkillInstance skill(LivingEntity p, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(p).getSkill(skill).orElse(null);
    }

    /**
     * Learns the skill and sets the instance to the skill's maximum mastery, returning the
     * instance so a test can lower it after, as the Wrath and Envy checks do.
     */
    private static ManasSkillInstance mastered(LivingEntity p, ManasSkill skill) {
        SkillAPI.getSkillsFrom(p).learnSkill(skill);
        ManasSkillInstance i = skill(p, skill);
        i.setMastery(skill.getMaxMastery());
        return i;
    }

    /**
     * When a target is given, the eyes turn to its eye position so skills that pick what is looked
     * at find it; with null the current facing is kept. The mode picks the skill's ability, and
     * the returned string is the action bar as it stands after the press.
     */
    private static String press(ServerPlayer p, ManasSkill skill, int mode, Entity lookAt) {
        if (lookAt != null) p.lookAt(EntityAnchorArgument.Anchor.EYES, lookAt.getEyePosition());
        SkillAPI.getSkillsFrom(p).pressSkill(skill(p, skill), 0, mode);
        return TestGame.actionBar(p);
    }

    /**
     * Same as press, but run inside TestGame.sneaking so the skill sees a sneaking user.
     */
    private static String sneakPress(ServerPlayer p, ManasSkill skill, int mode, Entity lookAt) {
        return TestGame.sneaking(p, () -> press(p, skill, mode, lookAt));
    }

    /**
     * Keeps, in sent order, only the sync packets to this player whose entity type id is the
     * marker string, so the last one is the latest field state and the count shows how many
     * updates went out.
     */
    private static List<GluttonyEclipseSyncPacket> spheres(ServerPlayer p) {
        List<GluttonyEclipseSyncPacket> out = new ArrayList<>();
        for (Object o : NetworkRegistry.getSentTo(p.getUUID())) {
            if (o instanceof GluttonyEclipseSyncPacket s && s.entityTypeId().equals("__melancholy_sphere__")) out.add(s);
        }
        return out;
    }

    /**
     * Any of the three variants counts as the unlock.
     */
    private static boolean hasMelancholy(ServerPlayer p) {
        return skill(p, ModSkills.MELANCHOLY_HECTOR.get()) != null || skill(p, ModSkills.MELANCHOLY_CLIND.get()) != null
                || skill(p, ModSkills.MELANCHOLY_PETRA.get()) != null;
    }

    /**
     * Pride and Wrath witches with the barrier make two sins, so a second of ticks grants nothing;
     * mastering Lust makes a third, and the next 20 ticks grant Melancholy. A second player
     * already holding three witch skills and the barrier gets it at once from killing the first
     * player's tamed pet, with no tick between, and the kill is counted in that player's
     * persistent data.
     */
    @Test
    void threeSinsAndABarrierUnlockMelancholyEachSecondOrOnATamedKill() {
        ServerPlayer p = login("Mel1", ModSkills.WITCH_OF_PRIDE.get(), ModSkills.WITCH_OF_WRATH.get(), ExtraSkills.MULTILAYER_BARRIER.get());
        GAME.tick(20);
        assertFalse(hasMelancholy(p));
        mastered(p, ModSkills.LUST.get());
        GAME.tick(20);
        assertTrue(hasMelancholy(p));

        ServerPlayer killer = login("Mel2", ModSkills.WITCH_OF_PRIDE.get(), ModSkills.WITCH_OF_WRATH.get(), ModSkills.WITCH_OF_LUST.get(),
                ExtraSkills.MULTILAYER_BARRIER.get());
        TamableAnimal pet = pet(p);
        pet.hurt(killer.damageSources().playerAttack(killer), 100);
        assertFalse(pet.isAlive());
        assertEquals(1, killer.getPersistentData().getInt("rezero_melancholy_tamed_kills"));
        assertTrue(hasMelancholy(killer));
    }

    /**
     * Starts with Pride and Envy witches plus a mastered Greed variant: three counted sins but no
     * barrier. Adding the barrier and removing Envy's witch leaves Pride, Greed and an unmastered
     * Sloth, which is two; mastering Sloth makes three and unlocks Melancholy.
     */
    @Test
    void melancholyNeedsThreeCountedSinsAndABarrier() {
        ServerPlayer p = login("Mel3", ModSkills.WITCH_OF_PRIDE.get(), ModSkills.WITCH_OF_ENVY.get(), ModSkills.SLOTH.get());
        // Witch skills count by being held, a base sin (any of Greed's three) only when mastered.
        mastered(p, ModSkills.GREED_COR_LEONIS.get());
        GAME.tick(20);
        assertFalse(hasMelancholy(p), "three sins without a barrier");
        SkillAPI.getSkillsFrom(p).learnSkill(ExtraSkills.MULTILAYER_BARRIER.get());
        SkillAPI.getSkillsFrom(p).forgetSkill(skill(p, ModSkills.WITCH_OF_ENVY.get()));
        GAME.tick(20);
        assertFalse(hasMelancholy(p), "unmastered Sloth does not count");
        skill(p, ModSkills.SLOTH.get()).setMastery(ModSkills.SLOTH.get().getMaxMastery());
        GAME.tick(20);
        assertTrue(hasMelancholy(p));
    }

    /**
     * Each witch skill is mastered, then Envy is set one point below full before any tick, so the
     * check never sees all eight at full until Envy is raised back. Only then does Vainglory
     * appear, already toggled on, with the resurrection flag set.
     */
    @Test
    void allEightWitchSkillsMasteredGiveVainglorySwitchedOn() {
        ServerPlayer p = login("Mel4");
        ManasSkill[] witches = {ModSkills.WITCH_OF_ENVY.get(), ModSkills.WITCH_OF_SLOTH.get(), ModSkills.WITCH_OF_GREED.get(),
                ModSkills.WITCH_OF_GLUTTONY.get(), ModSkills.WITCH_OF_LUST.get(), ModSkills.WITCH_OF_WRATH.get(),
                ModSkills.WITCH_OF_PRIDE.get(), ModSkills.WITCH_OF_MELANCHOLY.get()};
        for (ManasSkill w : witches) mastered(p, w);
        ManasSkillInstance envy = skill(p, ModSkills.WITCH_OF_ENVY.get());
        envy.setMastery(envy.getSkill().getMaxMastery() - 1);
        GAME.tick(20);
        assertNull(skill(p, ModSkills.VAINGLORY.get()));
        envy.setMastery(envy.getSkill().getMaxMastery());
        GAME.tick(20);
        ManasSkillInstance vain = skill(p, ModSkills.VAINGLORY.get());
        assertNotNull(vain);
        assertTrue(vain.isToggled());
        assertTrue(p.getPersistentData().getBoolean("rezero_vainglory_resurrection"));
    }

    /**
     * A projectile from an anonymous Projectile subclass over the armor stand type, with a raw
     * cast for the type argument. Its owner is set before it enters the world, and the force field
     * test relies on that owner to tell the user's projectile from a mob's.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Projectile projectile(Entity owner, double dx, double dy, double dz) {
        Projectile proj = new Projectile((EntityType) EntityType.ARMOR_STAND, GAME.server.overworld()) { };
        proj.setOwner(owner);
        proj.moveTo(X + dx, Y + dy, Z + dz);
        GAME.server.overworld().addFreshEntity(proj);
        spawned.add(proj);
        return proj;
    }

    /**
     * Hector's field around Mel5 has radius 12: zombie stands 6 blocks in, far 13 blocks out, the
     * pet 3 blocks off. Stone lies under landed at x + 3, flying is 5 blocks up at x - 3, and own,
     * the user's projectile, is 5 up at z + 3.
     */
    @Test
    void forceFieldCrushesNonAlliesGroundsProjectilesAndAmplifiesHits() {
        ServerPlayer p = login("Mel5", ModSkills.MELANCHOLY_HECTOR.get()), watcher = login("Mel5Watcher");
        ManasSkillInstance hector = skill(p, ModSkills.MELANCHOLY_HECTOR.get());
        Mob zombie = spawn(EntityType.ZOMBIE, 6, 0, 0), far = spawn(EntityType.ZOMBIE, 13, 0, 0);
        TamableAnimal pet = pet(p);
        place(3, -1, 0);
        Projectile landed = projectile(zombie, 3, 0, 0), flying = projectile(zombie, -3, 5, 0), own = projectile(p, 0, 5, 3);

        SkillAPI.getSkillsFrom(p).toggleSkill(hector);
        assertTrue(p.getPersistentData().getBoolean("rezero_hector_field_active"));
        // The first packet is the switch-on: active, naming the user's entity id and carrying
        // radius 12 in its variant tag. An equal packet reaching the watcher shows it goes to
        // other players as well.
        GluttonyEclipseSyncPacket on = spheres(p).get(0);
        assertTrue(on.active());
        assertEquals(p.getId(), on.playerId());
        assertEquals(12.0F, on.variantTag().getFloat("Radius"));
        assertTrue(NetworkRegistry.getSentTo(watcher.getUUID()).contains(on), "a watcher gets it too");
        GAME.tick(10);
        // One pulse in 10 ticks: 4 + 10 * (1 - 6 / 12) at 6 blocks, nothing past the radius or to a pet.
        assertEquals(11.0F, zombie.getHealth(), 1e-4);
        // The downward push is read straight after the pulse: -1.2 for the crushed zombie, the
        // steeper -1.8 for flying, while the user's own projectile keeps 0.
        assertEquals(-1.2, zombie.getDeltaMovement().y, 1e-9);
        assertEquals(2, zombie.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertEquals(20.0F, far.getHealth());
        assertEquals(10.0F, pet.getHealth());
        assertFalse(landed.isAlive());
        assertTrue(flying.isAlive());
        assertEquals(-1.8, flying.getDeltaMovement().y, 1e-9);
        assertEquals(0.0, own.getDeltaMovement().y);
        // Besides the switch-on, one more packet has gone out during the 10 ticks.
        assertEquals(2, spheres(p).size());

        // hit stands 2 blocks toward -z inside the field with 100 health. The player's punch takes
        // 15 and leaves slowness 4 and weakness 2, and each such hit adds one mastery point.
        Mob hit = spawn(EntityType.ZOMBIE, 0, -2, 100);
        double mastery = hector.getMastery();
        p.attack(hit);
        assertEquals(100 - 15.0F, hit.getHealth(), 1e-4);
        assertEquals(4, hit.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertEquals(2, hit.getEffect(MobEffects.WEAKNESS).getAmplifier());
        assertEquals(mastery + 1, hector.getMastery());
        // The field's own hits give a point once in 40 ticks.
        GAME.tick(40);
        assertEquals(mastery + 2, hector.getMastery());

        // Switching off sends one last inactive packet. After that, 20 ticks add no packets and no
        // harm to hit, which still stands inside the old radius.
        SkillAPI.getSkillsFrom(p).toggleSkill(hector);
        assertFalse(spheres(p).get(spheres(p).size() - 1).active());
        int sent = spheres(p).size();
        float left = hit.getHealth();
        GAME.tick(20);
        assertEquals(sent, spheres(p).size());
        assertEquals(left, hit.getHealth());
    }

    /**
     * Uses TestGame's signed-in player, the one the client renders, so the finally block forgets
     * the skill, removes the field flag and restores the position whatever the asserts do. The
     * player is lifted 40 blocks above the test spot, and one server tick runs before each frame
     * is drawn.
     */
    @Test
    void theSignedInPlayersClientDrawsTheSphereWhileTheFieldIsOn() {
        ServerPlayer dev = TestGame.PLAYER;
        double x = dev.getX(), y = dev.getY(), z = dev.getZ();
        dev.moveTo(X, Y + 40, Z);
        ManasSkill witch = ModSkills.WITCH_OF_MELANCHOLY.get();
        SkillAPI.getSkillsFrom(dev).learnSkill(witch);
        try {
            SkillAPI.getSkillsFrom(dev).toggleSkill(skill(dev, witch));
            GAME.tick(1);
            // 18 stacks of 28 quads, 16 blocks out from the player's middle for a witch, blended without depth writes.
            List<BufferUploader.Draw> drawn = drawFrame(dev, 16);
            assertEquals(1, drawn.size());
            // Four vertices per quad: 18 * 28 * 4 = 2016.
            assertEquals(18 * 28 * 4, drawn.get(0).mesh().vertices().size());
            assertTrue(drawn.get(0).blend() && !drawn.get(0).depthMask());

            SkillAPI.getSkillsFrom(dev).toggleSkill(skill(dev, witch));
            GAME.tick(1);
            // After switching off and one more tick, no draw lies on the 16-block sphere.
            assertTrue(drawFrame(dev, 16).isEmpty());
        } finally {
            SkillAPI.getSkillsFrom(dev).forgetSkill(skill(dev, witch));
            dev.getPersistentData().remove("rezero_hector_field_active");
            dev.moveTo(x, y, z);
        }
    }

    // One client frame; the draws whose vertices lie on a sphere of that radius around the player's middle.
    private static List<BufferUploader.Draw> drawFrame(ServerPlayer p, float radius) {
        // Notes how many draws BufferUploader has logged, renders one level frame at partial tick
        // 1.0 and looks only at the draws added since. Vertices are measured from the eye-level
        // origin shifted to the player's middle by dy = half height minus eye height; for a
        // standing player that is 0.9 - 1.62 = -0.72. A draw is kept only if every vertex is
        // within 1e-3 of radius.
        int before = BufferUploader.drawn().size();
        Minecraft.getInstance().gameRenderer.renderLevel(new DeltaTracker.DefaultValue(1.0F));
        float dy = p.getBbHeight() * 0.5F - p.getEyeHeight();
        return BufferUploader.drawn().subList(before, BufferUploader.drawn().size()).stream().filter(d -> d.mesh().vertices().stream()
                .allMatch(v -> Math.abs(Math.sqrt(v.x * v.x + (v.y - dy) * (v.y - dy) + v.z * v.z) - radius) < 1e-3)).toList();
    }

    /**
     * Overwrites one int counter in the player's persistent data, where the evolution rules read
     * it.
     */
    private static void put(ServerPlayer p, String key, int value) {
        p.getPersistentData().putInt(key, value);
    }

    /**
     * Replaces the list under key with size entries: random UUID strings when strings is true,
     * empty compounds otherwise. The tests vary only the count.
     */
    private static void listOf(ServerPlayer p, String key, int size, boolean strings) {
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) list.add(strings ? StringTag.valueOf(UUID.randomUUID().toString()) : new CompoundTag());
        p.getPersistentData().put(key, list);
    }

    /**
     * tryEvolve leaves the swap for the next server task, so one tick runs before the check. The
     * result is true only if the target is now held and the source is gone, so a refused evolution
     * and a half swap both read false.
     */
    private static boolean evolves(ServerPlayer p, ManasSkill from, ManasSkill to, String name) {
        SkillEvolution.tryEvolve(p, from, to, name, "Witch of " + name);
        GAME.tick(1);
        return skill(p, to) != null && skill(p, from) == null;
    }

    /**
     * For each sin, the source is mastered and its counter set one short of the rule, then to the
     * rule, and the witch skill is forgotten after each round. Greed counts 10 known subordinate
     * UUIDs, Gluttony 10 eaten names with eaten memories kept at 10, Pride 5 raid wins, and Sloth
     * 1200 still ticks.
     */
    @Test
    void eachSinEvolvesOnlyAtFullMasteryAndOnItsOwnRule() {
        ServerPlayer p = login("Mel6");
        // below defaults to one under at; Sloth alone sets it, to 1198.
        record Rule(ManasSkill from, ManasSkill to, String name, java.util.function.IntConsumer set, int at, int below) {
            Rule(ManasSkill from, ManasSkill to, String name, java.util.function.IntConsumer set, int at) {
                this(from, to, name, set, at, at - 1);
            }
        }
        List<Rule> rules = List.of(
                new Rule(ModSkills.GREED.get(), ModSkills.WITCH_OF_GREED.get(), "Greed", n -> listOf(p, "rezero_known_subordinates", n, true), 10),
                new Rule(ModSkills.GLUTTONY.get(), ModSkills.WITCH_OF_GLUTTONY.get(), "Gluttony", n -> {
                    listOf(p, "rezero_gluttony_eaten_memories", 10, false);
                    listOf(p, "rezero_gluttony_eaten_names", n, false);
                }, 10),
                new Rule(ModSkills.LUST.get(), ModSkills.WITCH_OF_LUST.get(), "Lust", n -> put(p, "rezero_lust_bred_pairs", n), 10),
                new Rule(ModSkills.SLOTH.get(), ModSkills.WITCH_OF_SLOTH.get(), "Sloth", n -> put(p, "rezero_sloth_still_ticks", n), 1200, 1198),
                new Rule(ModSkills.WRATH.get(), ModSkills.WITCH_OF_WRATH.get(), "Wrath", n -> put(p, "rezero_wrath_villager_kills", n), 10),
                new Rule(ModSkills.PRIDE.get(), ModSkills.WITCH_OF_PRIDE.get(), "Pride", n -> put(p, "rezero_pride_raid_wins", n), 5),
                new Rule(ModSkills.ENVY.get(), ModSkills.WITCH_OF_ENVY.get(), "Envy", n -> put(p, "rezero_envy_rbd_deaths", n), 10),
                new Rule(ModSkills.MELANCHOLY_PETRA.get(), ModSkills.WITCH_OF_MELANCHOLY.get(), "Melancholy", n -> { }, 0));
        for (Rule r : rules) {
            mastered(p, r.from());
            // Standing still, the Sloth player counts one more still tick in the tick the check waits for.
            r.set().accept(r.below());
            // When at is 0 the && stops before evolves runs, so Melancholy's round, which has no
            // counter, only checks that a mastered Petra evolves.
            assertFalse(r.at() > 0 && evolves(p, r.from(), r.to(), r.name()), r.name() + " below its rule");
            r.set().accept(r.at());
            assertTrue(evolves(p, r.from(), r.to(), r.name()), r.name());
            // Forgetting the witch lets the Wrath checks below begin with Witch of Wrath unheld.
            SkillAPI.getSkillsFrom(p).forgetSkill(skill(p, r.to()));
        }
        // The rule met (10 villager kills), the source skill stays one point below full mastery, and when the witch skill is held already.
        ManasSkillInstance wrath = mastered(p, ModSkills.WRATH.get());
        wrath.setMastery(ModSkills.WRATH.get().getMaxMastery() - 1);
        // The villager kill counter is still 10 from the loop, so only the missing mastery point
        // stops this evolution.
        assertFalse(evolves(p, ModSkills.WRATH.get(), ModSkills.WITCH_OF_WRATH.get(), "Wrath"), "below full mastery");
        wrath.setMastery(ModSkills.WRATH.get().getMaxMastery());
        SkillAPI.getSkillsFrom(p).learnSkill(ModSkills.WITCH_OF_WRATH.get());
        assertFalse(evolves(p, ModSkills.WRATH.get(), ModSkills.WITCH_OF_WRATH.get(), "Wrath"), "held twice");
    }

    /**
     * Sets up what the Sloth swap must clear or move: a mastered Sloth meeting its 1200 still
     * ticks, 3 passive hands on record, 500 magicule and 300 aura, and 400 ticks of Insanity. It
     * also places one hand stand owned by the player, one owned by a random UUID, and Sloth bound
     * to ability slot (1, 2) in mode 1.
     */
    @Test
    void theSwapClampsEnergyClearsInsanityAndSlothsHandsAndRebindsSlots() {
        ServerPlayer p = login("Mel7");
        mastered(p, ModSkills.SLOTH.get());
        put(p, "rezero_sloth_still_ticks", 1200);
        put(p, "rezero_sloth_passive_hands", 3);
        IExistence ex = TensuraStorages.getExistenceFrom(p);
        ex.setMagicule(500);
        ex.setAura(300);
        Holder<MobEffect> insanity = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.INSANITY.get());
        p.addEffect(new MobEffectInstance(insanity, 400));
        ArmorStand hand = spawn(EntityType.ARMOR_STAND, 10, 0, 0), otherHand = spawn(EntityType.ARMOR_STAND, -10, 0, 0);
        hand.getPersistentData().putUUID("rezero_sloth_passive_hand_owner", p.getUUID());
        otherHand.getPersistentData().putUUID("rezero_sloth_passive_hand_owner", UUID.randomUUID());
        IAbility ability = TensuraStorages.getAbilityFrom(p);
        ability.setAbilitySlot(1, 2, ModSkills.SLOTH.get(), 1);

        SkillEvolution.tryEvolve(p, ModSkills.SLOTH.get(), ModSkills.WITCH_OF_SLOTH.get(), "Sloth", "Witch of Sloth");
        assertNotNull(skill(p, ModSkills.SLOTH.get()), "the swap waits for the next server task");
        // After the tick both energies read 100. The witch starts untoggled at mastery 0, only the
        // player's own hand is gone, the hand count is 0, and the slot holds the witch in mode 0.
        GAME.tick(1);
        assertNull(skill(p, ModSkills.SLOTH.get()));
        ManasSkillInstance witch = skill(p, ModSkills.WITCH_OF_SLOTH.get());
        assertFalse(witch.isToggled());
        assertEquals(0.0, witch.getMastery());
        assertEquals(100.0, ex.getMagicule());
        assertEquals(100.0, ex.getAura());
        assertFalse(p.hasEffect(insanity));
        assertFalse(hand.isAlive());
        assertTrue(otherHand.isAlive());
        assertEquals(0, p.getPersistentData().getInt("rezero_sloth_passive_hands"));
        assertEquals(ModSkills.WITCH_OF_SLOTH.get(), ability.getAbilitySlot(1, 2).getSkill());
        assertEquals(0, ability.getAbilitySlot(1, 2).getMode());
        // The acquisition notice goes out as a system message with the witch skill's name in
        // brackets.
        assertTrue(p.connection.getSent().stream().anyMatch(o -> o instanceof ServerGamePacketListenerImpl.SystemMessage m
                && m.message().getString().equals("[Witch of Sloth] has been acquired.")));
    }

    /**
     * A mastered Hector with its field on becomes Witch of Melancholy within 21 ticks, and the
     * witch comes up toggled, so the field keeps running. Ten ticks later the newest sphere packet
     * carries radius 16, against Hector's 12.
     */
    @Test
    void aMasteredMelancholyBecomesTheWitchKeepingItsField() {
        ServerPlayer p = login("Mel8");
        ManasSkillInstance hector = mastered(p, ModSkills.MELANCHOLY_HECTOR.get());
        SkillAPI.getSkillsFrom(p).toggleSkill(hector);
        GAME.tick(21);
        assertNull(skill(p, ModSkills.MELANCHOLY_HECTOR.get()));
        assertTrue(skill(p, ModSkills.WITCH_OF_MELANCHOLY.get()).isToggled());
        GAME.tick(10);
        assertEquals(16.0F, spheres(p).get(spheres(p).size() - 1).variantTag().getFloat("Radius"));
    }

    /**
     * Hector mode 0 aimed at target, 30 blocks out, hits it and near, 7 blocks to the side, for 28
     * each (100 to 72), but not out at 9 blocks. The struck area therefore reaches past 7 blocks
     * and stops before 9 on that side. The press gives Hector one mastery point.
     */
    @Test
    void longRangeForceFieldSlamsTheAimedCubeAndWithSneakTheDisc() {
        ServerPlayer p = login("Mel9", ModSkills.MELANCHOLY_HECTOR.get(), ModSkills.WITCH_OF_MELANCHOLY.get());
        Mob target = spawn(EntityType.ZOMBIE, 0, 30, 100), near = spawn(EntityType.ZOMBIE, 7, 30, 100), out = spawn(EntityType.ZOMBIE, 9, 30, 100);
        assertEquals("Long-Range Force Field", press(p, ModSkills.MELANCHOLY_HECTOR.get(), 0, target));
        assertEquals(72.0F, target.getHealth());
        assertEquals(72.0F, near.getHealth());
        assertEquals(100.0F, out.getHealth());
        assertEquals(-2.5, near.getDeltaMovement().y);
        assertEquals(4, near.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertEquals(2, near.getEffect(MobEffects.WEAKNESS).getAmplifier());
        assertEquals(1.0, skill(p, ModSkills.MELANCHOLY_HECTOR.get()).getMastery());

        // The witch reaches 60 blocks for 45; sneaking breaks the disc from the aim point up, not the layer below.
        Mob farTarget = spawn(EntityType.ZOMBIE, 0, -55, 100);
        place(3, 0, -55);
        place(0, 3, -55);
        place(0, -1, -55);
        sneakPress(p, ModSkills.WITCH_OF_MELANCHOLY.get(), 0, farTarget);
        // farTarget stands 55 blocks toward -z, beyond the 30 used above, and 45 damage leaves 100
        // - 45 = 55.
        assertEquals(55.0F, farTarget.getHealth());
        assertTrue(p.level().getBlockState(BlockPos.containing(X + 3, Y, Z - 55)).isAir());
        assertTrue(p.level().getBlockState(BlockPos.containing(X, Y + 3, Z - 55)).isAir());
        assertFalse(p.level().getBlockState(BlockPos.containing(X, Y - 1, Z - 55)).isAir());
    }

    /**
     * Mel10 holds Clind and the witch with 120 magicule. Unsneaked mode 0 with no aim moves the
     * user 80 blocks along yaw 0 and takes the pet along but not the stranger. It costs 50
     * magicule, 120 to 70.
     */
    @Test
    void instantTeleportationMovesTheUserAndAlliesOrTheLookedAtTarget() {
        ServerPlayer p = login("Mel10", ModSkills.MELANCHOLY_CLIND.get(), ModSkills.WITCH_OF_MELANCHOLY.get());
        TamableAnimal pet = pet(p);
        Mob stranger = spawn(EntityType.ZOMBIE, 0, -3, 0);
        TensuraStorages.getExistenceFrom(p).setMagicule(120);
        // Looking along +z at nothing: 80 blocks on, at the eyes' block.
        p.moveTo(X, Y, Z, 0, 0);
        assertEquals("Compression: Instant Teleportation", press(p, ModSkills.MELANCHOLY_CLIND.get(), 0, null));
        assertEquals(Z + 80, p.getZ(), 1e-9);
        assertEquals(Y + 1, p.getY(), 1e-9);
        assertEquals(Z + 80, pet.getZ(), 1e-9);
        assertEquals(Z - 3, stranger.getZ(), 1e-9);
        assertEquals(70.0, TensuraStorages.getExistenceFrom(p).getMagicule());

        // With sneak the looked-at target goes instead; a big boss with a target resists all but the witch.
        p.moveTo(X, Y, Z, 0, 0);
        // boss has 300 health and targets the pet. Clind's sneak variant is refused with the guard
        // message, and boss stays at Z + 6; the witch's sneak mode 1 then sends it past Z + 100
        // while the user stays put.
        Mob boss = spawn(EntityType.ZOMBIE, 0, 6, 300);
        boss.setTarget(pet);
        assertEquals("Target is on guard and resisted spatial compression!", sneakPress(p, ModSkills.MELANCHOLY_CLIND.get(), 0, boss));
        assertEquals(Z + 6, boss.getZ(), 1e-9);
        sneakPress(p, ModSkills.WITCH_OF_MELANCHOLY.get(), 1, boss);
        assertEquals(Z, p.getZ(), 1e-9);
        assertTrue(boss.getZ() > Z + 100, "moved along the look: " + boss.getZ());

        // Petra goes 100 blocks; with fewer than 50 magicules the jump is free.
        SkillAPI.getSkillsFrom(p).learnSkill(ModSkills.MELANCHOLY_PETRA.get());
        p.moveTo(X, Y, Z, 0, 0);
        // 70 - 50 = 20 after the first Petra jump; the second, started with 20 left, costs
        // nothing.
        press(p, ModSkills.MELANCHOLY_PETRA.get(), 0, null);
        assertEquals(Z + 100, p.getZ(), 1e-9);
        assertEquals(20.0, TensuraStorages.getExistenceFrom(p).getMagicule());
        press(p, ModSkills.MELANCHOLY_PETRA.get(), 0, null);
        assertEquals(20.0, TensuraStorages.getExistenceFrom(p).getMagicule());
    }

    /**
     * Clind mode 1 with nothing aimed fails with a message and earns no mastery. big at 20 blocks
     * takes 32 (100 to 68) with slowness 4 and wither 2, and small, at default health, is removed
     * rather than damaged. far at 30 blocks is out of Clind's reach, but the witch's mode 2 hits
     * it for 55 (100 to 45).
     */
    @Test
    void dissipationCrushesTheTargetAndErasesASmallOne() {
        ServerPlayer p = login("Mel11", ModSkills.MELANCHOLY_CLIND.get(), ModSkills.WITCH_OF_MELANCHOLY.get());
        assertEquals("No target in sight for Dissipation and Crushing.", press(p, ModSkills.MELANCHOLY_CLIND.get(), 1, null));
        assertEquals(0.0, skill(p, ModSkills.MELANCHOLY_CLIND.get()).getMastery());
        Mob big = spawn(EntityType.ZOMBIE, 0, 20, 100), small = spawn(EntityType.ZOMBIE, 20, 0, 0), far = spawn(EntityType.ZOMBIE, 0, -30, 100);
        assertEquals("Dissipation and Crushing", press(p, ModSkills.MELANCHOLY_CLIND.get(), 1, big));
        assertEquals(68.0F, big.getHealth());
        assertEquals(4, big.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertEquals(2, big.getEffect(MobEffects.WITHER).getAmplifier());
        press(p, ModSkills.MELANCHOLY_CLIND.get(), 1, small);
        assertTrue(small.isRemoved());
        assertEquals("No target in sight for Dissipation and Crushing.", press(p, ModSkills.MELANCHOLY_CLIND.get(), 1, far));
        press(p, ModSkills.WITCH_OF_MELANCHOLY.get(), 2, far);
        assertEquals(45.0F, far.getHealth());
    }

    /**
     * Petra mode 1 on the enemy 10 blocks out takes body 100 to 78 (22) and spirit 100 to 67 (33),
     * adding slowness 5, nausea 1, blindness and weakness. Mode 2 then takes 26 more health (78 to
     * 52) and 46.8 spirit (67 to 20.2).
     */
    @Test
    void compressionHurtsTheLookedAtEnemyElseStrengthensAndMendsAllies() {
        ServerPlayer p = login("Mel12", ModSkills.MELANCHOLY_PETRA.get());
        ManasSkill petra = ModSkills.MELANCHOLY_PETRA.get();
        Mob enemy = spawn(EntityType.ZOMBIE, 0, 10, 100);
        IExistence soul = TensuraStorages.getExistenceFrom(enemy);
        soul.setSpiritualHealth(100);
        assertEquals("Compress Agony: Process Compression", press(p, petra, 1, enemy));
        assertEquals(78.0F, enemy.getHealth());
        assertEquals(67.0, soul.getSpiritualHealth(), 1e-9);
        assertEquals(5, enemy.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertEquals(1, enemy.getEffect(MobEffects.CONFUSION).getAmplifier());
        assertTrue(enemy.hasEffect(MobEffects.BLINDNESS) && enemy.hasEffect(MobEffects.WEAKNESS));
        assertEquals("Compress Agony: Sensation Compression", press(p, petra, 2, enemy));
        assertEquals(52.0F, enemy.getHealth());
        assertEquals(20.2, soul.getSpiritualHealth(), 1e-9);

        // The pet is frozen both ways checked later, no AI and the rezero_frozen flag, then
        // poisoned before its health is dropped to 2.
        TamableAnimal pet = pet(p);
        pet.setNoAi(true);
        pet.getPersistentData().putBoolean("rezero_frozen", true);
        pet.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        pet.setHealth(2);
        // Sneak mode 1 with no aim buffs the user and the pet alike, and the enemy gets no speed.
        sneakPress(p, petra, 1, null);
        for (LivingEntity ally : List.of(p, pet)) {
            assertEquals(400, ally.getEffect(MobEffects.MOVEMENT_SPEED).getDuration());
            assertEquals(1, ally.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier());
            assertTrue(ally.hasEffect(MobEffects.DIG_SPEED) && ally.hasEffect(MobEffects.NIGHT_VISION));
        }
        assertFalse(enemy.hasEffect(MobEffects.MOVEMENT_SPEED));
        // Sneak mode 2 unfreezes and cures the pet, heals it from 2 to its full 10, and adds
        // resistance 2 and absorption 3.
        sneakPress(p, petra, 2, null);
        assertFalse(pet.isNoAi() || pet.getPersistentData().getBoolean("rezero_frozen") || pet.hasEffect(MobEffects.POISON));
        assertEquals(10.0F, pet.getHealth());
        assertEquals(2, pet.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
        assertEquals(3, pet.getEffect(MobEffects.ABSORPTION).getAmplifier());
    }

    /**
     * A 5-damage lava hit on 5 health is lethal, so Vainglory rewrites it: hurt returns false,
     * health goes to 20, fire, poison and fall distance are cleared, and one mastery point is
     * earned. A later 4-damage hit is not lethal and lands normally, 20 to 16. Toggling clears the
     * resurrection flag, after which 100 lava damage kills.
     */
    @Test
    void vaingloryRewritesALethalHitUntilSwitchedOff() {
        ServerPlayer p = login("Mel13", ModSkills.VAINGLORY.get());
        p.setHealth(5);
        p.setRemainingFireTicks(100);
        p.fallDistance = 10;
        p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        assertFalse(p.hurt(p.damageSources().lava(), 5));
        assertEquals(20.0F, p.getHealth());
        assertFalse(p.isOnFire() || p.hasEffect(MobEffects.POISON));
        assertEquals(0.0F, p.fallDistance);
        assertEquals(1.0, skill(p, ModSkills.VAINGLORY.get()).getMastery());
        assertEquals("Your death was rewritten by Vainglory.", TestGame.actionBar(p));
        p.hurt(p.damageSources().lava(), 4);
        assertEquals(16.0F, p.getHealth());

        SkillAPI.getSkillsFrom(p).toggleSkill(skill(p, ModSkills.VAINGLORY.get()));
        assertFalse(p.getPersistentData().getBoolean("rezero_vainglory_resurrection"));
        p.hurt(p.damageSources().lava(), 100);
        assertFalse(p.isAlive());
    }

    /**
     * near at 10 blocks gets 200 ticks of blindness, darkness, slowness 1 and nausea 1; far at 20
     * and the user get none.
     */
    @Test
    void shamakDarkensEveryoneWithinFifteenBlocksInItsOnlyMode() {
        ServerPlayer p = login("Mel14", ModSkills.SHAMAK.get());
        Mob near = spawn(EntityType.ZOMBIE, 10, 0, 0), far = spawn(EntityType.ZOMBIE, 0, 20, 0);
        press(p, ModSkills.SHAMAK.get(), 0, null);
        assertEquals(200, near.getEffect(MobEffects.BLINDNESS).getDuration());
        assertTrue(near.hasEffect(MobEffects.DARKNESS));
        assertEquals(1, near.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertEquals(1, near.getEffect(MobEffects.CONFUSION).getAmplifier());
        assertFalse(far.hasEffect(MobEffects.BLINDNESS) || p.hasEffect(MobEffects.BLINDNESS));
        assertEquals("A 5[Shamak] Darkness envelops the area...", TestGame.actionBar(p));
    }

    /**
     * Sums current health, so a redirected hit can be seen landing on one of several entities
     * without knowing which.
     */
    private static float health(List<? extends LivingEntity> entities) {
        return (float) entities.stream().mapToDouble(LivingEntity::getHealth).sum();
    }

    /**
     * Vainglory mode 1 on forgetful writes a forget-until time 6000 ticks past now. After that it
     * cannot take the user as target, and its swing does no harm. Sneak mode 1 on the pig implants
     * devotion, which also blocks targeting the user.
     */
    @Test
    void theForgetfulTheDevotedAndTheSenseSwappedLeaveTheUserAlone() {
        ServerPlayer p = login("Mel15", ModSkills.VAINGLORY.get());
        ManasSkill vain = ModSkills.VAINGLORY.get();
        Mob forgetful = spawn(EntityType.ZOMBIE, 5, 0, 0), pig = spawn(EntityType.PIG, 0, 6, 0);
        assertEquals("Memory Manipulation: Existence Erased from Memory", press(p, vain, 1, forgetful));
        assertEquals(GAME.server.overworld().getGameTime() + 6000, forgetful.getPersistentData().getLong("rezero_vainglory_forgot_until"));
        forgetful.setTarget(p);
        assertNull(forgetful.getTarget());
        forgetful.doHurtTarget(p);
        assertEquals(20.0F, p.getHealth());
        assertEquals("Memory Manipulation: Fabricated Devotion Implanted", sneakPress(p, vain, 1, pig));
        pig.setTarget(p);
        assertNull(pig.getTarget());

        Mob swapped = spawn(EntityType.ZOMBIE, -5, 0, 0), other = spawn(EntityType.ZOMBIE, -8, 0, 0);
        // The user turns to yaw 180 before the unaimed mode 2 press; swapped, 5 blocks toward -x,
        // gets a sense swap lasting 700 ticks.
        p.moveTo(X, Y, Z, 180, 0);
        assertEquals("Sense Manipulation: Perception Swapped", press(p, vain, 2, null));
        assertEquals(GAME.server.overworld().getGameTime() + 700, swapped.getPersistentData().getLong("rezero_vainglory_sense_swapped_until"));
        // The swapped zombie gets some target other than the user and the pig, and a later
        // setTarget(p) is turned away too.
        assertTrue(swapped.getTarget() != null && swapped.getTarget() != p && swapped.getTarget() != pig);
        swapped.setTarget(p);
        assertTrue(swapped.getTarget() != null && swapped.getTarget() != p);
        float others = health(List.of(forgetful, other));
        // Its attack on the user leaves the user at 20, while forgetful and other together lose
        // exactly the zombie's attack damage.
        swapped.doHurtTarget(p);
        assertEquals(20.0F, p.getHealth());
        assertEquals(others - (float) swapped.getAttributeValue(Attributes.ATTACK_DAMAGE), health(List.of(forgetful, other)), 1e-4);

        // Every 10 ticks the devoted pig takes up what the user last hit.
        Mob prey = spawn(EntityType.VILLAGER, 0, -6, 0);
        p.attack(prey);
        GAME.tick(10);
        assertEquals(prey, pig.getTarget());
    }

    /**
     * Sneak mode 0 needs an aim target. On buried, 10 blocks out, it sinks it 4 blocks (Y to Y -
     * 4), takes 35 health (100 to 65) and adds slowness 6.
     */
    @Test
    void phenomenonMemoryAndWitchbeastManipulation() {
        ServerPlayer p = login("Mel16", ModSkills.VAINGLORY.get()), other = login("Mel17");
        ManasSkill vain = ModSkills.VAINGLORY.get();
        other.moveTo(X - 5, Y, Z);
        assertEquals("Look at a target to bury them into the ground.", sneakPress(p, vain, 0, null));
        Mob buried = spawn(EntityType.ZOMBIE, 0, 10, 100);
        assertEquals("Phenomenon Manipulation: Buried into the Earth", sneakPress(p, vain, 0, buried));
        assertEquals(Y - 4, buried.getY());
        assertEquals(65.0F, buried.getHealth());
        assertEquals(6, buried.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());

        // Unsneaked: allies healed, projectiles gone, the looked-at enemy sent 48 blocks away.
        p.setHealth(5);
        Projectile arrow = projectile(buried, 3, 1, 0);
        Mob pushed = spawn(EntityType.ZOMBIE, 0, 10, 0);
        // pushed starts at Z + 10 and ends at Z + 58, 48 blocks farther along the look; the user's
        // 5 health goes back to 20 and the arrow owned by buried is removed.
        assertEquals("Phenomenon Manipulation: Reality Rewritten", press(p, vain, 0, pushed));
        assertEquals(20.0F, p.getHealth());
        assertTrue(arrow.isRemoved());
        assertEquals(Z + 58, pushed.getZ(), 1e-6);

        // A player's soul resists devotion and forgets instead.
        assertEquals("Memory Manipulation: Existence Erased from Memory", sneakPress(p, vain, 1, other));
        assertTrue(p.connection.getSent().stream().anyMatch(o -> o instanceof ClientboundSetActionBarTextPacket a
                && a.text().getString().startsWith("Target's Soul resisted full memory fabrication")));
        assertEquals(p.getUUID(), other.getPersistentData().getUUID("rezero_vainglory_forgot_owner"));

        // Every monster within 48 (the buried one and this one, not the pushed one) is controlled and sent at the target.
        Mob pig = spawn(EntityType.PIG, 0, -10, 0), beast = spawn(EntityType.ZOMBIE, 20, 0, 0);
        // beast, 20 blocks off, now targets pig, the one looked at, with the user recorded as its
        // owner.
        assertEquals("Witchbeast Manipulation: Directed 2 Witchbeasts", press(p, vain, 3, pig));
        assertEquals(pig, beast.getTarget());
        assertEquals(p.getUUID(), beast.getPersistentData().getUUID("rezero_vainglory_beast_owner"));

        // With sneak and no great beast alive, three Great Rabbit markers stand at the aim point and become rabbits
        // controlled and set on the one looked at; with one alive, it is brought there.
        p.moveTo(X, Y, Z, 90, 0);
        assertEquals("Witchbeast Manipulation: Witchbeasts Brought Forth", sneakPress(p, vain, 3, null));
        GAME.tick(1);
        List<Mob> rabbits = p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(40),
                e -> e.getPersistentData().getBoolean("rezero_great_rabbit"));
        spawned.addAll(rabbits);
        assertEquals(3, rabbits.size());
        for (Mob r : rabbits) {
            assertEquals(p.getUUID(), r.getPersistentData().getUUID("rezero_vainglory_beast_owner"));
            assertEquals(other, r.getTarget());
        }
        // A second sneak press with rabbits alive brings one of them to other's x position.
        sneakPress(p, vain, 3, null);
        assertTrue(rabbits.stream().anyMatch(r -> Math.abs(r.getX() - other.getX()) < 1e-6));
    }
}
