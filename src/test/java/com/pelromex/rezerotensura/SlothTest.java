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
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Sloth and Witch of Sloth: the unseen hands, played at x=13000, z=13000 by players named Sloth1, Sloth2. */
class SlothTest {
    private static final double X = 13000.5, Y = 64, Z = 13000.5;
    // Loads the game before any registry object is read.
    private static final ServerLevel LEVEL = TestGame.PLAYER.serverLevel();
    private final List<Entity> spawned = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();

    private ServerPlayer login(String name, ManasSkill skill, int mode) {
        ServerPlayer p = TestGame.GAME.login(name);
        players.add(p);
        p.teleportTo(p.serverLevel(), X, Y, Z, 0, 0);
        if (skill != null) {
            SkillAPI.getSkillsFrom(p).learnSkill(skill);
            TensuraStorages.getAbilityFrom(p).setAbilitySlot(0, 0, skill, mode);
        }
        return p;
    }

    private <T extends LivingEntity> T spawn(EntityType<T> type, double dz) {
        T e = type.create(TestGame.PLAYER.level());
        e.moveTo(X, Y, Z + dz);
        TestGame.PLAYER.level().addFreshEntity(e);
        spawned.add(e);
        return e;
    }

    private static ManasSkillInstance sloth(ServerPlayer p) {
        return SkillAPI.getSkillsFrom(p).getLearnedSkills().iterator().next();
    }

    private static void press(ServerPlayer p) {
        ManasSkillInstance inst = sloth(p);
        SkillAPI.getSkillsFrom(p).pressSkill(inst, 0, inst.getMode());
    }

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
        for (int dz = 0; dz < 40; dz++) TestGame.PLAYER.level().removeBlock(BlockPos.containing(X, Y + 1, Z + dz), false);
        // The client goes back to the shared player.
        Minecraft mc = Minecraft.getInstance();
        mc.player = TestGame.PLAYER;
        mc.level = TestGame.PLAYER.level();
        NetworkRegistry.connectClient(() -> TestGame.PLAYER, () -> TestGame.PLAYER);
    }

    @Test
    void catchDragsTheNearestEntityInTheConeWithOneClosedHand() {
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
        assertEquals(ReZeroTensura.UNSEEN_HAND_CLOSED.get(), hand.getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertEquals(near.getUUID(), hand.getPersistentData().getUUID("rezero_sloth_target_uuid"));
        TestGame.GAME.tick(1);
        Vec3 goal = p.getEyePosition().add(p.getLookAngle().scale(5.0));
        assertEquals(goal.subtract(near.position()).scale(0.3), near.getDeltaMovement());
        assertEquals(Vec3.ZERO, far.getDeltaMovement());
    }

    @Test
    void grapplePullsThePlayerToTheBlockUntilNear() {
        ServerPlayer p = login("Sloth1", ModSkills.SLOTH.get(), 0);
        ServerLevel level = p.serverLevel();
        level.setBlock(BlockPos.containing(X, Y + 1, Z + 20), Blocks.STONE.defaultBlockState(), 3);
        press(p);
        CompoundTag data = p.getPersistentData();
        assertTrue(data.getBoolean("rezero_sloth_grappling"));
        assertEquals(Z + 19.5, data.getDouble("rezero_sloth_grapple_z"), 1e-9);
        Entity hand = level.getEntity(data.getUUID("rezero_sloth_hand_uuid"));
        assertNotNull(hand);
        p.fallDistance = 5;
        TestGame.GAME.tick(1);
        assertEquals(1.5, p.getDeltaMovement().length(), 1e-9);
        assertTrue(p.getDeltaMovement().z > 1.4);
        assertEquals(0, p.fallDistance);
        p.moveTo(X, Y + 1, Z + 17.5);
        TestGame.GAME.tick(1);
        assertFalse(data.getBoolean("rezero_sloth_grappling"));
        assertTrue(hand.isRemoved());
    }

    @Test
    void pressOrHoldWhileCaughtCrushesEveryFiveTicks() {
        ServerPlayer p = login("Sloth1", ModSkills.SLOTH.get(), 0);
        LivingEntity pig = spawn(EntityType.PIG, 8);
        press(p);
        press(p);
        assertEquals(10.0F, pig.getHealth());
        TestGame.GAME.tick(5);
        press(p);
        assertEquals(6.0F, pig.getHealth());
        assertEquals(1.5, sloth(p).getMastery());
        TestGame.GAME.tick(4);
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
        p.setPose(Pose.CROUCHING);
        press(p);
        CompoundTag data = p.getPersistentData();
        assertFalse(data.contains("rezero_sloth_caught_entity"));
        assertFalse(data.contains("rezero_sloth_hand_uuid"));
        assertFalse(data.getBoolean("rezero_sloth_grappling"));
        assertTrue(hand.isRemoved());
    }

    @Test
    void scrollWhileHoldingTheSlothKeySetsTheHandCount() {
        ServerPlayer p = login("Sloth1", ModSkills.SLOTH.get(), 0);
        Minecraft mc = Minecraft.getInstance();
        TensuraKeybinds.ACTIVATE_SLOT_1.setDown(true);
        try {
            for (int i = 0; i < 3; i++) mc.mouseHandler.onScroll(0, 1);
            TestGame.GAME.tick(1);
            assertEquals(3, p.getPersistentData().getInt("rezero_sloth_passive_hands"));
            assertEquals(0, p.getInventory().selected);
            assertEquals(3, hands(p).size());
            assertTrue(actionBar(p).endsWith("Passive Unseen Hands: 3"));
            spawn(EntityType.PIG, 8);
            press(p);
            hands(p).forEach(h -> assertTrue(h.getPersistentData().contains("rezero_sloth_target_uuid")));
            for (int i = 0; i < 4; i++) mc.mouseHandler.onScroll(0, -1);
            TestGame.GAME.tick(1);
        } finally {
            TensuraKeybinds.ACTIVATE_SLOT_1.setDown(false);
        }
        assertEquals(0, p.getPersistentData().getInt("rezero_sloth_passive_hands"));
        assertFalse(p.getPersistentData().contains("rezero_sloth_caught_entity"));
        assertEquals(List.of(), hands(p));
        assertTrue(actionBar(p).endsWith("Passive Unseen Hands: 0"));
        // Without the key held the wheel is the hotbar's.
        mc.mouseHandler.onScroll(0, -1);
        assertEquals(1, p.getInventory().selected);
    }

    private static boolean hold(ServerPlayer p) {
        ManasSkillInstance inst = sloth(p);
        double before = inst.getMastery();
        SkillAPI.getSkillsFrom(p).holdSkill(inst, 0, inst.getMode());
        return inst.getMastery() > before;
    }

    private static String actionBar(ServerPlayer p) {
        List<Object> sent = p.connection.getSent();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i) instanceof ServerGamePacketListenerImpl.SystemMessage m && m.overlay()) return m.message().getString();
        }
        return "";
    }
}
