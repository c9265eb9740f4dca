/*
 * Drives Pride's curse rings and Witch of Pride's judgement through real skill presses on the
 * shared TestGame server, then checks the results in action-bar text, persistent NBT, effects,
 * attributes and mastery. login and spawn record every player and mob in per-test lists, and
 * cleanUp discards them after each test along with the Runnable taken from
 * TestGame.authorityMarks. press aims the player at a target, or straight up at nothing, and
 * returns the action bar. Sneak presses go through TestGame.sneaking. Ring bookkeeping lives in
 * the owner's RINGS list and in keys on each target, and most assertions read those tags directly.
 */
package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.pelromex.rezerotensura.registry.ModSkills;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Pride's curse rings and the Witch of Pride's judgement, played at x=z=12000 by players "Pride1".."Pride3". */
class PrideTest {
    private static final Launcher GAME = TestGame.GAME;
    private static final double X = 12000.5, Y = 64, Z = 12000.5;
    /**
     * CURSED is read off targets and RINGS off the owner. getList(RINGS, 10) asks for compound
     * entries, and getList(..., 8) below asks for strings.
     */
    private static final String CURSED = "rezero_pride_cursed", RINGS = "rezero_pride_active_rings";
    private final List<Entity> spawned = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Captured when the instance is built, and JUnit builds a new instance for each test, so every
     * test runs its own Runnable in cleanUp.
     */
    private final Runnable marks = TestGame.authorityMarks();

    @AfterEach
    void cleanUp() {
        // Mobs are discarded before their owners log out, and marks runs last, after every player
        // added through login is gone.
        spawned.forEach(Entity::discard);
        players.forEach(p -> GAME.server.getPlayerList().remove(p));
        marks.run();
    }

    private ServerPlayer login(String name, ManasSkill skill) {
        ServerPlayer p = TestGame.login(name);
        players.add(p);
        p.moveTo(X, Y, Z, 0, 0);
        // A null skill gives a plain player, used below as a victim, killer or bystander.
        if (skill != null) SkillAPI.getSkillsFrom(p).learnSkill(skill);
        return p;
    }

    private <T extends LivingEntity> T spawn(EntityType<T> type, double dx, double dz, double maxHealth) {
        T e = TestGame.spawn(type, X + dx, Y, Z + dz, maxHealth);
        spawned.add(e);
        return e;
    }

    private static ManasSkillInstance skill(ServerPlayer p, ManasSkill skill) {
        // Returns null when the player no longer holds the skill, which the evolution test uses to
        // see that Pride is gone.
        return SkillAPI.getSkillsFrom(p).getSkill(skill).orElse(null);
    }

    // Looks at the entity (or straight up at nothing) and presses the skill in that mode.
    private static String press(ServerPlayer p, ManasSkill skill, int mode, Entity lookAt) {
        if (lookAt != null) p.lookAt(EntityAnchorArgument.Anchor.EYES, lookAt.getEyePosition());
        else p.moveTo(X, Y, Z, 0, -90);
        SkillAPI.getSkillsFrom(p).pressSkill(skill(p, skill), 0, mode);
        // Whatever the skill last wrote to the action bar is the press's result.
        return TestGame.actionBar(p);
    }

    private static String sneakPress(ServerPlayer p, ManasSkill skill, int mode, Entity lookAt) {
        return TestGame.sneaking(p, () -> press(p, skill, mode, lookAt));
    }

    private static boolean cursed(Entity e) {
        return e.getPersistentData().getBoolean(CURSED);
    }

    private static int rings(ServerPlayer p) {
        // Counts ring entries, not rings: a boss entry holds three, as the Count sum at the end of
        // the budget test shows.
        return p.getPersistentData().getList(RINGS, 10).size();
    }

    @Test
    void pressBindsTheLookedAtMobAsAPuppetAndPressingAgainRecallsIt() {
        ServerPlayer p = login("Pride1", ModSkills.PRIDE.get());
        Mob pig = spawn(EntityType.PIG, 4, 0, 0);
        // Mode picks the ring type, and 2 is recorded as rezero_pride_ring_type. A bind leaves one
        // ring of ten in use, hence 9/10 left.
        String msg = press(p, ModSkills.PRIDE.get(), 2, pig);

        CompoundTag t = pig.getPersistentData();
        assertTrue(cursed(pig));
        assertEquals(p.getUUID(), t.getUUID("rezero_pride_curse_owner"));
        assertEquals(2, t.getInt("rezero_pride_ring_type"));
        assertEquals(1, t.getInt("rezero_pride_ring_count"));
        // The Owner tag and PersistenceRequired are what make the pig a puppet, as opposed to the
        // cursed player in the budget test.
        assertEquals(p.getUUID(), t.getUUID("Owner"));
        assertTrue(pig.saveWithoutId(new CompoundTag()).getBoolean("PersistenceRequired"));
        CompoundTag entry = p.getPersistentData().getList(RINGS, 10).getCompound(0);
        assertEquals(pig.getUUID(), entry.getUUID("Target"));
        assertEquals(2, entry.getInt("RingType"));
        assertEquals(pig.getStringUUID(), p.getPersistentData().getList("rezero_known_subordinates", 8).getString(0));
        assertEquals(1.0, skill(p, ModSkills.PRIDE.get()).getMastery());
        assertTrue(msg.contains("Jade Index Ring§r (9/10 rings left)"), msg);
        // A tamable puppet is tamed by its binder.
        @SuppressWarnings({"unchecked", "rawtypes"})
        TamableAnimal pet = new TamableAnimal((EntityType) EntityType.PIG, p.level()) { };
        pet.moveTo(X, Y, Z + 4);
        p.level().addFreshEntity(pet);
        spawned.add(pet);
        press(p, ModSkills.PRIDE.get(), 1, pet);
        assertTrue(pet.isTame() && pet.isOwnedBy(p));

        // Pressing at a mob that is already cursed recalls its ring even in a different mode, and
        // the owner keeps only the pet's entry.
        assertTrue(press(p, ModSkills.PRIDE.get(), 0, pig).startsWith("§8[Pride]§r Recalled Curse Ring from"));
        assertFalse(cursed(pig));
        assertFalse(pig.getPersistentData().contains("rezero_pride_curse_owner"));
        assertEquals(1, rings(p));
    }

    @Test
    void ringBudgetIsTwoPerTypeAndTenInAllAndBossesTakeThree() {
        ServerPlayer p = login("Pride1", ModSkills.PRIDE.get());
        ServerPlayer other = login("Pride2", null);
        other.moveTo(X - 4, Y, Z);
        ManasSkill pride = ModSkills.PRIDE.get();
        // Looking at nothing reports the free rings for the pressed mode's type and the total
        // left.
        assertTrue(press(p, pride, 0, null).endsWith("(2/2 free | 10/10 total rings)"));

        Mob pig1 = spawn(EntityType.PIG, 4, 0, 0), pig2 = spawn(EntityType.PIG, 0, 4, 0), pig3 = spawn(EntityType.PIG, 0, -4, 0);
        press(p, pride, 0, pig1);
        press(p, pride, 0, pig2);
        // The third pig is refused and does not add mastery, which stays at 2 for the two
        // successful binds.
        assertEquals("§8[Pride]§r §cBoth Scarlet Pinky Rings are already bound to targets!", press(p, pride, 0, pig3));
        assertFalse(cursed(pig3));
        assertEquals(2.0, skill(p, pride).getMastery());

        // 200 max health is the boss tier: three rings, past the two of its type.
        Mob boss1 = spawn(EntityType.ZOMBIE, 6, 6, 200), boss2 = spawn(EntityType.ZOMBIE, -6, 6, 200), boss3 = spawn(EntityType.ZOMBIE, 6, -6, 200);
        // Binding the boss takes three rings of type 0 past its two-per-type limit: 10 - 2 pigs -
        // 3 = 5 left.
        assertTrue(press(p, pride, 0, boss1).contains("3 Curse Rings (Scarlet Pinky Ring)§r (5/10 rings left)"));
        assertEquals(3, boss1.getPersistentData().getInt("rezero_pride_ring_count"));
        press(p, pride, 1, boss2);
        // boss2 took three more, leaving 2; boss3 needs 3, so it is refused whatever its mode.
        assertEquals("§8[Pride]§r §cNot enough free Curse Rings! (2/10 available, need 3)", press(p, pride, 2, boss3));
        assertFalse(cursed(boss3));
        // Type 0 now holds pig1, pig2 and boss1, and 2 + 3 + 3 = 8 rings are in use.
        assertTrue(press(p, pride, 0, null).endsWith("(0/2 free | 2/10 total rings)"));

        // A player is cursed but not made a puppet; a mode past the five rings does nothing.
        press(p, pride, 3, other);
        assertTrue(cursed(other));
        assertFalse(other.getPersistentData().contains("Owner"));
        int sent = p.connection.getSent().size();
        press(p, pride, 5, pig3);
        // Mode 5 sends no packet at all, not even an action-bar message.
        assertEquals(sent, p.connection.getSent().size());
        // The entries' Counts sum to 9: pigs 1 + 1, bosses 3 + 3, player 1.
        assertEquals(9, p.getPersistentData().getList(RINGS, 10).stream().mapToInt(e -> ((CompoundTag) e).getInt("Count")).sum());
    }

    @Test
    void curseEndsWithTheOwnerOrTheTargetAndPuppetsSpareTheirOwner() {
        ServerPlayer p1 = login("Pride1", ModSkills.PRIDE.get()), p2 = login("Pride2", ModSkills.PRIDE.get());
        ServerPlayer p3 = login("Pride3", ModSkills.PRIDE.get());
        Mob pig1 = spawn(EntityType.PIG, 4, 0, 0), pig2 = spawn(EntityType.PIG, 0, 4, 0), pig3 = spawn(EntityType.PIG, -4, 0, 0);
        Mob zombie = spawn(EntityType.ZOMBIE, 0, -4, 0);
        p2.moveTo(X, Y, Z + 8);
        p3.moveTo(X, Y, Z - 8);
        press(p1, ModSkills.PRIDE.get(), 4, pig1);
        press(p2, ModSkills.PRIDE.get(), 4, pig2);
        press(p3, ModSkills.PRIDE.get(), 4, pig3);
        press(p3, ModSkills.PRIDE.get(), 3, zombie);
        assertTrue(cursed(pig1) && cursed(pig2) && cursed(pig3) && cursed(zombie));
        zombie.setTarget(p3);
        GAME.server.getPlayerList().remove(p1);
        // p1 is dropped from the list so cleanUp does not remove an already removed player.
        players.remove(p1);
        p2.kill();
        pig3.kill();
        // One tick is enough for logouts and deaths to be processed: each pig's curse ends with
        // its owner or itself.
        GAME.tick(1);
        assertFalse(cursed(pig1));
        assertFalse(cursed(pig2));
        assertFalse(cursed(pig3));
        assertTrue(cursed(zombie));
        // The zombie stays cursed but loses p3 as its target, because a puppet will not fight its
        // binder.
        assertEquals(null, zombie.getTarget());
        // pig3's ring came back to p3, and only the zombie's ring is still out: 2/2 free for type
        // 4 and 9/10 total.
        assertTrue(press(p3, ModSkills.PRIDE.get(), 4, null).endsWith("(2/2 free | 9/10 total rings)"));
    }

    @Test
    void scarletDrainsACursedPlayerAndAmethystDrownsItsKin() {
        ServerPlayer p = login("Pride1", ModSkills.PRIDE.get()), victim = login("Pride2", null);
        victim.moveTo(X + 4, Y, Z);
        IExistence ex = TensuraStorages.getExistenceFrom(victim);
        ex.setMagicule(1000);
        ex.setAura(200);
        press(p, ModSkills.PRIDE.get(), 0, victim);
        Mob zombie = spawn(EntityType.ZOMBIE, -4, 0, 0), kin = spawn(EntityType.ZOMBIE, -5, 0, 0), farKin = spawn(EntityType.ZOMBIE, -12, 0, 0);
        Mob pig = spawn(EntityType.PIG, -4, 1, 0);
        press(p, ModSkills.PRIDE.get(), 1, zombie);

        GAME.tick(20);
        // Twenty ticks of the Scarlet ring take 150 magicule (1000 to 850) and 50 aura (200 to
        // 150) from the cursed player.
        assertEquals(850.0, ex.getMagicule());
        assertEquals(150.0, ex.getAura());
        assertEquals(1, victim.getEffect(MobEffects.WITHER).getAmplifier());
        assertTrue(victim.hasEffect(MobEffects.WEAKNESS) && victim.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        // One Amethyst pulse in 20 ticks (every 15): 6 to the kin within 3 blocks and 6 to itself.
        assertEquals(14.0F, zombie.getHealth());
        assertEquals(14.0F, kin.getHealth());
        assertEquals(3, kin.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        // farKin is 8 blocks from the cursed zombie and the pig is a different type, so neither
        // takes damage.
        assertEquals(20.0F, farKin.getHealth());
        assertEquals(10.0F, pig.getHealth());
    }

    @Test
    void sneakPressUnleashesLastResortThenRecallsEveryRing() {
        ServerPlayer p = login("Pride1", ModSkills.PRIDE.get());
        ManasSkill pride = ModSkills.PRIDE.get();
        assertEquals("§8[Pride]§r No active Curse Rings.", sneakPress(p, pride, 0, null));
        Mob zombie = spawn(EntityType.ZOMBIE, 4, 0, 0);
        press(p, pride, 0, zombie);
        long now = GAME.server.overworld().getGameTime();
        assertEquals("§8[Pride]§r §cLast-Resort Technique Unleashed on 1 cursed puppet(s)!", sneakPress(p, pride, 3, zombie));
        // Last Resort lasts 400 ticks from the press, and the later test kills the puppet exactly
        // when it ends.
        assertEquals(now + 400, zombie.getPersistentData().getLong("rezero_pride_last_resort_end"));
        assertEquals(9.0, zombie.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
        // The zombie's 0.23 base speed is multiplied by 1.65 through a named modifier, and that
        // modifier is dropped again on recall.
        assertEquals(0.23 * 1.65, zombie.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertTrue(zombie.getAttribute(Attributes.ATTACK_DAMAGE).hasModifier(ResourceLocation.parse("rezero_tensura:pride_last_resort_atk")));
        MobEffectInstance strength = zombie.getEffect(MobEffects.DAMAGE_BOOST);
        assertEquals(400, strength.getDuration());
        assertEquals(3, strength.getAmplifier());
        assertEquals(2, zombie.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());
        assertEquals(2, zombie.getEffect(MobEffects.DIG_SPEED).getAmplifier());

        // Bound after the first press: a second press starts its Last Resort, a third recalls all.
        Mob pig = spawn(EntityType.PIG, 0, 4, 0);
        press(p, pride, 1, pig);
        assertTrue(sneakPress(p, pride, 1, null).contains("on 1 cursed puppet(s)!"));
        // A sneak press with Last Resort already running recalls every ring, and the owner's list
        // empties.
        assertEquals("§8[Pride]§r All 10 Curse Rings recalled.", sneakPress(p, pride, 1, null));
        assertFalse(cursed(pig));
        assertFalse(pig.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(ResourceLocation.parse("rezero_tensura:pride_last_resort_spd")));
        assertFalse(cursed(zombie));
        assertEquals(0, rings(p));
        assertEquals(5.0, skill(p, pride).getMastery());

        Mob doomed = spawn(EntityType.ZOMBIE, -4, 0, 0);
        press(p, pride, 2, doomed);
        sneakPress(p, pride, 2, null);
        // The puppet survives 399 ticks and dies on the 400th, when its Last Resort ends, and its
        // curse is cleared as well.
        GAME.tick(399);
        assertTrue(doomed.isAlive());
        GAME.tick(1);
        assertFalse(doomed.isAlive());
        assertFalse(cursed(doomed));
    }

    @Test
    void guiltPerceptionMarksTheSinnersLookedAtOrAround() {
        ServerPlayer p = login("Pride1", ModSkills.WITCH_OF_PRIDE.get());
        ManasSkill witch = ModSkills.WITCH_OF_PRIDE.get();
        Mob zombie = spawn(EntityType.ZOMBIE, 4, 0, 0), pig = spawn(EntityType.PIG, 0, 4, 0);
        Mob thief = spawn(EntityType.VILLAGER, -4, 0, 0), farThief = spawn(EntityType.VILLAGER, 30, 0, 0);
        thief.getPersistentData().putBoolean("rezero_pride_has_sinned", true);
        farThief.getPersistentData().putBoolean("rezero_pride_has_sinned", true);

        // A hostile zombie counts as a sinner with no mark set, is marked, and glows for 200
        // ticks.
        assertEquals("§c[Witch of Pride] Target is Sinner", press(p, witch, 0, zombie));
        assertTrue(zombie.getPersistentData().getBoolean("rezero_pride_sinner_marked"));
        assertEquals(200, zombie.getEffect(MobEffects.GLOWING).getDuration());
        assertEquals("§c[Witch of Pride] Target is Innocent", press(p, witch, 0, pig));
        assertFalse(pig.hasEffect(MobEffects.GLOWING));

        // The area scan finds the zombie and the marked villager 4 blocks away; farThief at 30
        // blocks is out of range and the pig is innocent.
        assertEquals("§c[Witch of Pride] Guilt Perception: 2 Sinner(s) detected nearby", press(p, witch, 0, null));
        assertTrue(thief.hasEffect(MobEffects.GLOWING));
        assertFalse(farThief.hasEffect(MobEffects.GLOWING));
        // Three presses leave mastery at 3, innocent verdict included.
        assertEquals(3.0, skill(p, witch).getMastery());
    }

    @Test
    void sinsAreKillsBadReputationHostilityAndCrimeMarks() {
        ServerPlayer p = login("Pride1", ModSkills.WITCH_OF_PRIDE.get());
        ServerPlayer killer = login("Pride2", null), outcast = login("Pride3", null);
        killer.moveTo(X + 4, Y, Z);
        outcast.moveTo(X - 4, Y, Z);
        ManasSkill witch = ModSkills.WITCH_OF_PRIDE.get();
        assertEquals("§c[Witch of Pride] Target is Innocent", press(p, witch, 0, killer));
        // A single mob-kill stat turns an innocent player into a sinner.
        killer.awardStat(Stats.CUSTOM.get(Stats.MOB_KILLS));
        assertEquals("§c[Witch of Pride] Target is Sinner", press(p, witch, 0, killer));
        // Any negative human reputation marks a player as a sinner.
        TensuraStorages.getPlayerDataFrom(outcast).setReputation(ResourceLocation.parse("tensura:human"), -1);
        assertEquals("§c[Witch of Pride] Target is Sinner", press(p, witch, 0, outcast));

        Mob pig = spawn(EntityType.PIG, 0, 4, 0);
        // A passive pig becomes a sinner once it targets a player.
        pig.setTarget(outcast);
        assertEquals("§c[Witch of Pride] Target is Sinner", press(p, witch, 0, pig));
        Mob whale = spawn(EntityType.PIG, 0, -4, 0);
        whale.getPersistentData().putBoolean("rezero_white_whale", true);
        assertEquals("§c[Witch of Pride] Target is Sinner", press(p, witch, 0, whale));
    }

    @Test
    void bodyShatteringBreaksSinnersAndSparesTheInnocent() {
        ServerPlayer p = login("Pride1", ModSkills.WITCH_OF_PRIDE.get());
        ManasSkill witch = ModSkills.WITCH_OF_PRIDE.get();
        // A judgement with nothing in range earns no mastery.
        assertEquals("§c[Witch of Pride] No targets in range for Judgment.", press(p, witch, 1, null));
        assertEquals(0.0, skill(p, witch).getMastery());

        Mob zombie = spawn(EntityType.ZOMBIE, 4, 0, 0), pig = spawn(EntityType.PIG, 0, 4, 0);
        assertEquals("§c[Witch of Pride] Shattered 1 Sinner(s)!", press(p, witch, 1, zombie));
        assertFalse(zombie.isAlive());
        // The effects are still readable on the dead zombie, showing the shattering applied them
        // before the kill.
        assertEquals(6, zombie.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertEquals(4, zombie.getEffect(MobEffects.WEAKNESS).getAmplifier());
        assertEquals("§c[Witch of Pride] Target is Innocent", press(p, witch, 1, pig));
        assertEquals(10.0F, pig.getHealth());

        // Sneaking judges everyone in front or within 6 blocks: 85% of 400 is more than 150.
        Mob giant = spawn(EntityType.ZOMBIE, 10, 0, 400), behind = spawn(EntityType.ZOMBIE, -10, 0, 0), near = spawn(EntityType.ZOMBIE, -3, 0, 160);
        assertEquals("§c[Witch of Pride] Shattered 2 Sinner(s)!", sneakPress(p, witch, 1, giant));
        // Damage is the larger of 85% of max health and 150: the giant takes 340 of 400, leaving
        // 60, and the near zombie takes 150 of 160 (85% would be only 136), leaving 10.
        assertEquals(60.0F, giant.getHealth(), 1e-3);
        assertEquals(10.0F, near.getHealth(), 1e-3);
        // behind is 10 blocks back, so it is neither in front nor within 6 blocks.
        assertEquals(20.0F, behind.getHealth());
        assertEquals(10.0F, pig.getHealth());
    }

    @Test
    void attacksMarkTheAttackerAndAWitchJudgesOrShattersIt() {
        ServerPlayer witchPlayer = login("Pride1", ModSkills.WITCH_OF_PRIDE.get()), judge = login("Pride2", ModSkills.WITCH_OF_PRIDE.get());
        // Toggling the witch's skill on makes attacks against that player trigger the reply tested
        // just below.
        SkillAPI.getSkillsFrom(witchPlayer).toggleSkill(skill(witchPlayer, ModSkills.WITCH_OF_PRIDE.get()));
        Mob pig = spawn(EntityType.PIG, 4, 0, 0), brute = spawn(EntityType.ZOMBIE, 2, 0, 1000), zombie = spawn(EntityType.ZOMBIE, 0, 2, 0);

        zombie.doHurtTarget(pig);
        assertTrue(zombie.getPersistentData().getBoolean("rezero_pride_has_sinned"));
        brute.doHurtTarget(witchPlayer);
        // Hitting the toggled witch cost the brute 850 of its 1000 health, 85%, and added slowness
        // 6.
        assertEquals(150.0F, brute.getHealth(), 1e-3);
        assertEquals(6, brute.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());

        Mob lamb = spawn(EntityType.PIG, 0, -2, 0);
        judge.attack(lamb);
        assertEquals("§c[Witch of Pride] Target is Innocent", TestGame.actionBar(judge));
        // Attacking an innocent gets an Innocent verdict and marks the attacker itself as a
        // sinner.
        assertTrue(judge.getPersistentData().getBoolean("rezero_pride_has_sinned"));
        judge.attack(zombie);
        assertEquals("§c[Witch of Pride] Target is Sinner", TestGame.actionBar(judge));
        assertTrue(zombie.getPersistentData().getBoolean("rezero_pride_sinner_marked"));
        // In Body Shattering mode the attacker gets no verdict.
        SkillAPI.getSkillsFrom(judge).scrollMode(skill(judge, ModSkills.WITCH_OF_PRIDE.get()), true);
        int sent = judge.connection.getSent().size();
        // Clearing invulnerableTime lets the second hit land at once; the lamb drops from 10 to 8
        // without any verdict packet.
        lamb.invulnerableTime = 0;
        judge.attack(lamb);
        assertEquals(8.0F, lamb.getHealth());
        assertEquals(sent, judge.connection.getSent().size());
    }

    @Test
    void raidWinsAndBoundRingsRaisePrideUntilItBecomesTheWitch() {
        ServerPlayer p = login("Pride1", ModSkills.PRIDE.get());
        ManasSkillInstance pride = skill(p, ModSkills.PRIDE.get());
        Mob pig = spawn(EntityType.PIG, 4, 0, 0);
        press(p, ModSkills.PRIDE.get(), 0, pig);
        // After 46 ticks the next 20 ticks raise mastery by exactly one while a ring is bound.
        GAME.tick(46);
        double mastery = pride.getMastery();
        GAME.tick(20);
        assertEquals(mastery + 1, pride.getMastery());

        pride.setMastery(pride.getSkill().getMaxMastery() - 1);
        // The five wins' threshold itself is in MelancholyTest's grouped evolution rules.
        for (int win = 1; win <= 5; win++) {
            // Hero of the Village counts as one raid win. It is removed and ticked away between
            // rounds so each round adds exactly one win.
            p.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 1000));
            GAME.tick(20);
            assertEquals(win, p.getPersistentData().getInt("rezero_pride_raid_wins"));
            p.removeEffect(MobEffects.HERO_OF_THE_VILLAGE);
            GAME.tick(20);
        }
        GAME.tick(1);
        // Pride with mastery near its max plus five wins is replaced by Witch of Pride, and all
        // its rings are released from the pig.
        assertEquals(null, skill(p, ModSkills.PRIDE.get()));
        ManasSkillInstance witch = skill(p, ModSkills.WITCH_OF_PRIDE.get());
        assertNotNull(witch);
        assertFalse(cursed(pig));
        assertEquals(0, rings(p));
        assertTrue(p.connection.getSent().stream().anyMatch(o -> o instanceof ServerGamePacketListenerImpl.SystemMessage m
                && m.message().getString().equals("[Witch of Pride] has been acquired.")));
        GAME.tick(40);
        // Untoggled, the witch gains no mastery over 40 ticks; once toggled, sets the persistent
        // flag and gains at least 2 in 100 ticks.
        assertEquals(0.0, witch.getMastery());

        SkillAPI.getSkillsFrom(p).toggleSkill(witch);
        assertTrue(p.getPersistentData().getBoolean("rezero_witch_pride_toggle"));
        GAME.tick(100);
        assertTrue(witch.getMastery() >= 2, "mastery " + witch.getMastery());
    }
}
