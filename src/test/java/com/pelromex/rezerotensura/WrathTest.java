/*
 * Tests for the Wrath and Witch of Wrath skills, run on a live test server at a fixed spot far out
 * in the overworld. Each test logs in players and spawns entities through the helpers, which
 * record them in the instance lists. It then drives the skill by key presses, toggles, mode
 * scrolling and game ticks, and checks action-bar text, persistent tags, health and spiritual
 * health. After every test, cleanUp discards the spawned entities and whatever they produced,
 * removes the players, and runs the authority-mark restore captured when the test instance was
 * built. JUnit makes a fresh instance for each test method by default, so each test restores its
 * own snapshot.
 */
package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import com.pelromex.rezerotensura.registry.ModSkills;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.pririrex.iseng.events.WrathSkillHandler;
import net.pririrex.iseng.init.ModEntities;
import net.pririrex.iseng.world.AuthorityWorldData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WrathTest {
    /**
     * The .5 places spawned entities in the middle of a block, so BlockPos.containing on a
     * position offset by whole blocks lands on a predictable block, as the Fear flee check relies
     * on.
     */
    private static final double X = 14000.5, Y = 64.0, Z = 14000.5;
    private static final ServerLevel LEVEL = TestGame.GAME.server.overworld();
    private final List<Entity> spawned = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Captured at construction, before the test body runs, so running it afterwards puts back the
     * marks that existed before the test touched them.
     */
    private final Runnable marks = TestGame.authorityMarks();

    @AfterEach
    void cleanUp() {
        // What was spawned here and what it brought (lightning bolts) goes; the authority marks go back as they were.
        LEVEL.getEntitiesOfClass(Entity.class, new AABB(X - 100, -128, Z - 100, X + 100, 320, Z + 100), e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        spawned.forEach(Entity::discard);
        players.forEach(p -> TestGame.GAME.server.getPlayerList().remove(p));
        marks.run();
    }

    /**
     * Offsets only along x. A null skill gives a player without Wrath, as the villager-kill test
     * needs.
     */
    private ServerPlayer player(String name, double dx, ManasSkill skill) {
        ServerPlayer p = TestGame.GAME.login(name);
        players.add(p);
        p.moveTo(X + dx, Y, Z);
        if (skill != null) SkillAPI.getSkillsFrom(p).learnSkill(skill);
        return p;
    }

    /**
     * Entities all stand at height Y. Recording each one in spawned is what lets cleanUp discard
     * it even after it has moved outside the box.
     */
    private <T extends Entity> T spawn(EntityType<T> type, double dx, double dz) {
        T e = type.create(LEVEL);
        e.moveTo(X + dx, Y, Z + dz);
        LEVEL.addFreshEntity(e);
        spawned.add(e);
        return e;
    }

    /**
     * The same lookup serves players holding Wrath and those holding Witch of Wrath, so every
     * helper below works for both skills.
     */
    private static ManasSkillInstance wrath(ServerPlayer p) {
        return WrathSkillHandler.getAnyWrathInstance(p);
    }

    // A skill key press in the instance's current mode, as the client sends it.
    private static void press(ServerPlayer p) {
        // Reading the current mode makes the press act on whichever mode scrollTo or earlier
        // presses left the instance in.
        ManasSkillInstance inst = wrath(p);
        SkillAPI.getSkillsFrom(p).pressSkill(inst, 0, inst.getMode());
    }

    private static void toggle(ServerPlayer p) {
        SkillAPI.getSkillsFrom(p).toggleSkill(wrath(p));
    }

    /**
     * The instance is fetched again on every step and always scrolled forward, so the helper ends
     * on the first visit to the wanted mode.
     */
    private static void scrollTo(ServerPlayer p, int mode) {
        while (wrath(p).getMode() != mode) SkillAPI.getSkillsFrom(p).scrollMode(wrath(p), true);
    }

    /**
     * The tests treat 100 as the value of an entity that spiritual damage has not touched.
     */
    private static double spirit(LivingEntity e) {
        return TensuraStorages.getExistenceFrom(e).getSpiritualHealth();
    }

    private static void tick(int n) {
        TestGame.GAME.tick(n);
    }

    @Test
    void rangePressStepsThroughSixSizesAndBackWithSneak() {
        ServerPlayer p = player("Wrath1", 0, ModSkills.WRATH.get());
        List<String> ranges = new ArrayList<>();
        // The range before the first press is 5, so six presses run 10 to 50 and then wrap back to
        // 5.
        for (int i = 0; i < 6; i++) {
            press(p);
            ranges.add(TestGame.actionBar(p));
        }
        assertEquals(List.of(10, 20, 30, 40, 50, 5).stream().map(r -> "§8[Wrath]§r Range: " + r + "x" + r).toList(), ranges);
        assertSame(SoundEvents.UI_BUTTON_CLICK.value(), LEVEL.getPlayedSounds().getLast().sound());
        // While sneaking, a press steps backwards: from 5 it wraps to 50, and the next press goes
        // down to 40.
        p.setShiftKeyDown(true);
        press(p);
        assertEquals("§8[Wrath]§r Range: 50x50", TestGame.actionBar(p));
        press(p);
        assertEquals(40, WrathSkillHandler.getSelectedRange(p));
    }
    @Test
    void soulWashingPressCyclesEmotionsAndSneakTurnsItOffAndFreesMobs() {
        ServerPlayer p = player("Wrath2", 0, ModSkills.WRATH.get());
        // Mode 1 is soul washing, and the instance tag's "mode" key mirrors the skill mode.
        scrollTo(p, 1);
        assertEquals(1, wrath(p).getOrCreateTag().getInt("mode"));
        List<String> bars = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            press(p);
            bars.add(TestGame.actionBar(p));
        }
        assertEquals(List.of("§8[Wrath]§r Switched to §5Fear", "§8[Wrath]§r Switched to §cAnger",
                "§8[Wrath]§r Switched to §aHappiness", "§8[Wrath]§r Switched to §5Fear"), bars);
        // Each of the four emotion presses counted for mastery, so the value ends at 4.0.
        assertEquals(4.0, wrath(p).getMastery());

        Zombie mine = spawn(EntityType.ZOMBIE, 3, 0);
        Zombie far = spawn(EntityType.ZOMBIE, 40, 0);
        tick(1);
        assertTrue(WrathSkillHandler.isSoulWashed(mine));
        assertFalse(WrathSkillHandler.isSoulWashed(far));
        // The far zombie is marked washed by hand under a random caster, so that the disable step
        // can show it frees only the caster's own mobs.
        far.getPersistentData().putLong(WrathSkillHandler.TAG_SOULWASH_UNTIL, LEVEL.getGameTime() + 100);
        far.getPersistentData().putUUID(WrathSkillHandler.TAG_SOULWASH_CASTER, UUID.randomUUID());

        p.setShiftKeyDown(true);
        press(p);
        assertEquals("§8[Wrath]§r SoulWashing: Disabled", TestGame.actionBar(p));
        assertFalse(WrathSkillHandler.isSoulWashed(mine));
        assertTrue(WrathSkillHandler.isSoulWashed(far));
        // The sneak press that turns washing off adds no mastery.
        assertEquals(4.0, wrath(p).getMastery());
        p.setShiftKeyDown(false);
        // After a tick with washing off, the zombie is not washed again.
        tick(1);
        assertFalse(WrathSkillHandler.isSoulWashed(mine));
        // Turning washing back on always starts the cycle at Fear.
        press(p);
        assertEquals("§8[Wrath]§r Switched to §5Fear", TestGame.actionBar(p));
    }
    @Test
    void emotionsMakeMobsFleeFightOtherMobsOrStayCalm() {
        ServerPlayer p = player("Wrath3", 0, ModSkills.WRATH.get());
        Zombie zombie = spawn(EntityType.ZOMBIE, 3, 0);
        Pig pig = spawn(EntityType.PIG, 5, 0);
        // The caster's tamed wolf, nearest to the zombie, is left out of the washing and of Anger's targets.
        Wolf wolf = spawn(EntityType.WOLF, 4, 0);
        wolf.tame(p);
        zombie.setTarget(p);
        scrollTo(p, 1);
        press(p);
        tick(10);
        assertFalse(WrathSkillHandler.isSoulWashed(wolf));
        CompoundTag tag = zombie.getPersistentData();
        assertEquals(WrathSkillHandler.EMOTION_FEAR, tag.getInt(WrathSkillHandler.TAG_SOULWASH_EMOTION));
        assertEquals(p.getUUID(), tag.getUUID(WrathSkillHandler.TAG_SOULWASH_CASTER));
        // Fear: the old target is dropped, none is taken, no hit lands, and it runs 10 blocks away
        // from the nearest entity (the pig, 2 blocks east).
        assertNull(zombie.getTarget());
        zombie.setTarget(p);
        assertNull(zombie.getTarget());
        float health = p.getHealth();
        assertFalse(zombie.doHurtTarget(p));
        assertEquals(health, p.getHealth());
        // The zombie at X+3 flees from the pig at X+5, so its path ends 10 blocks west, at X+3-10
        // = X-7.
        assertEquals(BlockPos.containing(X + 3 - 10, Y, Z), zombie.getNavigation().getTargetPos());

        // Anger: it goes for the nearest mob and hits it, never a player.
        press(p);
        tick(20);
        // The pig is 5 blocks away and the wolf only 4, so picking the pig shows the caster's
        // tamed wolf is skipped as a target.
        assertSame(pig, zombie.getTarget());
        assertTrue(pig.getHealth() < pig.getMaxHealth());
        // Anger holds on to the chosen mob: neither the player nor the wolf can replace it as the
        // target.
        zombie.setTarget(p);
        zombie.setTarget(wolf);
        assertSame(pig, zombie.getTarget());

        // Happiness: calm and harmless.
        press(p);
        tick(2);
        assertNull(zombie.getTarget());
        assertFalse(zombie.isAggressive());
        zombie.setTarget(pig);
        assertNull(zombie.getTarget());
        health = pig.getHealth();
        assertFalse(zombie.doHurtTarget(pig));
        assertEquals(health, pig.getHealth());

        // Mastery each second while the emotion is on, once the last message is 45 ticks old.
        double mastery = wrath(p).getMastery();
        tick(80);
        // 80 ticks are enough to clear the 45-tick wait after the Happiness message and still
        // leave at least one whole second of gain.
        assertTrue(wrath(p).getMastery() >= mastery + 1);
        // The tag runs out 15 ticks after the caster leaves.
        players.remove(p);
        TestGame.GAME.server.getPlayerList().remove(p);
        // 16 ticks is one more than the 15-tick expiry, so the tag must be gone by now.
        tick(16);
        assertFalse(WrathSkillHandler.isSoulWashed(zombie));
    }
    @Test
    void hitOnToggledWrathPlayerHitsEveryoneInRangeAndArchbishopSharesWithin15() {
        // The archbishop joins only while no one holds Wrath: the world's mark is cleared for it.
        AuthorityWorldData authorities = AuthorityWorldData.get(LEVEL);
        // The old mark is saved and written back right after the spawn, so the rest of the test
        // sees the world unchanged.
        boolean marked = authorities.isMarkedObtained("wrath");
        authorities.setObtained("wrath", false);
        Mob boss = spawn(ModEntities.ZOMBIE_WRATH.get(), 0, 30);
        authorities.setObtained("wrath", marked);
        Pig byBoss = spawn(EntityType.PIG, 10, 30);
        Pig pastBoss = spawn(EntityType.PIG, 17, 30);
        // The pig 10 blocks from the boss loses the same 4 as the boss, from 10 down to 6. The pig
        // 17 away stays at 10, which shows sharing stops at 15 blocks.
        assertTrue(boss.hurt(LEVEL.damageSources().magic(), 4.0f));
        assertEquals(6.0f, byBoss.getHealth());
        assertEquals(10.0f, pastBoss.getHealth());

        ServerPlayer p = player("Wrath4", 0, ModSkills.WRATH.get());
        toggle(p);
        assertTrue(p.getPersistentData().getBoolean(WrathSkillHandler.TAG_WRATH_TOGGLE));
        Zombie attacker = spawn(EntityType.ZOMBIE, 2, 0);
        Pig near = spawn(EntityType.PIG, 0, 4);
        Pig far = spawn(EntityType.PIG, 0, 8);
        Wolf wolf = spawn(EntityType.WOLF, 0, -4);
        wolf.tame(p);
        // The zombie's 3 damage to the player, taking 20 down to 17, reaches the attacker (20 to
        // 17) and the pig 4 blocks away (10 to 7). The pig 8 away is outside the range and keeps
        // 10.
        assertTrue(attacker.doHurtTarget(p));
        assertEquals(17.0f, p.getHealth());
        assertEquals(17.0f, attacker.getHealth());
        assertEquals(7.0f, near.getHealth());
        assertEquals(10.0f, far.getHealth());
        assertEquals(8.0f, wolf.getHealth());
    }
    @Test
    void spiritualHurtOnToggledWrathPlayerLowersEveryoneInRangeByItsOwnEpRule() {
        ServerPlayer p = player("Wrath5", 0, ModSkills.WRATH.get());
        p.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(900.0);
        toggle(p);
        Zombie near = spawn(EntityType.ZOMBIE, 2, 0);
        Pig weak = spawn(EntityType.PIG, 0, 3);
        Zombie far = spawn(EntityType.ZOMBIE, 8, 0);
        Wolf wolf = spawn(EntityType.WOLF, 0, -3);
        wolf.tame(p);
        TensuraStorages.getExistenceFrom(weak).setSpiritualHealth(30.0);
        // 10 + 0.05 of the Wrath player's max EP (900 + 100) = 60, to each one in the 5-block range.
        assertTrue(TensuraEntityEvents.spiritualHurt(p, far, 10.0, 0.05, LEVEL.damageSources().magic()));
        assertEquals(40.0, spirit(p));
        assertEquals(40.0, spirit(near));
        assertEquals(0.0, spirit(weak));
        assertEquals(100.0, spirit(far));
        assertEquals(100.0, spirit(wolf));
    }
    @Test
    void witchOfWrathHitsHealAndPushInsteadAndBringADisasterAtMostEverySecond() {
        ServerPlayer p = player("Wrath6", 0, ModSkills.WITCH_OF_WRATH.get());
        toggle(p);
        // A yaw of -90 faces +x, toward the zombie, so the knockback shows up as a positive x
        // velocity of 0.9.
        p.setYRot(-90.0f);
        Zombie zombie = spawn(EntityType.ZOMBIE, 2, 0);
        zombie.setHealth(5.0f);
        LEVEL.getSentParticles().clear();
        p.attack(zombie);
        assertEquals(17.0f, zombie.getHealth());
        assertEquals(0.9, zombie.getDeltaMovement().x, 1.0E-6);
        long struck = LEVEL.getGameTime();
        assertEquals(struck, p.getPersistentData().getLong(WrathSkillHandler.TAG_LAST_DISASTER_TICK));
        List<Vec3> disaster = new ArrayList<>(LEVEL.getEntitiesOfClass(LightningBolt.class, p.getBoundingBox().inflate(40.0, 200.0, 40.0)).stream().map(Entity::position).toList());
        LEVEL.getSentParticles().stream().filter(s -> s.type() == ParticleTypes.LAVA || s.type() == ParticleTypes.EXPLOSION_EMITTER
                || s.type() == ParticleTypes.SNOWFLAKE).forEach(s -> disaster.add(new Vec3(s.x(), s.y(), s.z())));
        assertFalse(disaster.isEmpty());
        for (Vec3 at : disaster) {
            double d = Math.hypot(at.x - p.getX(), at.z - p.getZ());
            // Disasters are expected 12 to 36 blocks from the player horizontally, with 3 blocks
            // of slack for spread.
            assertTrue(d >= 12.0 - 3.0 && d <= 36.0 + 3.0, "disaster " + d + " blocks away");
        }

        // 2.5 times a hit of 6 heals 15; within 20 ticks no second disaster.
        tick(10);
        p.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(6.0);
        zombie.setHealth(1.0f);
        p.attack(zombie);
        // 2.5 times 6 is 15, so the zombie goes from 1 to 16 health. The disaster tick is
        // unchanged because only 10 ticks have passed.
        assertEquals(16.0f, zombie.getHealth());
        assertEquals(struck, p.getPersistentData().getLong(WrathSkillHandler.TAG_LAST_DISASTER_TICK));
        tick(10);
        p.attack(zombie);
        // At 20 ticks the next hit brings a disaster again and records the new tick.
        assertEquals(struck + 20, p.getPersistentData().getLong(WrathSkillHandler.TAG_LAST_DISASTER_TICK));

        // Spiritual damage from the zombie onto the toggled witch returns false, and the zombie's
        // spiritual health stays untouched at 100.
        assertFalse(TensuraEntityEvents.spiritualHurt(zombie, p, 10.0, 0.0, LEVEL.damageSources().magic()));
        assertEquals(100.0, spirit(zombie));

        // Her arrow (3 blocks a tick: 6) is removed, her trident (8) kept; both heal.
        Arrow arrow = spawn(EntityType.ARROW, 1, 0);
        ThrownTrident trident = spawn(EntityType.TRIDENT, 1, 0);
        arrow.setOwner(p);
        trident.setOwner(p);
        arrow.setDeltaMovement(3.0, 0.0, 0.0);
        zombie.setHealth(1.0f);
        arrow.onHit(new EntityHitResult(zombie));
        assertTrue(arrow.isRemoved());
        assertEquals(16.0f, zombie.getHealth());
        zombie.setHealth(1.0f);
        trident.onHit(new EntityHitResult(zombie));
        assertFalse(trident.isRemoved());
        // 2.5 times the trident's 8 is 20, so 1 + 20 is capped at the zombie's maximum of 20.
        assertEquals(20.0f, zombie.getHealth());
    }
    @Test
    void tenVillagerKillsAtFullMasteryTurnWrathIntoWitchOfWrath() {
        ServerPlayer p = player("Wrath7", 0, ModSkills.WRATH.get());
        p.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(100.0);
        wrath(p).setMastery(wrath(p).getSkill().getMaxMastery());
        // An attack damage of 100 kills each villager in one hit, and full mastery is set first
        // because the evolution needs it.
        for (int i = 0; i < 9; i++) p.attack(spawn(EntityType.VILLAGER, 2, i));
        // A villager dying with no killer counts for the nearest Wrath holder within 24 blocks.
        spawn(EntityType.VILLAGER, 20, 0).hurt(LEVEL.damageSources().magic(), 100.0f);
        assertEquals(10, p.getPersistentData().getInt(WrathSkillHandler.TAG_WRATH_VILLAGER_KILLS));
        // The thresholds themselves are in MelancholyTest's grouped evolution rules.
        tick(21);
        assertFalse(SkillUtils.hasSkill(p, ModSkills.WRATH.get()));
        assertTrue(SkillUtils.hasSkill(p, ModSkills.WITCH_OF_WRATH.get()));
        assertTrue(p.connection.getSent().stream().anyMatch(m -> m instanceof ServerGamePacketListenerImpl.SystemMessage msg
                && msg.message().getString().equals("[Witch of Wrath] has been acquired.")));
    }
    @Test
    void sharedHitsAreNotSharedAgainUntoggledWitchHitsAndMasteryWaitsForMessages() {
        ServerPlayer a = player("Wrath8", 0, ModSkills.WRATH.get());
        ServerPlayer b = player("Wrath9", 2, ModSkills.WITCH_OF_WRATH.get());
        ServerPlayer plain = player("Wrath10", -30, null);
        toggle(a);
        toggle(b);
        Zombie zombie = spawn(EntityType.ZOMBIE, -2, 0);
        Pig onlyByB = spawn(EntityType.PIG, 6.5, 0);
        assertTrue(zombie.doHurtTarget(a));
        // The zombie's hit on a is shared to b, 2 blocks away, who drops from 20 to 17. The pig is
        // 4.5 blocks from b but 6.5 from a, and it keeps 10, so b does not share the hit a second
        // time.
        assertEquals(17.0f, b.getHealth());
        assertEquals(10.0f, onlyByB.getHealth());

        toggle(b);
        tick(20);
        b.attack(zombie);
        // The share already took the zombie to 17. Untoggled, the witch's plain hit of the default
        // 1 damage lowers it to 16 instead of healing it.
        assertEquals(16.0f, zombie.getHealth());

        // A villager dying with no killer is not counted for a nearest player without Wrath.
        spawn(EntityType.VILLAGER, -28, 0).hurt(LEVEL.damageSources().magic(), 100.0f);
        assertEquals(0, plain.getPersistentData().getInt(WrathSkillHandler.TAG_WRATH_VILLAGER_KILLS));
        assertEquals(0, a.getPersistentData().getInt(WrathSkillHandler.TAG_WRATH_VILLAGER_KILLS));

        // No tick mastery within 45 ticks of an action-bar message.
        press(a);
        double mastery = wrath(a).getMastery();
        tick(40);
        assertEquals(mastery, wrath(a).getMastery());
        // 80 ticks in all clears the 45-tick wait after the press's message.
        tick(40);
        assertTrue(wrath(a).getMastery() > mastery);
    }
    @Test
    void disastersAreLightningFireALaunchOrFrostOnThoseAroundThem() {
        ServerPlayer p = player("Wrath11", 0, ModSkills.WITCH_OF_WRATH.get());
        toggle(p);
        Zombie healed = spawn(EntityType.ZOMBIE, 2, 0);
        // With no ground here, disasters land at the bottom of the world: zombies 12 apart cover it.
        List<Zombie> around = new ArrayList<>();
        // Steps of 12 from -36 to 36 give a 7 by 7 grid of 49 zombies across the 12 to 36 block
        // ring where disasters fall.
        for (int dx = -36; dx <= 36; dx += 12) {
            for (int dz = -36; dz <= 36; dz += 12) {
                Zombie z = spawn(EntityType.ZOMBIE, dx, dz);
                z.moveTo(z.getX(), LEVEL.getMinBuildHeight(), z.getZ());
                // Over 128 blocks from the player, they would despawn.
                z.setPersistenceRequired();
                around.add(z);
            }
        }
        Set<String> kinds = new TreeSet<>();
        // Each round waits 20 ticks so the disaster spacing allows a new one, and the loop stops
        // as soon as all four kinds are seen or after 100 rounds.
        for (int i = 0; i < 100 && kinds.size() < 4; i++) {
            tick(20);
            // Resetting health, fire, frost and motion each round means the checks below see only
            // the latest disaster's effects.
            around.forEach(z -> {
                z.setHealth(20.0f);
                z.clearFire();
                z.setTicksFrozen(0);
                z.setDeltaMovement(Vec3.ZERO);
            });
            p.attack(healed);
            if (!LEVEL.getEntitiesOfClass(LightningBolt.class, p.getBoundingBox().inflate(40.0, 200.0, 40.0)).isEmpty()) kinds.add("lightning");
            for (Zombie z : around) {
                // Lava and launch each take 14 from 20, leaving 6, and frost takes 12, leaving 8.
                // A launch also sets an upward velocity of exactly 0.85.
                if (z.isOnFire() && z.getHealth() == 6.0f) kinds.add("lava");
                if (z.getDeltaMovement().y == 0.85 && z.getHealth() == 6.0f) kinds.add("launch");
                if (z.isFullyFrozen() && z.getHealth() == 8.0f) kinds.add("frost");
            }
        }
        assertEquals(Set.of("frost", "launch", "lava", "lightning"), kinds);
        // The zombie that is hit each round is healed and capped at its 20 maximum.
        assertEquals(20.0f, healed.getHealth());
    }
}
