/*
 * Drives the Sloth, Witch of Sloth and Melancholy skills in one loaded game, playing each skill as
 * a fresh player at a fixed spot near x=13000, z=13000 who faces +z. Each test logs its players in
 * with the skill bound to a preset slot, then presses or holds the skill, or feeds the client
 * mouse with an activation key held. It then ticks the server and reads the persistent-data keys,
 * armor-stand hands, health and sent packets the skill leaves. Spawned entities, logins, placed
 * stones and the world's authority marks are all recorded so that cleanUp can undo them after
 * every test.
 */
package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.pelromex.rezerotensura.registry.ModSkills;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.TensuraKeybinds;
import io.github.manasmods.tensura.storage.TensuraStorages;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.world.effect.MobEffectInstance;
import org.lwjgl.glfw.GLFW;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Sloth and Witch of Sloth: the unseen hands, played at x=13000, z=13000 by players named Sloth1, Sloth2. */
class SlothTest {
    /**
     * The .5 puts the players at a block centre; spawned entities at Z + dz sit straight ahead,
     * because players teleported with yaw 0 look toward +z.
     */
    private static final double X = 13000.5, Y = 64, Z = 13000.5;
    // Loads the game before any registry object is read.
    private static final ServerLevel LEVEL = TestGame.PLAYER.serverLevel();
    /**
     * Entities spawned through spawn, discarded in cleanUp so one test's pigs and zombies cannot
     * become another test's targets.
     */
    private final List<Entity> spawned = new ArrayList<>();
    /**
     * Every player this test logged in; cleanUp discards their hands and then takes them off the
     * player list.
     */
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Taken when JUnit builds the instance for each test, before any holder logs in, and run last
     * in cleanUp to restore those marks.
     */
    private final Runnable marks = TestGame.authorityMarks();

    /**
     * The skill is learned and put in preset 0, slot 0 with the given mode, so press and hold with
     * slot 0 reach it; a null skill gives a player with nothing bound. The client is switched to
     * this player, so later scroll and click calls act for them.
     */
    private ServerPlayer login(String name, ManasSkill skill, int mode) {
        ServerPlayer p = TestGame.login(name);
        players.add(p);
        TestGame.client(p);
        p.teleportTo(p.serverLevel(), X, Y, Z, 0, 0);
        if (skill != null) {
            SkillAPI.getSkillsFrom(p).learnSkill(skill);
            TensuraStorages.getAbilityFrom(p).setAbilitySlot(0, 0, skill, mode);
        }
        return p;
    }

    /**
     * Spawns in TestGame.PLAYER's level at Z + dz on the players' line of sight, and records the
     * entity for cleanUp.
     */
    private <T extends LivingEntity> T spawn(EntityType<T> type, double dz) {
        T e = type.create(TestGame.PLAYER.level());
        e.moveTo(X, Y, Z + dz);
        TestGame.PLAYER.level().addFreshEntity(e);
        spawned.add(e);
        return e;
    }

    /**
     * Takes the first learned skill, so it assumes the player has learned only the one skill under
     * test.
     */
    private static ManasSkillInstance sloth(ServerPlayer p) {
        return SkillAPI.getSkillsFrom(p).getLearnedSkills().iterator().next();
    }

    /**
     * Presses slot 0 in the skill's current mode, the same path a key press takes.
     */
    private static void press(ServerPlayer p) {
        ManasSkillInstance inst = sloth(p);
        SkillAPI.getSkillsFrom(p).pressSkill(inst, 0, inst.getMode());
    }

    /**
     * Counts every armor stand within 64 blocks of the player, so a plain stand placed by a test
     * is counted too and is also discarded in cleanUp.
     */
    private static List<ArmorStand> hands(ServerPlayer p) {
        return p.level().getEntitiesOfClass(ArmorStand.class, p.getBoundingBox().inflate(64.0));
    }

    @AfterEach
    void cleanUp() {
        for (ServerPlayer p : players) {
            hands(p).forEach(Entity::discard);
            TestGame.GAME.server.getPlayerList().remove(p);
        }
        spawned.forEach(Entity::discard);
        // Clears the stones the grapple tests place at Y + 1, from Z to Z + 39, which covers the
        // walls at Z + 20 and Z + 30.
        for (int dz = 0; dz < 40; dz++) TestGame.PLAYER.level().removeBlock(BlockPos.containing(X, Y + 1, Z + dz), false);
        TestGame.client(TestGame.PLAYER);
        marks.run();
    }

    @Test
    void catchDragsTheNearestEntityInTheConeWithOneClosedHand() {
        // The far pig is spawned first, so catching the near one shows the catch picks by distance
        // rather than by spawn order.
        ServerPlayer p = login("Sloth1", ModSkills.SLOTH.get(), 0);
        LivingEntity far = spawn(EntityType.PIG, 20);
        LivingEntity near = spawn(EntityType.PIG, 8);
        press(p);
        CompoundTag data = p.getPersistentData();
        assertEquals(near.getUUID(), data.getUUID("rezero_sloth_caught_entity"));
        assertEquals(1.0, sloth(p).getMastery());
        List<ArmorStand> hands = hands(p);
        assertEquals(1, hands.size());
        ArmorStand hand = hands.get(0);
        // One catch gives one hand, which wears the closed-hand item and is tied to the caught pig
        // by its target key.
        assertEquals(ReZeroTensura.UNSEEN_HAND_CLOSED.get(), hand.getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertEquals(near.getUUID(), hand.getPersistentData().getUUID("rezero_sloth_target_uuid"));
        TestGame.GAME.tick(1);
        // After one tick the caught pig's motion is 0.3 of the gap to a point 5 blocks out along
        // the look from the eyes.
        Vec3 goal = p.getEyePosition().add(p.getLookAngle().scale(5.0));
        assertEquals(goal.subtract(near.position()).scale(0.3), near.getDeltaMovement());
        assertEquals(Vec3.ZERO, far.getDeltaMovement());
    }

    @Test
    void grapplePullsThePlayerToTheBlockUntilNear() {
        ServerPlayer p = login("Sloth1", ModSkills.SLOTH.get(), 0);
        ServerLevel level = p.serverLevel();
        // The stone's block is at z = 13020, so its near face, and the grapple point asserted
        // below, is at Z + 19.5 = 13020.0.
        level.setBlock(BlockPos.containing(X, Y + 1, Z + 20), Blocks.STONE.defaultBlockState(), 3);
        // A plain armor stand by the wall, near where the grapple ends.
        ArmorStand stand = spawn(EntityType.ARMOR_STAND, 18);
        press(p);
        CompoundTag data = p.getPersistentData();
        assertTrue(data.getBoolean("rezero_sloth_grappling"));
        assertEquals(Z + 19.5, data.getDouble("rezero_sloth_grapple_z"), 1e-9);
        Entity hand = level.getEntity(data.getUUID("rezero_sloth_hand_uuid"));
        assertNotNull(hand);
        // A nonzero fall distance shows that a grapple tick clears it.
        p.fallDistance = 5;
        TestGame.GAME.tick(1);
        // The pull is a speed of exactly 1.5 pointing almost wholly along +z.
        assertEquals(1.5, p.getDeltaMovement().length(), 1e-9);
        assertTrue(p.getDeltaMovement().z > 1.4);
        assertEquals(0, p.fallDistance);
        // At Z + 17.5 the player is 2 blocks short of the grapple point, and the next tick ends
        // the grapple and removes its hand.
        p.moveTo(X, Y + 1, Z + 17.5);
        TestGame.GAME.tick(1);
        assertFalse(data.getBoolean("rezero_sloth_grappling"));
        assertTrue(hand.isRemoved());
        // The stand at Z + 18 is still alive, so ending the grapple removes only the hand whose
        // UUID the player tracks.
        assertFalse(stand.isRemoved());
    }

    @Test
    void pressOrHoldWhileCaughtCrushesEveryFiveTicks() {
        ServerPlayer p = login("Sloth1", ModSkills.SLOTH.get(), 0);
        LivingEntity pig = spawn(EntityType.PIG, 8);
        press(p);
        // A second press on the same tick deals no damage; a crush needs five ticks to pass since
        // the catch.
        press(p);
        assertEquals(10.0F, pig.getHealth());
        TestGame.GAME.tick(5);
        press(p);
        // After five ticks a press crushes for 4 (10 to 6) and adds 0.5 mastery (1.0 to 1.5).
        assertEquals(6.0F, pig.getHealth());
        assertEquals(1.5, sloth(p).getMastery());
        TestGame.GAME.tick(4);
        // Four ticks after that crush, hold does nothing; one more tick and it crushes 6 to 2, so
        // holding keeps the same five-tick beat.
        assertFalse(hold(p));
        assertEquals(6.0F, pig.getHealth());
        TestGame.GAME.tick(1);
        assertTrue(hold(p));
        assertEquals(2.0F, pig.getHealth());
    }

    @Test
    void crouchPressReleasesTheCatchAndRemovesTheTrackedHand() {
        ServerPlayer p = login("Sloth1", ModSkills.SLOTH.get(), 0);
        spawn(EntityType.PIG, 8);
        press(p);
        Entity hand = hands(p).get(0);
        // Sneaking while pressing drops the catch, the tracked hand and any grapple together.
        crouchPress(p);
        CompoundTag data = p.getPersistentData();
        assertFalse(data.contains("rezero_sloth_caught_entity"));
        assertFalse(data.contains("rezero_sloth_hand_uuid"));
        assertFalse(data.getBoolean("rezero_sloth_grappling"));
        assertTrue(hand.isRemoved());
    }

    @Test
    void scrollWhileHoldingTheSlothKeySetsTheHandCount() {
        ServerPlayer p = withHands(3);
        assertEquals(3, p.getPersistentData().getInt("rezero_sloth_passive_hands"));
        // The hotbar stays at slot 0, so scrolling with the Sloth key held is taken by the skill
        // and not by the hotbar.
        assertEquals(0, p.getInventory().selected);
        assertEquals(3, hands(p).size());
        assertTrue(TestGame.actionBar(p).endsWith("Passive Unseen Hands: 3"));
        spawn(EntityType.PIG, 8);
        press(p);
        // Catching with passive hands out sets every hand's target key, not just one.
        hands(p).forEach(h -> assertTrue(h.getPersistentData().contains("rezero_sloth_target_uuid")));
        // Four steps down from 3 stop at 0, not -1; at 0 the catch is let go and every hand is
        // gone.
        scroll(-4);
        assertEquals(0, p.getPersistentData().getInt("rezero_sloth_passive_hands"));
        assertFalse(p.getPersistentData().contains("rezero_sloth_caught_entity"));
        assertEquals(List.of(), hands(p));
        assertTrue(TestGame.actionBar(p).endsWith("Passive Unseen Hands: 0"));
        // Grappling to a block with the pig gone, the wheel at 0 discards the grapple hand too.
        spawned.forEach(Entity::discard);
        p.serverLevel().setBlock(BlockPos.containing(X, Y + 1, Z + 20), Blocks.STONE.defaultBlockState(), 3);
        press(p);
        // The grapple hand is found by the UUID the player stores, since it is not a passive hand.
        Entity grapple = p.serverLevel().getEntity(p.getPersistentData().getUUID("rezero_sloth_hand_uuid"));
        scroll(-1);
        assertTrue(grapple.isRemoved());
        assertFalse(p.getPersistentData().contains("rezero_sloth_hand_uuid"));
        // Without the key held the wheel is the hotbar's.
        Minecraft.getInstance().mouseHandler.onScroll(0, -1);
        assertEquals(1, p.getInventory().selected);
    }

    @Test
    void handsFollowTheCountBehindThePlayerWhileSlothIsInThePreset() {
        ServerPlayer p = withHands(2);
        // Forty ticks give the hands time to settle in place behind the player.
        TestGame.GAME.tick(40);
        List<ArmorStand> hands = hands(p);
        assertEquals(2, hands.size());
        for (ArmorStand h : hands) {
            // Behind means at least half a block toward -z from the player, who faces +z.
            assertTrue(h.getZ() < p.getZ() - 0.5);
            assertEquals(ReZeroTensura.UNSEEN_HAND.get(), h.getItemBySlot(EquipmentSlot.HEAD).getItem());
        }
        // The two hands differ in both x and y, so they do not stack on one spot.
        assertTrue(hands.get(0).getX() != hands.get(1).getX() && hands.get(0).getY() != hands.get(1).getY());
        // Mastery stays within 0.51 of 1.0 while hands are out.
        assertEquals(1.0, sloth(p).getMastery(), 0.51);
        LivingEntity pig = spawn(EntityType.PIG, 8);
        press(p);
        // The caught pig dies; one tick later the player's catch and every hand's target are
        // cleared.
        pig.kill();
        TestGame.GAME.tick(1);
        assertFalse(p.getPersistentData().contains("rezero_sloth_caught_entity"));
        hands.forEach(h -> assertFalse(h.getPersistentData().contains("rezero_sloth_target_uuid")));
        // Clearing the preset slot takes Sloth out of the preset, and the next tick removes all
        // hands.
        TensuraStorages.getAbilityFrom(p).setAbilitySlot(0, 0, null, 0);
        TestGame.GAME.tick(1);
        assertEquals(List.of(), hands(p));
    }

    @Test
    void anAttackWithHandsOutIsStruckByEveryIdleHand() {
        ServerPlayer p = withHands(2);
        LivingEntity zombie = spawn(EntityType.ZOMBIE, 3);
        p.attack(zombie);
        // The melee hit leaves the zombie at full health; the hands strike only on the fifth tick,
        // for 14 in total (20 to 6).
        assertEquals(20.0F, zombie.getHealth());
        TestGame.GAME.tick(4);
        assertEquals(20.0F, zombie.getHealth());
        TestGame.GAME.tick(1);
        assertEquals(6.0F, zombie.getHealth());
        TestGame.GAME.tick(5);
        // Five ticks after the strike no hand still carries the strike-ticks key, so every hand is
        // idle again.
        hands(p).forEach(h -> assertFalse(h.getPersistentData().contains("rezero_sloth_strike_ticks")));
    }

    @Test
    void leftClickSendsTheIdleHandsAtTheNearestTargetInTheWideCone() {
        ServerPlayer p = withHands(2);
        LivingEntity zombie = spawn(EntityType.ZOMBIE, 10);
        // At 5 blocks aside and 10 ahead the zombie is about 26.6 degrees off the look; the click
        // cone reaches it, while a pig at the same angle (4 aside, 8 ahead) is passed over by the
        // catch in catchSkipsWhatIsLowOffCone.
        zombie.moveTo(X + 5, Y, Z + 10);
        click();
        // The click does not swing the arm: with hands out, the left click goes to the skill.
        assertFalse(p.swinging);
        TestGame.GAME.tick(1);
        // The strike target is set one tick after the click, and the damage lands four ticks
        // later.
        for (ArmorStand h : hands(p)) assertEquals(zombie.getUUID(), h.getPersistentData().getUUID("rezero_sloth_strike_target"));
        TestGame.GAME.tick(4);
        assertEquals(6.0F, zombie.getHealth());
    }

    @Test
    void leftClickRightAfterAMeleeStrikeIsIgnoredThenAimsAtTheBlockPoint() {
        ServerPlayer p = withHands(1);
        LivingEntity zombie = spawn(EntityType.ZOMBIE, 3);
        p.attack(zombie);
        // A second hand is added after the melee strike; the click right after it must leave that
        // new hand idle.
        scroll(1);
        click();
        TestGame.GAME.tick(1);
        List<ArmorStand> idle = hands(p).stream().filter(h -> !h.getPersistentData().contains("rezero_sloth_strike_ticks")).toList();
        // Only one hand lacks the strike-ticks key: the hand from the melee strike is busy and the
        // click sent nothing.
        assertEquals(1, idle.size());
        TestGame.GAME.tick(2);
        zombie.discard();
        // With the zombie gone there is no entity target, so the idle hand aims at a point in the
        // world instead, at z = Z + 37.5.
        click();
        TestGame.GAME.tick(1);
        CompoundTag strike = idle.get(0).getPersistentData();
        assertEquals(Z + 37.5, strike.getDouble("rezero_sloth_strike_z"), 1e-6);
    }

    @Test
    void berserkHandsGrabAndCrushWhileThePlayerPaysUnlessWitch() {
        ServerPlayer p = login("Sloth1", ModSkills.SLOTH.get(), 0);
        ServerPlayer witch = login("Sloth2", ModSkills.WITCH_OF_SLOTH.get(), 0);
        // The witch stands 200 blocks back, outside the 64-block search of hands(p), so only p's
        // eight hands are counted.
        witch.teleportTo(witch.serverLevel(), X, Y, Z - 200, 0, 0);
        LivingEntity zombie = spawn(EntityType.ZOMBIE, 5);
        // The client is still the witch from her login, so these eight hands are hers; the next
        // eight are p's.
        scroll(8);
        TestGame.client(p);
        scroll(8);
        while (p.tickCount % 20 != 19) TestGame.GAME.tick(1);
        assertEquals(20.0F, zombie.getHealth());
        List<ArmorStand> hands = hands(p);
        assertEquals(8, hands.size());
        hands.forEach(h -> assertEquals(zombie.getUUID(), h.getPersistentData().getUUID("rezero_sloth_target_uuid")));
        TestGame.GAME.tick(1);
        // On that tick p pays 2 health (20 to 18), the witch pays nothing, and eight hands take
        // the zombie from 20 to 8.
        assertEquals(18.0F, p.getHealth());
        assertEquals(20.0F, witch.getHealth());
        assertEquals(8.0F, zombie.getHealth());
        // The next hold crushes the zombie's last 8 health.
        hold(p);
        assertFalse(zombie.isAlive());
    }

    @Test
    void deathWithSpiritPossessionMovesThePlayerIntoTheNearestBody() {
        // Mode 1 is the mode that lets death move the player into another body.
        ServerPlayer p = login("Sloth1", ModSkills.SLOTH.get(), 1);
        LivingEntity zombie = spawn(EntityType.ZOMBIE, 6);
        spawn(EntityType.PIG, 12);
        // Two hands out, a block or two away, are no bodies to take.
        scroll(2);
        // Fifty magic damage is more than a full 20 health, so without possession the player would
        // die.
        p.hurt(p.damageSources().magic(), 50);
        assertTrue(p.isAlive());
        assertEquals(20.0F, p.getHealth());
        // The zombie at 6 blocks is nearer than the pig at 12, so the player ends up where it
        // stood, at full health, with the zombie removed; the hands stay out.
        assertEquals(zombie.position(), p.position());
        assertTrue(zombie.isRemoved());
        assertTrue(TestGame.actionBar(p).endsWith("Spirit Possessed: " + zombie.getName().getString()));
        assertEquals(2, hands(p).size());
    }

    @Test
    void possessionTakesAPlayerBodyByKillingItAndNeedsTheModeInThePreset() {
        ServerPlayer p = login("Sloth1", ModSkills.WITCH_OF_SLOTH.get(), 1);
        // Hands out here too; the nearest body to take is still the player.
        scroll(2);
        // The host has no skill bound; its login ends up as Sloth2_ plus a counter, which is why
        // the check below matches only the prefix.
        ServerPlayer host = login("Sloth2", null, 0);
        host.teleportTo(host.serverLevel(), X, Y, Z + 4, 0, 0);
        p.hurt(p.damageSources().magic(), 50);
        assertTrue(p.isAlive());
        // When the body taken is a player, that player is killed rather than removed.
        assertTrue(host.isDeadOrDying());
        assertTrue(TestGame.actionBar(p).contains("Spirit Possessed: Sloth2_"));
        assertEquals(2, hands(p).size());
        // Bound with mode 0 the death goes on.
        ServerPlayer plain = login("Sloth3", ModSkills.SLOTH.get(), 0);
        plain.hurt(plain.damageSources().magic(), 50);
        assertTrue(plain.isDeadOrDying());
    }

    @Test
    void modesUnlockAtMaxMasteryAndStillnessEvolvesIntoWitchOfSloth() {
        ServerPlayer p = login("Sloth1", ModSkills.SLOTH.get(), 0);
        ManasSkillInstance inst = sloth(p);
        // At mastery 0 scrolling the mode does not leave mode 0.
        SkillAPI.getSkillsFrom(p).scrollMode(inst, true);
        assertEquals(0, inst.getMode());
        // Each press adds one mastery even with nothing to catch, so 100 presses reach 100.
        for (int i = 0; i < 100; i++) press(p);
        assertEquals(100.0, inst.getMastery());
        SkillAPI.getSkillsFrom(p).scrollMode(inst, false);
        assertEquals(1, inst.getMode());
        SkillAPI.getSkillsFrom(p).scrollMode(inst, true);
        assertEquals(0, inst.getMode());
        // 600 ticks of Insanity, then 1200 ticks: the effect is over and Sloth is still held; two
        // ticks later it has become Witch of Sloth in the same preset slot.
        p.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.INSANITY.get()), 600));
        TestGame.GAME.tick(1200);
        assertFalse(p.hasEffect(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.INSANITY.get())));
        assertTrue(SkillAPI.getSkillsFrom(p).getSkill(ModSkills.SLOTH.get()).isPresent());
        TestGame.GAME.tick(2);
        assertFalse(SkillAPI.getSkillsFrom(p).getSkill(ModSkills.SLOTH.get()).isPresent());
        assertTrue(SkillAPI.getSkillsFrom(p).getSkill(ModSkills.WITCH_OF_SLOTH.get()).isPresent());
        assertTrue(TensuraStorages.getAbilityFrom(p).isAbilityInActivePreset(0, ModSkills.WITCH_OF_SLOTH.get()));
    }

    @Test
    void wiresRunFromTheEyesToEachHandEveryFrame() {
        ServerPlayer p = withHands(2);
        // At partial tick 1.0 each of the two hands has one wire, and it starts about 0.3 below
        // the camera.
        List<List<BufferBuilder.Vertex>> wires = wires(new DeltaTracker.DefaultValue(1.0F));
        assertEquals(2, wires.size());
        wires.forEach(v -> assertEquals(-0.3, v.get(0).y, 0.08));
        // Walked 0.6 since the tick, a frame half-way to the next one starts at the eyes where the camera is.
        p.setPos(p.getX() + 0.6, p.getY(), p.getZ());
        wires = wires(new DeltaTracker() {
            public float getGameTimeDeltaTicks() { return 1.0F; }
            public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 0.5F; }
        });
        assertEquals(2, wires.size());
        wires.forEach(v -> assertEquals(0.0, v.get(0).x, 0.08));
    }

    // One frame's wires: each a black tube of four quads, placed relative to the camera at the eyes.
    private static List<List<BufferBuilder.Vertex>> wires(DeltaTracker frame) {
        // Everything drawn before this frame is skipped, so only this frame's meshes are checked.
        int before = BufferUploader.drawn().size();
        Minecraft.getInstance().gameRenderer.renderLevel(frame);
        return BufferUploader.drawn().subList(before, BufferUploader.drawn().size()).stream()
                .map(d -> d.mesh().vertices()).filter(v -> v.size() == 16 && v.stream().allMatch(x -> x.color() == 0xFF000000)).toList();
    }

    @Test
    void scrollWhileHoldingAMelancholyKeyMovesTheFieldRadiusWithinItsBounds() {
        // The Melancholy key's scroll changes the field radius and leaves the passive-hands count
        // unset.
        ServerPlayer p = login("Sloth1", ModSkills.MELANCHOLY_HECTOR.get(), 0);
        scroll(1);
        assertEquals(14.0F, p.getPersistentData().getFloat("rezero_hector_field_radius"));
        assertFalse(p.getPersistentData().contains("rezero_sloth_passive_hands"));
        assertTrue(p.connection.getSent().stream().anyMatch(m -> m instanceof ClientboundSetActionBarTextPacket a
                && a.text().getString().equals("Melancholy Force Field Radius: 14m")));
        // Twenty more steps stop at 40, and thirty steps down stop at 3.
        scroll(20);
        assertEquals(40.0F, p.getPersistentData().getFloat("rezero_hector_field_radius"));
        scroll(-30);
        assertEquals(3.0F, p.getPersistentData().getFloat("rezero_hector_field_radius"));
    }

    @Test
    void catchSkipsWhatIsLowOffConeOrOutOfReachAndGrappleEndsAtAWall() {
        ServerPlayer p = login("Sloth1", ModSkills.SLOTH.get(), 0);
        // The three pigs are too low (3 below at 30), off the cone (4 aside at 8) and out of reach
        // (38 ahead).
        spawn(EntityType.PIG, 30).moveTo(X, Y - 3, Z + 30);
        spawn(EntityType.PIG, 8).moveTo(X + 4, Y, Z + 8);
        spawn(EntityType.PIG, 38);
        press(p);
        CompoundTag data = p.getPersistentData();
        assertFalse(data.contains("rezero_sloth_caught_entity"));
        assertFalse(data.getBoolean("rezero_sloth_grappling"));
        // Finding nothing still adds one mastery and leaves no hand out.
        assertEquals(1.0, sloth(p).getMastery());
        assertEquals(List.of(), hands(p));
        crouchPress(p);
        // The crouched press adds no mastery.
        assertEquals(1.0, sloth(p).getMastery());
        // With shift released the next tick stands the player up.
        TestGame.GAME.tick(1);
        p.serverLevel().setBlock(BlockPos.containing(X, Y + 1, Z + 30), Blocks.STONE.defaultBlockState(), 3);
        press(p);
        assertTrue(data.getBoolean("rezero_sloth_grappling"));
        // A press while already grappling still adds one mastery (1 to 2).
        press(p);
        assertEquals(2.0, sloth(p).getMastery());
        TestGame.GAME.tick(1);
        // Hitting a wall sideways ends the grapple on the next tick and removes its hand.
        p.horizontalCollision = true;
        TestGame.GAME.tick(1);
        assertFalse(data.getBoolean("rezero_sloth_grappling"));
        assertEquals(List.of(), hands(p));
    }

    @Test
    void inputStaysTheGamesWithoutHandsOrWithTheKeyOfAnotherSlot() {
        // Sloth sits in slot 1 of the preset, so the slot-0 key held by scroll is not its key.
        ServerPlayer p = login("Sloth1", null, 0);
        SkillAPI.getSkillsFrom(p).learnSkill(ModSkills.SLOTH.get());
        TensuraStorages.getAbilityFrom(p).setAbilitySlot(0, 1, ModSkills.SLOTH.get(), 0);
        scroll(-1);
        // The hotbar takes the wheel and no hand count is set.
        assertEquals(1, p.getInventory().selected);
        assertFalse(p.getPersistentData().contains("rezero_sloth_passive_hands"));
        int sent = NetworkRegistry.getSentToServer().size();
        click();
        assertTrue(p.swinging);
        // The click swings the arm and sends nothing to the server, because no hands are out.
        assertEquals(sent, NetworkRegistry.getSentToServer().size());
        TensuraKeybinds.ACTIVATE_SLOT_2.setDown(true);
        try {
            // With the slot-1 key held, the wheel sets the hand count instead, clamped at 0, and
            // the hotbar stays at 1.
            Minecraft.getInstance().mouseHandler.onScroll(0, -1);
        } finally {
            TensuraKeybinds.ACTIVATE_SLOT_2.setDown(false);
        }
        TestGame.GAME.tick(1);
        assertEquals(0, p.getPersistentData().getInt("rezero_sloth_passive_hands"));
        assertTrue(TestGame.actionBar(p).endsWith("Passive Unseen Hands: 0"));
        assertEquals(1, p.getInventory().selected);
    }

    /**
     * Logs in a Sloth player and scrolls up count steps, which puts count passive hands out.
     */
    private ServerPlayer withHands(int count) {
        ServerPlayer p = login("Sloth1", ModSkills.SLOTH.get(), 0);
        scroll(count);
        return p;
    }

    // Shift held for a tick crouches the player, as in the game; then the press, and shift is released.
    private static void crouchPress(ServerPlayer p) {
        TestGame.sneaking(p, () -> {
            TestGame.GAME.tick(1);
            press(p);
            return null;
        });
    }

    private static void click() {
        // A left-button press through the client mouse handler, so the mod's input handling sees
        // it as it would in play.
        Minecraft.getInstance().mouseHandler.onPress(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
    }

    // Wheel steps while the first activation key is held, then one tick for the server to take them.
    private static void scroll(int steps) {
        TensuraKeybinds.ACTIVATE_SLOT_1.setDown(true);
        try {
            // Math.signum turns the step count into single wheel steps of +1 or -1, one call per
            // step.
            for (int i = 0; i < Math.abs(steps); i++) Minecraft.getInstance().mouseHandler.onScroll(0, Math.signum(steps));
        } finally {
            TensuraKeybinds.ACTIVATE_SLOT_1.setDown(false);
        }
        TestGame.GAME.tick(1);
    }

    /**
     * Holds slot 0 and reports whether mastery rose, which the tests use to tell whether the hold
     * crushed.
     */
    private static boolean hold(ServerPlayer p) {
        ManasSkillInstance inst = sloth(p);
        double before = inst.getMastery();
        SkillAPI.getSkillsFrom(p).holdSkill(inst, 0, inst.getMode());
        return inst.getMastery() > before;
    }
}
