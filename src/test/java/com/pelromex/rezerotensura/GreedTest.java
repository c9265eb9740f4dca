package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.pelromex.rezerotensura.entity.SinArchbishopBossEntity;
import com.pelromex.rezerotensura.registry.ModSkills;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl.SystemMessage;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.pririrex.iseng.events.GreedSkillHandler;
import net.pririrex.iseng.init.ModEntities;
import net.pririrex.iseng.network.CorLeonisSyncPacket;
import net.pririrex.iseng.network.GluttonyEclipseSyncPacket;
import net.pririrex.iseng.network.GravityKickSpinPacket;
import net.pririrex.iseng.world.AuthorityWorldData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GreedTest {
    private final List<Entity> spawned = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<ServerPlayer, Integer> sentBefore = new HashMap<>();

    private static ServerLevel level() {
        return TestGame.GAME.server.overworld();
    }

    private ServerPlayer login(String name, double dx) {
        ServerPlayer p = TestGame.GAME.login(name);
        p.moveTo(11000 + dx, 64, 11000, 0.0F, 0.0F);
        players.add(p);
        sentBefore.put(p, NetworkRegistry.getSentTo(p.getUUID()).size());
        return p;
    }

    private <T extends Entity> T spawn(EntityType<T> type, double dx, double dz) {
        T e = type.create(level());
        e.moveTo(11000 + dx, 64, 11000 + dz);
        level().addFreshEntity(e);
        spawned.add(e);
        return e;
    }

    private Wolf wolf(ServerPlayer owner) {
        Wolf w = spawn(EntityType.WOLF, 3, 3);
        w.tame(owner);
        return w;
    }

    private static SkillStorage skills(LivingEntity e) {
        return SkillAPI.getSkillsFrom(e);
    }

    private static ManasSkillInstance learn(ServerPlayer p, Object skill, boolean toggle) {
        skills(p).learnSkill((ManasSkill) skill);
        ManasSkillInstance inst = SkillUtils.getSkillOrNull(p, (ManasSkill) skill);
        if (toggle) skills(p).toggleSkill(inst);
        return inst;
    }

    private static void press(ServerPlayer p, ManasSkillInstance inst, int mode) {
        skills(p).pressSkill(inst, 0, mode);
    }

    private static List<Component> messages(ServerPlayer p) {
        return p.connection.getSent().stream().filter(SystemMessage.class::isInstance).map(m -> ((SystemMessage) m).message()).toList();
    }

    private static String lastMessage(ServerPlayer p) {
        List<Component> all = messages(p);
        return all.get(all.size() - 1).getString();
    }

    private <T extends CustomPacketPayload> List<T> sent(ServerPlayer p, Class<T> type) {
        List<CustomPacketPayload> all = NetworkRegistry.getSentTo(p.getUUID());
        return all.subList(sentBefore.get(p), all.size()).stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static void hit(LivingEntity attacker, LivingEntity victim) {
        victim.invulnerableTime = 0;
        victim.hurt(victim.damageSources().mobAttack(attacker), 4.0F);
    }

    @AfterEach
    void cleanUp() {
        spawned.forEach(Entity::discard);
        players.forEach(p -> TestGame.GAME.server.getPlayerList().remove(p));
        AuthorityWorldData.get(level()).setObtained("greed", false);
        // Each login took the one client; it goes back to the game's player.
        Minecraft.getInstance().player = TestGame.PLAYER;
        Minecraft.getInstance().level = TestGame.PLAYER.level();
        NetworkRegistry.connectClient(() -> TestGame.PLAYER, () -> TestGame.PLAYER);
    }

    @Test
    void lionHeartKeepsTheHolderWholeWhileASubordinateLives() {
        ServerPlayer greed = login("Greed1", 0);
        ServerPlayer foe = login("Greed2", 1);
        ManasSkillInstance lionHeart = learn(greed, ModSkills.GREED_LION_HEART.get(), true);
        Wolf wolf = wolf(greed);
        TestGame.GAME.tick(1);
        foe.attack(greed);
        hit(foe, greed);
        IExistence ex = TensuraStorages.getExistenceFrom(greed);
        double spirit = ex.getSpiritualHealth();
        assertFalse(TensuraEntityEvents.spiritualHurt(greed, foe, 5.0, 0.0, greed.damageSources().magic()));
        assertEquals(greed.getMaxHealth(), greed.getHealth());
        assertEquals(spirit, ex.getSpiritualHealth());

        skills(greed).toggleSkill(lionHeart);
        TestGame.GAME.tick(1);
        hit(foe, greed);
        assertEquals(greed.getMaxHealth() - 4.0F, greed.getHealth());

        skills(greed).toggleSkill(lionHeart);
        wolf.kill();
        TestGame.GAME.tick(1);
        hit(foe, greed);
        assertEquals(greed.getMaxHealth() - 8.0F, greed.getHealth());
    }

    @Test
    void gravityKickThrowsTheTargetAlongTheLook() {
        ServerPlayer greed = login("Greed1", 0);
        ManasSkillInstance lionHeart = learn(greed, ModSkills.GREED_LION_HEART.get(), false);
        wolf(greed);
        press(greed, lionHeart, 0);
        assertEquals("[Greed] Toggle Lion's Heart Immortality ON first to use Gravity Kick!", lastMessage(greed));
        assertFalse(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_GRAVITY_KICK));

        skills(greed).toggleSkill(lionHeart);
        press(greed, lionHeart, 0);
        assertTrue(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_GRAVITY_KICK));
        assertEquals("[Greed] Gravity Kick: ON", lastMessage(greed));
        TestGame.GAME.tick(1);

        greed.setYRot(-90.0F);
        Zombie target = spawn(EntityType.ZOMBIE, 2, 0);
        greed.attack(target);
        assertEquals(1.35, target.getDeltaMovement().x, 1e-6);
        assertEquals(0.18, target.getDeltaMovement().y, 1e-6);
        assertEquals(200, target.getPersistentData().getInt(GreedSkillHandler.TAG_GRAVITY_KICK_TICKS));
        assertEquals(200, target.getEffect(MobEffects.LEVITATION).getDuration());
        GravityKickSpinPacket spin = sent(greed, GravityKickSpinPacket.class).get(0);
        assertEquals(target.getId(), spin.entityId());
        assertEquals(200, spin.durationTicks());

        target.fallDistance = 5.0F;
        TestGame.GAME.tick(10);
        assertEquals(190, target.getPersistentData().getInt(GreedSkillHandler.TAG_GRAVITY_KICK_TICKS));
        assertEquals(0.18 + 10 * 0.0025, target.getDeltaMovement().y, 1e-6);
        assertEquals(0.0F, target.fallDistance);
        GravityKickSpinPacket.SpinData data = GravityKickSpinPacket.SPINNING_ENTITIES.get(target.getId());
        assertEquals(200, data.endTick() - data.startTick());

        press(greed, lionHeart, 0);
        assertFalse(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_GRAVITY_KICK));
    }

    @Test
    void corLeonisBurdenMovesHitsAndSpendingToTheOwner() {
        ServerPlayer greed = login("Greed1", 0);
        ServerPlayer foe = login("Greed2", 1);
        learn(greed, ModSkills.GREED_COR_LEONIS.get(), true);
        Wolf wolf = wolf(greed);
        TestGame.GAME.tick(1);
        hit(foe, wolf);
        assertEquals(wolf.getMaxHealth(), wolf.getHealth());
        assertEquals(greed.getMaxHealth() - 4.0F, greed.getHealth());

        IExistence ownerEx = TensuraStorages.getExistenceFrom(greed);
        IExistence wolfEx = TensuraStorages.getExistenceFrom(wolf);
        double spirit = ownerEx.getSpiritualHealth();
        TensuraEntityEvents.spiritualHurt(wolf, foe, 5.0, 0.0, wolf.damageSources().magic());
        assertEquals(spirit - 5.0, ownerEx.getSpiritualHealth());
        assertEquals(TensuraStorages.getExistenceFrom(wolf).getSpiritualHealth(), wolf.getAttributeValue(
                io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_SPIRITUAL_HEALTH));

        wolfEx.setMagicule(70.0);
        wolfEx.setAura(90.0);
        TestGame.GAME.tick(1);
        assertEquals(100.0, wolfEx.getMagicule());
        assertEquals(100.0, wolfEx.getAura());
        assertEquals(70.0, ownerEx.getMagicule());
        assertEquals(90.0, ownerEx.getAura());

        // With Witch of Greed the owner's Lion's Heart is active too: the hit is dropped.
        learn(greed, ModSkills.WITCH_OF_GREED.get(), true);
        TestGame.GAME.tick(1);
        hit(foe, wolf);
        assertEquals(wolf.getMaxHealth(), wolf.getHealth());
        assertEquals(greed.getMaxHealth() - 4.0F, greed.getHealth());
    }

    @Test
    void corLeonisVisionShowsTheSubordinates() {
        ServerPlayer greed = login("Greed1", 0);
        ManasSkillInstance cor = learn(greed, ModSkills.GREED_COR_LEONIS.get(), false);
        Wolf wolf = wolf(greed);
        press(greed, cor, 0);
        assertTrue(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_COR_LEONIS_VISION));
        CorLeonisSyncPacket on = sent(greed, CorLeonisSyncPacket.class).get(0);
        assertTrue(on.visionActive());
        assertEquals(List.of(new CorLeonisSyncPacket.SubordinatePos(wolf.getId(), wolf.getX(), wolf.getY(), wolf.getZ(), 0.6F, 0.85F)), on.subordinates());
        assertTrue(wolf.hasEffect(MobEffects.GLOWING));
        TestGame.GAME.tick(8);
        assertEquals(3, sent(greed, CorLeonisSyncPacket.class).size());
        assertTrue(CorLeonisSyncPacket.clientVisionActive);
        assertEquals(wolf.getId(), CorLeonisSyncPacket.clientSubordinates.get(0).entityId());

        press(greed, cor, 0);
        List<CorLeonisSyncPacket> all = sent(greed, CorLeonisSyncPacket.class);
        assertFalse(all.get(all.size() - 1).visionActive());

        press(greed, cor, 0);
        skills(greed).forgetSkill(cor);
        all = sent(greed, CorLeonisSyncPacket.class);
        assertFalse(all.get(all.size() - 1).visionActive());
        assertFalse(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_COR_LEONIS_VISION));
        TestGame.GAME.tick(1);
        assertFalse(CorLeonisSyncPacket.clientVisionActive);
    }

    @Test
    void learningAndRemovalKeepTheBooks() {
        ServerPlayer greed = login("Greed1", 0);
        ServerPlayer other = login("Greed2", 1);
        learn(greed, ModSkills.MELANCHOLY_HECTOR.get(), false);
        assertEquals(Component.literal("[Melancholy] has been acquired.").withStyle(ChatFormatting.GOLD), messages(greed).get(messages(greed).size() - 1));
        learn(greed, ModSkills.MELANCHOLY_CLIND.get(), false);
        assertFalse(SkillUtils.hasSkill(greed, (ManasSkill) ModSkills.MELANCHOLY_HECTOR.get()));

        learn(greed, ModSkills.GREED_LION_HEART.get(), false);
        assertTrue(AuthorityWorldData.get(level()).isMarkedObtained("greed"));
        ManasSkillInstance cor = learn(greed, ModSkills.GREED_COR_LEONIS.get(), true);
        assertFalse(SkillUtils.hasSkill(greed, (ManasSkill) ModSkills.GREED_LION_HEART.get()));
        assertTrue(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_COR_LEONIS_BURDEN));

        learn(other, ModSkills.GREED_LION_HEART.get(), false);
        skills(greed).forgetSkill(cor);
        assertFalse(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_COR_LEONIS_BURDEN));
        assertTrue(AuthorityWorldData.get(level()).isMarkedObtained("greed"));
        skills(other).forgetSkill(SkillUtils.getSkillOrNull(other, (ManasSkill) ModSkills.GREED_LION_HEART.get()));
        assertFalse(AuthorityWorldData.get(level()).isMarkedObtained("greed"));

        learn(greed, ModSkills.WITCH_OF_GREED.get(), false);
        assertEquals(Component.literal("[" + ModSkills.WITCH_OF_GREED.get().getName().getString() + "] has been acquired.").withStyle(ChatFormatting.RED),
                messages(greed).get(messages(greed).size() - 1));
    }
}
