/*
 * Exercises the Greed skills in a running game: Lion's Heart immortality, Gravity Kick, Cor Leonis
 * burden and vision, Freeze Magic, Witch of Greed recipe unlocks and evolution, the Greed
 * archbishop, subordinate counting, and the bookkeeping done when these skills are learned or
 * forgotten. The helpers log players in and spawn entities around x 11000, z 11000, and record
 * each one so cleanUp can undo it. Each test moves the server forward with TestGame.GAME.tick. It
 * then checks persistent-data tags, existence storage, chat messages, payloads sent since login
 * and rendered client output.
 */
package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.pelromex.rezerotensura.entity.SinArchbishopBossEntity;
import com.pelromex.rezerotensura.registry.ModSkills;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.recipe.SmithingBenchRecipe;
import io.github.manasmods.tensura.registry.skill.Magics;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.pririrex.iseng.entity.ShadowCloneEntity;
import net.pririrex.iseng.events.GreedSkillHandler;
import net.pririrex.iseng.init.ModEntities;
import net.pririrex.iseng.network.CorLeonisSyncPacket;
import net.pririrex.iseng.network.GluttonyEclipseSyncPacket;
import net.pririrex.iseng.network.GravityKickSpinPacket;
import net.pririrex.iseng.world.AuthorityWorldData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Every test builds its own players and entities through the helpers below, so the lists and the
 * map only hold what the current test made.
 */
class GreedTest {
    /**
     * Entities made through spawn, discarded again in cleanUp in case they moved outside the
     * cleared box.
     */
    private final List<Entity> spawned = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Number of payloads NetworkRegistry had already recorded for each player at login; sent skips
     * that many, so only packets from this test are seen.
     */
    private final Map<ServerPlayer, Integer> sentBefore = new HashMap<>();
    /**
     * Taken when the test object is built, before the test body runs; cleanUp runs it to put the
     * authority marks back.
     */
    private final Runnable marks = TestGame.authorityMarks();

    /**
     * All spawning, lookups and cleanup use the server's overworld.
     */
    private static ServerLevel level() {
        return TestGame.GAME.server.overworld();
    }

    /**
     * Places the player at x 11000 + dx, y 64, z 11000 with yaw and pitch 0, so login("Greed2", 1)
     * stands one block east of Greed1.
     */
    private ServerPlayer login(String name, double dx) {
        ServerPlayer p = TestGame.login(name);
        p.moveTo(11000 + dx, 64, 11000, 0.0F, 0.0F);
        players.add(p);
        // The payload count is snapshotted after the move, so packets caused by logging in are
        // excluded from sent.
        sentBefore.put(p, NetworkRegistry.getSentTo(p.getUUID()).size());
        return p;
    }

    /**
     * Offsets are from the same origin as login; for example, spawn(WOLF, 3, 3) lands at 11003,
     * 64, 11003.
     */
    private <T extends Entity> T spawn(EntityType<T> type, double dx, double dz) {
        T e = type.create(level());
        e.moveTo(11000 + dx, 64, 11000 + dz);
        level().addFreshEntity(e);
        spawned.add(e);
        return e;
    }

    /**
     * The tests treat a wolf tamed to a player as that player's subordinate.
     */
    private Wolf wolf(ServerPlayer owner) {
        Wolf w = spawn(EntityType.WOLF, 3, 3);
        w.tame(owner);
        return w;
    }

    private static SkillStorage skills(LivingEntity e) {
        return SkillAPI.getSkillsFrom(e);
    }

    /**
     * Takes Object so registry entries can be passed whatever their declared type; toggling
     * happens only after the instance is read back from the storage.
     */
    private static ManasSkillInstance learn(ServerPlayer p, Object skill, boolean toggle) {
        skills(p).learnSkill((ManasSkill) skill);
        ManasSkillInstance inst = SkillUtils.getSkillOrNull(p, (ManasSkill) skill);
        if (toggle) skills(p).toggleSkill(inst);
        return inst;
    }

    /**
     * The second argument to pressSkill is always 0 here; the mode picks which action a multi-mode
     * skill runs.
     */
    private static void press(ServerPlayer p, ManasSkillInstance inst, int mode) {
        skills(p).pressSkill(inst, 0, mode);
    }

    /**
     * Collects the system chat messages in the order the connection sent them.
     */
    private static List<Component> messages(ServerPlayer p) {
        return p.connection.getSent().stream().filter(SystemMessage.class::isInstance).map(m -> ((SystemMessage) m).message()).toList();
    }

    /**
     * Throws IndexOutOfBoundsException if the player received no system message.
     */
    private static String lastMessage(ServerPlayer p) {
        List<Component> all = messages(p);
        return all.get(all.size() - 1).getString();
    }

    /**
     * sentBefore.get(p) unboxes to the login snapshot; a player not logged in through login has no
     * entry, and the unboxing throws a NullPointerException.
     */
    private <T extends CustomPacketPayload> List<T> sent(ServerPlayer p, Class<T> type) {
        List<CustomPacketPayload> all = NetworkRegistry.getSentTo(p.getUUID());
        return all.subList(sentBefore.get(p), all.size()).stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * Resetting invulnerableTime lets back-to-back hits in one tick all land; each hit is 4 damage
     * from a mob-attack source, which the tests subtract from max health.
     */
    private static void hit(LivingEntity attacker, LivingEntity victim) {
        victim.invulnerableTime = 0;
        victim.hurt(victim.damageSources().mobAttack(attacker), 4.0F);
    }

    // The x and y extent of the model as drawn.
    private static float[] modelSize(LivingEntity e, float partialTick) {
        // Renders the entity at the origin with full-bright packed light into a fresh buffer
        // source, so only this entity's vertices are collected.
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        Minecraft.getInstance().getEntityRenderDispatcher().render(e, 0, 0, 0, 0, partialTick, new PoseStack(), buffers, 0xF000F0);
        // Merges vertices from every render type the entity used, so the extent spans the whole
        // model.
        List<BufferBuilder.Vertex> vertices = buffers.buffers().values().stream().flatMap(b -> b.vertices().stream()).toList();
        // Each extent is max minus min on its axis; if nothing was drawn, orElseThrow throws
        // NoSuchElementException.
        return new float[] {(float) (vertices.stream().mapToDouble(v -> v.x).max().orElseThrow() - vertices.stream().mapToDouble(v -> v.x).min().orElseThrow()),
                (float) (vertices.stream().mapToDouble(v -> v.y).max().orElseThrow() - vertices.stream().mapToDouble(v -> v.y).min().orElseThrow())};
    }

    /**
     * The cleared box reaches 100 blocks on each side of the origin and covers heights 0 to 320,
     * so drops and boss-spawned wives are caught along with everything else except players.
     */
    @AfterEach
    void cleanUp() {
        // What was spawned here and what it dropped goes; the authority marks go back as they were.
        level().getEntitiesOfClass(Entity.class, new AABB(10900, 0, 10900, 11100, 320, 11100), e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        // Entities that left the box are discarded here as well.
        spawned.forEach(Entity::discard);
        players.forEach(p -> TestGame.GAME.server.getPlayerList().remove(p));
        marks.run();
        // Some tests point the client at their own player; this points it back at the shared
        // TestGame.PLAYER.
        TestGame.client(TestGame.PLAYER);
    }

    @Test
    void lionHeartKeepsTheHolderWholeWhileASubordinateLives() {
        // The foe stands one block east, inside melee reach.
        ServerPlayer greed = login("Greed1", 0);
        ServerPlayer foe = login("Greed2", 1);
        ManasSkillInstance lionHeart = learn(greed, ModSkills.GREED_LION_HEART.get(), true);
        Wolf wolf = wolf(greed);
        // One tick runs so the toggled skill and the new subordinate are in place before the first
        // hit.
        TestGame.GAME.tick(1);
        // A player melee attack and a 4-damage mob hit both leave health at max; spiritualHurt
        // returns false and leaves spiritual health unchanged.
        foe.attack(greed);
        hit(foe, greed);
        IExistence ex = TensuraStorages.getExistenceFrom(greed);
        double spirit = ex.getSpiritualHealth();
        assertFalse(TensuraEntityEvents.spiritualHurt(greed, foe, 5.0, 0.0, greed.damageSources().magic()));
        assertEquals(greed.getMaxHealth(), greed.getHealth());
        assertEquals(spirit, ex.getSpiritualHealth());

        // With Lion's Heart toggled off, the same hit lands: max health minus 4.
        skills(greed).toggleSkill(lionHeart);
        TestGame.GAME.tick(1);
        hit(foe, greed);
        assertEquals(greed.getMaxHealth() - 4.0F, greed.getHealth());

        // Toggled on again but with the only subordinate dead, the hit still lands: health falls
        // to max minus 8, so the protection needs a living subordinate.
        skills(greed).toggleSkill(lionHeart);
        wolf.kill();
        TestGame.GAME.tick(1);
        hit(foe, greed);
        assertEquals(greed.getMaxHealth() - 8.0F, greed.getHealth());
    }

    @Test
    void gravityKickThrowsTheTargetAlongTheLook() {
        ServerPlayer greed = login("Greed1", 0);
        // The client follows greed, so the spin packet fills client-side SPINNING_ENTITIES.
        TestGame.client(greed);
        ManasSkillInstance lionHeart = learn(greed, ModSkills.GREED_LION_HEART.get(), false);
        wolf(greed);
        // Pressing while Lion's Heart is off only sends a refusal and leaves the kick flag false.
        press(greed, lionHeart, 0);
        assertEquals("[Greed] Toggle Lion's Heart Immortality ON first to use Gravity Kick!", lastMessage(greed));
        assertFalse(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_GRAVITY_KICK));

        skills(greed).toggleSkill(lionHeart);
        press(greed, lionHeart, 0);
        assertTrue(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_GRAVITY_KICK));
        assertEquals("[Greed] Gravity Kick: ON", lastMessage(greed));
        TestGame.GAME.tick(1);

        // A yaw of -90 faces +x, toward the target two blocks east.
        greed.setYRot(-90.0F);
        ShadowCloneEntity target = spawn(ModEntities.SHADOW_CLONE.get(), 2, 0);
        // One attack with the kick on sets a velocity of 1.35 along x and 0.18 up, starts a
        // 200-tick counter and levitation, and sends greed a spin packet for the target.
        greed.attack(target);
        assertEquals(1.35, target.getDeltaMovement().x, 1e-6);
        assertEquals(0.18, target.getDeltaMovement().y, 1e-6);
        assertEquals(200, target.getPersistentData().getInt(GreedSkillHandler.TAG_GRAVITY_KICK_TICKS));
        assertEquals(200, target.getEffect(MobEffects.LEVITATION).getDuration());
        GravityKickSpinPacket spin = sent(greed, GravityKickSpinPacket.class).get(0);
        assertEquals(target.getId(), spin.entityId());
        assertEquals(200, spin.durationTicks());

        // A nonzero fall distance is set so the test can check that the kick's ticking clears it.
        target.fallDistance = 5.0F;
        TestGame.GAME.tick(3);
        GravityKickSpinPacket.SpinData data = GravityKickSpinPacket.SPINNING_ENTITIES.get(target.getId());
        assertEquals(200, data.endTick() - data.startTick());
        // Two ticks into the spin, 0.37 of a tick on, the model has tumbled 90 degrees: it lies along its
        // flight (x) as long as it stands tall.
        ShadowCloneEntity still = spawn(ModEntities.SHADOW_CLONE.get(), -2, 0);
        float[] spun = modelSize(target, 0.3684F);
        float[] upright = modelSize(still, 0.3684F);
        // The spun model's width along x matches the upright height; the looser 0.02 on the other
        // axis allows for the model's depth.
        assertEquals(upright[1], spun[0], 1e-3);
        assertEquals(upright[0], spun[1], 0.02);
        // Ten ticks after the kick, the counter has dropped from 200 to 190, and vertical speed
        // has risen 0.0025 per tick: 0.18 + 10 × 0.0025 = 0.205.
        TestGame.GAME.tick(7);
        assertEquals(190, target.getPersistentData().getInt(GreedSkillHandler.TAG_GRAVITY_KICK_TICKS));
        assertEquals(0.18 + 10 * 0.0025, target.getDeltaMovement().y, 1e-6);
        assertEquals(0.0F, target.fallDistance);

        // A second press with the kick on turns it off.
        press(greed, lionHeart, 0);
        assertFalse(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_GRAVITY_KICK));
    }

    @Test
    void corLeonisBurdenMovesHitsAndSpendingToTheOwner() {
        ServerPlayer greed = login("Greed1", 0);
        ServerPlayer foe = login("Greed2", 1);
        learn(greed, ModSkills.GREED_COR_LEONIS.get(), true);
        Wolf wolf = wolf(greed);
        // While the burden is toggled, the 4-damage hit on the wolf leaves it at full health and
        // the owner loses 4 instead.
        TestGame.GAME.tick(1);
        hit(foe, wolf);
        assertEquals(wolf.getMaxHealth(), wolf.getHealth());
        assertEquals(greed.getMaxHealth() - 4.0F, greed.getHealth());

        IExistence ownerEx = TensuraStorages.getExistenceFrom(greed);
        IExistence wolfEx = TensuraStorages.getExistenceFrom(wolf);
        double spirit = ownerEx.getSpiritualHealth();
        // 5 spiritual damage to the wolf is taken from the owner's spiritual health; the wolf
        // stays at its max spiritual health attribute.
        TensuraEntityEvents.spiritualHurt(wolf, foe, 5.0, 0.0, wolf.damageSources().magic());
        assertEquals(spirit - 5.0, ownerEx.getSpiritualHealth());
        assertEquals(TensuraStorages.getExistenceFrom(wolf).getSpiritualHealth(), wolf.getAttributeValue(
                io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_SPIRITUAL_HEALTH));

        // After the wolf's magicule and aura are lowered, one tick brings both back to 100, and
        // the owner reads 70 and 90.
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
        // Greed stays at max minus 4 from the first hit, so this second hit cost neither the wolf
        // nor the owner.
        assertEquals(greed.getMaxHealth() - 4.0F, greed.getHealth());
    }

    @Test
    void corLeonisVisionShowsTheSubordinates() {
        ServerPlayer greed = login("Greed1", 0);
        TestGame.client(greed);
        ManasSkillInstance cor = learn(greed, ModSkills.GREED_COR_LEONIS.get(), false);
        Wolf wolf = wolf(greed);
        // Mode 0 on Cor Leonis toggles vision; the first sync lists the wolf's id, position and
        // two size floats, and the wolf gets Glowing.
        press(greed, cor, 0);
        assertTrue(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_COR_LEONIS_VISION));
        CorLeonisSyncPacket on = sent(greed, CorLeonisSyncPacket.class).get(0);
        assertTrue(on.visionActive());
        assertEquals(List.of(new CorLeonisSyncPacket.SubordinatePos(wolf.getId(), wolf.getX(), wolf.getY(), wolf.getZ(), 0.6F, 0.85F)), on.subordinates());
        assertTrue(wolf.hasEffect(MobEffects.GLOWING));
        // Eight more ticks bring the count of sync packets since login to three, and the client
        // state now holds the active flag and the wolf.
        TestGame.GAME.tick(8);
        assertEquals(3, sent(greed, CorLeonisSyncPacket.class).size());
        assertTrue(CorLeonisSyncPacket.clientVisionActive);
        assertEquals(wolf.getId(), CorLeonisSyncPacket.clientSubordinates.get(0).entityId());
        // A frame: black fog closing in at 1.5 blocks, the shroud, then the wolf's aura and core boxes
        // 3 blocks along x and z from the camera.
        Minecraft mc = Minecraft.getInstance();
        // Draw calls are counted before rendering, so the sublist below holds only this frame's
        // draws.
        int before = BufferUploader.drawn().size();
        mc.gameRenderer.renderLevel(new DeltaTracker.DefaultValue(0.0F));
        assertArrayEquals(new float[] {0.0F, 0.0F, 0.0F}, mc.gameRenderer.getFogColor());
        assertEquals(1.5F, mc.gameRenderer.getFogEnd());
        List<BufferUploader.Draw> drawn = BufferUploader.drawn().subList(before, BufferUploader.drawn().size());
        // The first vertex colour of each draw tells the shroud, aura and core draws apart, in
        // that order.
        assertEquals(List.of(0xE8000000, 0x55FFF5B0, 0xDDFFFFFF), drawn.stream().map(d -> d.mesh().vertices().get(0).color()).toList());
        // The wolf is 3 blocks from the camera on x and z; the aura box's first corner is 0.3
        // closer, at 2.7.
        assertEquals(3.0 - 0.3, drawn.get(1).mesh().vertices().get(0).x, 1e-4);
        assertEquals(3.0 - 0.3, drawn.get(1).mesh().vertices().get(0).z, 1e-4);

        // Pressing again turns vision off, and the newest sync says inactive.
        press(greed, cor, 0);
        List<CorLeonisSyncPacket> all = sent(greed, CorLeonisSyncPacket.class);
        assertFalse(all.get(all.size() - 1).visionActive());

        // Vision is turned back on and then the skill is forgotten; forgetting alone sends an
        // inactive sync and clears the vision tag.
        press(greed, cor, 0);
        skills(greed).forgetSkill(cor);
        all = sent(greed, CorLeonisSyncPacket.class);
        assertFalse(all.get(all.size() - 1).visionActive());
        assertFalse(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_COR_LEONIS_VISION));
        // After a tick the client flag is off, and the next frame's fog ends at 192 instead of
        // 1.5.
        TestGame.GAME.tick(1);
        assertFalse(CorLeonisSyncPacket.clientVisionActive);
        mc.gameRenderer.renderLevel(new DeltaTracker.DefaultValue(0.0F));
        assertEquals(192.0F, mc.gameRenderer.getFogEnd());
    }

    @Test
    void freezeMagicLocksTheTargetInIceFor600Ticks() {
        ServerPlayer caster = login("Greed1", 0);
        // Facing +x puts the zombie six blocks ahead in the cast's line.
        caster.setYRot(-90.0F);
        ManasSkillInstance freeze = learn(caster, Magics.FREEZE_MAGIC.get(), false);
        Zombie target = spawn(EntityType.ZOMBIE, 6, 0);
        TestGame.GAME.tick(1);
        // One release with last argument 19, and another with 20 but third argument 1, freeze
        // nothing; only 0 with 20 casts the prison below.
        skills(caster).releaseSkill(freeze, 0, 0, 19);
        skills(caster).releaseSkill(freeze, 0, 1, 20);
        assertFalse(target.getPersistentData().getBoolean(GreedSkillHandler.TAG_FROZEN));

        skills(caster).releaseSkill(freeze, 0, 0, 20);
        // The cast sets the frozen tag with 600 ticks, disables the target's AI, gives mastery 1
        // and leaves the caster with 0 magicule.
        assertTrue(target.getPersistentData().getBoolean(GreedSkillHandler.TAG_FROZEN));
        assertEquals(600, target.getPersistentData().getInt(GreedSkillHandler.TAG_FROZEN_TICKS));
        assertTrue(target.isNoAi());
        assertEquals(1.0, freeze.getMastery());
        assertEquals(0.0, TensuraStorages.getExistenceFrom(caster).getMagicule());
        // The ice prison is sent as a GluttonyEclipseSyncPacket with a marker type id; the
        // target's id is carried in the playerId field, and the duration is in the variant tag.
        GluttonyEclipseSyncPacket ice = sent(caster, GluttonyEclipseSyncPacket.class).get(0);
        assertEquals("__freeze_ice_prison__", ice.entityTypeId());
        assertEquals(target.getId(), ice.playerId());
        assertEquals(600, ice.variantTag().getInt("Duration"));

        TestGame.GAME.tick(1);
        // While frozen, the target refuses both freeze damage and spiritual damage.
        assertFalse(target.hurt(target.damageSources().freeze(), 2.0F));
        assertFalse(TensuraEntityEvents.spiritualHurt(target, caster, 5.0, 0.0, target.damageSources().magic()));
        // Out of magicule, a second cast freezes nothing.
        Zombie other = spawn(EntityType.ZOMBIE, 4, 0);
        skills(caster).releaseSkill(freeze, 0, 0, 20);
        assertFalse(other.getPersistentData().getBoolean(GreedSkillHandler.TAG_FROZEN));

        // The target is still frozen after 1 + 598 = 599 ticks; on tick 600 the tag clears, AI
        // returns and the vanilla freeze counter is reset to 0.
        TestGame.GAME.tick(598);
        assertTrue(target.getPersistentData().getBoolean(GreedSkillHandler.TAG_FROZEN));
        TestGame.GAME.tick(1);
        assertFalse(target.getPersistentData().getBoolean(GreedSkillHandler.TAG_FROZEN));
        assertFalse(target.isNoAi());
        assertEquals(0, target.getTicksFrozen());
    }

    @Test
    void witchOfGreedUnlocksEveryRecipeAndSchematic() {
        ResourceLocation blade = ResourceLocation.fromNamespaceAndPath("tensura", "blade");
        ResourceLocation schematic = ResourceLocation.fromNamespaceAndPath("tensura", "blade_schematic");
        RecipeManager recipes = TestGame.GAME.server.getRecipeManager();
        // The server recipes are replaced with a single smithing recipe that lists one schematic;
        // the finally block empties them again even if an assertion fails.
        recipes.replaceRecipes(List.of(new RecipeHolder<>(blade, new SmithingBenchRecipe(List.of(schematic)))));
        try {
            ServerPlayer greed = login("Greed1", 0);
            // Just learning Witch of Greed, without toggling it, unlocks the recipe and its
            // schematic and sets the unlocked flag.
            learn(greed, ModSkills.WITCH_OF_GREED.get(), false);
            assertTrue(greed.getRecipeBook().contains(blade));
            assertTrue(TensuraStorages.getPlayerDataFrom(greed).hasSchematic(schematic));
            assertTrue(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_WITCH_GREED_RECIPES_UNLOCKED));

            // A later data pack load: the flag, cleared, makes the next tick unlock again.
            ResourceLocation spear = ResourceLocation.fromNamespaceAndPath("tensura", "spear");
            recipes.replaceRecipes(List.of(new RecipeHolder<>(spear, new SmithingBenchRecipe(List.of()))));
            // Clearing the flag by hand stands in for the reset done on a data pack load.
            greed.getPersistentData().putBoolean(GreedSkillHandler.TAG_WITCH_GREED_RECIPES_UNLOCKED, false);
            TestGame.GAME.tick(1);
            assertTrue(greed.getRecipeBook().contains(spear));
            assertTrue(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_WITCH_GREED_RECIPES_UNLOCKED));
        } finally {
            recipes.replaceRecipes(List.of());
        }
    }

    @Test
    void masteredGreedWithTenSubordinatesBecomesWitchOfGreed() {
        ServerPlayer greed = login("Greed1", 0);
        // Lion's Heart stays toggled while mastery builds; nine wolves are one short of the ten
        // subordinates needed.
        ManasSkillInstance lionHeart = learn(greed, ModSkills.GREED_LION_HEART.get(), true);
        for (int i = 0; i < 9; i++) wolf(greed);
        // 2000 ticks, 100 seconds at 20 ticks per second, raise mastery to 100.
        TestGame.GAME.tick(20 * 100);
        assertEquals(100.0, lionHeart.getMastery());

        // The tenth wolf meets the count; 21 ticks, just over a second, are enough for the
        // evolution.
        wolf(greed);
        TestGame.GAME.tick(21);
        // Evolution replaces Lion's Heart with a toggled Witch of Greed, sends a red acquisition
        // message, unlocks recipes and marks the greed authority as obtained.
        assertFalse(SkillUtils.hasSkill(greed, (ManasSkill) ModSkills.GREED_LION_HEART.get()));
        assertTrue(SkillUtils.isSkillToggled(greed, (ManasSkill) ModSkills.WITCH_OF_GREED.get()));
        assertEquals(Component.literal("[Witch of Greed] has been acquired.").withStyle(ChatFormatting.RED), messages(greed).get(messages(greed).size() - 1));
        assertTrue(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_WITCH_GREED_RECIPES_UNLOCKED));
        assertTrue(AuthorityWorldData.get(level()).isMarkedObtained("greed"));
    }

    @Test
    void greedArchbishopLivesThroughItsWivesAndGrantsLionsHeart() {
        ServerPlayer hero = login("Greed1", 0);
        SinArchbishopBossEntity boss = spawn(ModEntities.ZOMBIE_GREED.get(), 0, 8);
        TestGame.GAME.tick(1);
        // Its toggled Lion's Heart and its shield of living wives are in ArchbishopTest.
        List<Villager> wives = new ArrayList<>();
        // The boss records its three villager wives under the keys rezero_wife_0 to rezero_wife_2;
        // they are added to spawned so cleanUp discards them.
        for (int i = 0; i < 3; i++) wives.add((Villager) level().getEntity(boss.getPersistentData().getUUID("rezero_wife_" + i)));
        spawned.addAll(wives);

        Zombie zombie = spawn(EntityType.ZOMBIE, -3, 2);
        // A zombie cannot target a wife, and its hit leaves her at full health.
        zombie.setTarget(wives.get(0));
        assertNull(zombie.getTarget());
        hit(zombie, wives.get(0));
        assertEquals(wives.get(0).getMaxHealth(), wives.get(0).getHealth());

        // The hero locks each wife in ice, from outside the ring so the ray meets her first.
        ManasSkillInstance freeze = learn(hero, Magics.FREEZE_MAGIC.get(), false);
        // 300 magicule pays for the loop's three casts.
        TensuraStorages.getExistenceFrom(hero).setMagicule(300.0);
        for (Villager wife : wives) {
            // The hero stands at the boss mirrored through the wife, so she lies between them;
            // with the boss at z 11008 and a wife at x 11002, z 11008, the hero stands at x 11004.
            hero.moveTo(wife.getX() * 2 - boss.getX(), 64, wife.getZ() * 2 - boss.getZ(), 0.0F, 0.0F);
            hero.lookAt(EntityAnchorArgument.Anchor.EYES, wife.getEyePosition());
            // The hit wounds her first, so the later check can see her healed.
            hit(hero, wife);
            skills(hero).releaseSkill(freeze, 0, 0, 20);
        }
        // Every wife is frozen and wounded before the boss is attacked.
        assertTrue(wives.stream().allMatch(w -> w.getPersistentData().getBoolean(GreedSkillHandler.TAG_FROZEN) && w.getHealth() < w.getMaxHealth()));

        // With every wife frozen, damage above max health kills the boss.
        boss.hurt(boss.damageSources().playerAttack(hero), boss.getMaxHealth() + 1.0F);
        assertTrue(boss.isDeadOrDying());
        assertTrue(AuthorityWorldData.get(level()).isMarkedObtained("greed"));
        // The boss's death unfreezes and heals every wife, marks greed as obtained and runs a
        // tensura edit command granting Lion's Heart to the killer.
        assertTrue(wives.stream().noneMatch(w -> w.getPersistentData().getBoolean(GreedSkillHandler.TAG_FROZEN) || w.getHealth() < w.getMaxHealth()));
        assertTrue(TestGame.GAME.server.getCommands().getExecuted().contains("tensura edit " + hero.getGameProfile().getName() + " ability grant rezero_tensura:greed_lion_heart"));
        assertTrue(SkillUtils.hasSkill(hero, (ManasSkill) ModSkills.GREED_LION_HEART.get()));

        // Spawned after the greed authority has been marked, a second Greed archbishop is removed
        // at once.
        SinArchbishopBossEntity second = spawn(ModEntities.ZOMBIE_GREED.get(), 0, -8);
        assertTrue(second.isRemoved());
    }

    @Test
    void subordinatesAreTamedAnimalsCountedUntilTheyDie() {
        ServerPlayer greed = login("Greed1", 0);
        Wolf wolf = wolf(greed);
        Wolf away = wolf(greed);
        // An untamed wolf is not a subordinate, and neither is the player of himself.
        Wolf wild = spawn(EntityType.WOLF, -3, 3);
        assertTrue(GreedSkillHandler.isSubordinateOf(wolf, greed));
        assertFalse(GreedSkillHandler.isSubordinateOf(wild, greed));
        assertFalse(GreedSkillHandler.isSubordinateOf(greed, greed));
        assertEquals(2, GreedSkillHandler.countAliveSubordinates(greed));
        // The known-subordinates record is a list of string tags (NBT type 8), one entry for each
        // of the two wolves.
        assertEquals(2, greed.getPersistentData().getList(GreedSkillHandler.TAG_KNOWN_SUBORDINATES, 8).size());

        // Unloaded, a subordinate still counts from the record; dead, it leaves the record.
        away.discard();
        // Killing the first wolf drops the count to 1, the unloaded wolf that the record still
        // counts.
        wolf.kill();
        assertEquals(1, GreedSkillHandler.countAliveSubordinates(greed));
        assertTrue(GreedSkillHandler.hasAliveSubordinate(greed));

        // Five or more subordinates make the archbishop's authority, won by its killer, Cor Leonis.
        for (int i = 0; i < 4; i++) wolf(greed);
        SinArchbishopBossEntity boss = spawn(ModEntities.ZOMBIE_GREED.get(), 0, 8);
        TestGame.GAME.tick(1);
        // The wives are killed so that the boss can be killed.
        for (int i = 0; i < 3; i++) ((LivingEntity) level().getEntity(boss.getPersistentData().getUUID("rezero_wife_" + i))).kill();
        boss.hurt(boss.damageSources().playerAttack(greed), boss.getMaxHealth() + 1.0F);
        assertTrue(SkillUtils.hasSkill(greed, (ManasSkill) ModSkills.GREED_COR_LEONIS.get()));
    }

    @Test
    void witchOfGreedPressesTheKickInModeZeroAndTheVisionInModeOne() {
        ServerPlayer greed = login("Greed1", 0);
        ManasSkillInstance witch = learn(greed, ModSkills.WITCH_OF_GREED.get(), false);
        // Mode 0 on Witch of Greed is the kick, refused while the skill is untoggled, with the
        // message prefixed by the skill's name.
        press(greed, witch, witch.getMode());
        assertEquals("[Witch of Greed] Toggle Lion's Heart ON first to use Gravity Kick!", lastMessage(greed));
        // Scrolling forward moves to the vision mode, which works while untoggled and sends a sync
        // each time it is pressed.
        skills(greed).scrollMode(witch, true);
        press(greed, witch, witch.getMode());
        assertEquals("[Witch of Greed] Cor Leonis Vision: ON", lastMessage(greed));
        assertTrue(sent(greed, CorLeonisSyncPacket.class).get(0).visionActive());
        press(greed, witch, witch.getMode());
        assertEquals("[Witch of Greed] Cor Leonis Vision: OFF", lastMessage(greed));

        // Toggling Witch of Greed makes the kick available; scrolling forward again returns to
        // mode 0, and a press turns the kick on.
        skills(greed).toggleSkill(witch);
        skills(greed).scrollMode(witch, true);
        press(greed, witch, witch.getMode());
        assertTrue(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_GRAVITY_KICK));
    }

    @Test
    void learningAndRemovalKeepTheBooks() {
        ServerPlayer greed = login("Greed1", 0);
        ServerPlayer other = login("Greed2", 1);
        // The Melancholy acquisition message is gold; learning the Clind form removes the Hector
        // form, so only one is held.
        learn(greed, ModSkills.MELANCHOLY_HECTOR.get(), false);
        assertEquals(Component.literal("[Melancholy] has been acquired.").withStyle(ChatFormatting.GOLD), messages(greed).get(messages(greed).size() - 1));
        learn(greed, ModSkills.MELANCHOLY_CLIND.get(), false);
        assertFalse(SkillUtils.hasSkill(greed, (ManasSkill) ModSkills.MELANCHOLY_HECTOR.get()));

        // Lion's Heart marks greed as obtained; learning Cor Leonis replaces Lion's Heart and sets
        // the burden tag.
        learn(greed, ModSkills.GREED_LION_HEART.get(), false);
        assertTrue(AuthorityWorldData.get(level()).isMarkedObtained("greed"));
        ManasSkillInstance cor = learn(greed, ModSkills.GREED_COR_LEONIS.get(), true);
        assertFalse(SkillUtils.hasSkill(greed, (ManasSkill) ModSkills.GREED_LION_HEART.get()));
        assertTrue(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_COR_LEONIS_BURDEN));

        // A second holder keeps the greed mark when greed forgets Cor Leonis, which clears the
        // burden; once that holder forgets Lion's Heart too, the mark clears.
        learn(other, ModSkills.GREED_LION_HEART.get(), false);
        skills(greed).forgetSkill(cor);
        assertFalse(greed.getPersistentData().getBoolean(GreedSkillHandler.TAG_COR_LEONIS_BURDEN));
        assertTrue(AuthorityWorldData.get(level()).isMarkedObtained("greed"));
        skills(other).forgetSkill(SkillUtils.getSkillOrNull(other, (ManasSkill) ModSkills.GREED_LION_HEART.get()));
        assertFalse(AuthorityWorldData.get(level()).isMarkedObtained("greed"));

        ManasSkillInstance witch = learn(greed, ModSkills.WITCH_OF_GREED.get(), false);
        // The Witch of Greed message is red and built from the skill's own name.
        assertEquals(Component.literal("[" + ModSkills.WITCH_OF_GREED.get().getName().getString() + "] has been acquired.").withStyle(ChatFormatting.RED),
                messages(greed).get(messages(greed).size() - 1));
        // Lion Heart lost beside Witch of Greed: he still holds the authority.
        learn(greed, ModSkills.GREED_LION_HEART.get(), false);
        skills(greed).forgetSkill(SkillUtils.getSkillOrNull(greed, (ManasSkill) ModSkills.GREED_LION_HEART.get()));
        assertTrue(AuthorityWorldData.get(level()).isMarkedObtained("greed"));
        // Toggling and pressing set the immortality and kick flags, so the loop below checks that
        // forgetting Witch of Greed clears them.
        skills(greed).toggleSkill(witch);
        press(greed, witch, 0);
        skills(greed).forgetSkill(witch);
        for (String flag : List.of(GreedSkillHandler.TAG_LION_HEART_IMMORTAL, GreedSkillHandler.TAG_GRAVITY_KICK, GreedSkillHandler.TAG_COR_LEONIS_BURDEN,
                GreedSkillHandler.TAG_WITCH_GREED_RECIPES_UNLOCKED)) {
            // The flag name is the assertion message, so a failure reports which flag stayed set.
            assertFalse(greed.getPersistentData().getBoolean(flag), flag);
        }
        assertFalse(AuthorityWorldData.get(level()).isMarkedObtained("greed"));

        // The only Witch of Pride holder forgets it: the pride mark clears as the other sins' do.
        ManasSkillInstance pride = learn(other, ModSkills.WITCH_OF_PRIDE.get(), false);
        assertTrue(AuthorityWorldData.get(level()).isMarkedObtained("pride"));
        skills(other).forgetSkill(pride);
        assertFalse(AuthorityWorldData.get(level()).isMarkedObtained("pride"));
    }
}
