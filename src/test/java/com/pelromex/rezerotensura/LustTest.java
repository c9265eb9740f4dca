/*
 * Drives the Lust and Witch of Lust skills on server players placed at one far-off spot, and
 * checks persistent-data flags, action-bar messages, size and speed, captivation, healing,
 * charming and the evolution from Lust to Witch. The helpers log players in there with chosen
 * skills, spawn mobs at offsets from it, press a skill while aiming at an entity or straight up,
 * and read back the last action-bar line. After each test, cleanUp discards the living non-players
 * nearby, logs out every player logged in here, deletes their saved data and restores the
 * authority marks. The one test using the client's player Dev restores its skill, screen, health,
 * spirit and position in finally. Many asserts depend on exact tick counts passed to GAME.tick, so
 * extra ticks shift their outcomes.
 */
package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.pelromex.rezerotensura.registry.ModSkills;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.pririrex.iseng.events.LustSkillHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl.SystemMessage;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.pririrex.iseng.client.GluttonyClientScreens;
import net.pririrex.iseng.network.GluttonyEclipseSyncPacket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Lust's forms and the Witch of Lust's captivation and love, played at x=z=15000 by "Lust1".. and the client's "Dev". */
class LustTest {
    /**
     * The game shared with the other tests; its server and client are both used here.
     */
    private static final Launcher GAME = TestGame.GAME;
    /**
     * The .5 on x and z puts players and mobs on block centres.
     */
    private static final double X = 15000.5, Y = 64, Z = 15000.5;
    /**
     * Persistent-data keys, read on players for the mimicry, eclipse and form state.
     */
    private static final String MIMICRY = "rezero_lust_mimicry", ECLIPSE = "rezero_eclipse_active", FORM = "rezero_eclipse_form";
    /**
     * Keys for the Faceless Bride flag, and for a captive's expiry game time and the caster's
     * UUID.
     */
    private static final String BRIDE = "rezero_lust_faceless_bride", UNTIL = "rezero_lust_captivated_until", CASTER = "rezero_lust_captivated_caster";
    /**
     * Key of the per-player count of breedings, whichever skills that player has.
     */
    private static final String BRED = "rezero_lust_bred_pairs";
    /**
     * Every player logged in by this test, so cleanUp can log each one out.
     */
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Captured when the test instance is built, which JUnit does once per test method, so each
     * test restores the marks it started with.
     */
    private final Runnable marks = TestGame.authorityMarks();

    // Mobs here are discarded, bred young too; players (or who respawned in their place) log out and their saved data
    // is dropped, so each test meets them fresh; the authority marks go back as they were.
    @AfterEach
    void cleanUp() throws IOException {
        // A 64-block box in each direction around the spot; players are left out because they are
        // logged out below instead.
        GAME.server.overworld().getEntitiesOfClass(LivingEntity.class, new AABB(X - 64, Y - 64, Z - 64, X + 64, Y + 64, Z + 64),
                e -> !(e instanceof Player)).forEach(Entity::discard);
        for (ServerPlayer p : players) {
            ServerPlayer online = GAME.server.getPlayerList().getPlayer(p.getUUID());
            if (online != null) GAME.server.getPlayerList().remove(online);
            // Deleting comes after the removal, which writes the player's file, so the next login
            // with that name starts from no saved data.
            Files.deleteIfExists(GAME.server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(p.getUUID() + ".dat"));
        }
        marks.run();
    }

    /**
     * Logs a player in at the spot facing yaw 0 and pitch 0 and teaches it each skill given, in
     * order.
     */
    private ServerPlayer login(String name, ManasSkill... skills) {
        ServerPlayer p = GAME.login(name);
        players.add(p);
        p.moveTo(X, Y, Z, 0, 0);
        for (ManasSkill skill : skills) SkillAPI.getSkillsFrom(p).learnSkill(skill);
        return p;
    }

    /**
     * Creates an entity of the type at the given x and z offsets on the spot's height and adds it
     * to the overworld.
     */
    private <T extends LivingEntity> T spawn(EntityType<T> type, double dx, double dz) {
        ServerLevel level = GAME.server.overworld();
        T e = type.create(level);
        e.moveTo(X + dx, Y, Z + dz);
        level.addFreshEntity(e);
        return e;
    }

    /**
     * An anonymous subclass gives a tamable animal that uses the pig type; the raw cast is needed
     * because that type is declared for pigs only.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private TamableAnimal tamable(double dx, double dz) {
        TamableAnimal pet = new TamableAnimal((EntityType) EntityType.PIG, GAME.server.overworld()) { };
        pet.moveTo(X + dx, Y, Z + dz);
        GAME.server.overworld().addFreshEntity(pet);
        return pet;
    }

    /**
     * Returns null when the player doesn't have the skill, which the tests use to check that a
     * skill was lost or gained.
     */
    private static ManasSkillInstance skill(ServerPlayer p, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(p).getSkill(skill).orElse(null);
    }

    // Presses the skill in that mode, sneaking or not, looking at the entity or straight up; gives the last action bar line.
    private static String press(ServerPlayer p, ManasSkill skill, int mode, Entity lookAt, boolean sneak) {
        // Aims from the player's eyes to the entity's eyes; with no entity, pitch -90 looks
        // straight up so nothing is targeted.
        if (lookAt != null) p.lookAt(EntityAnchorArgument.Anchor.EYES, lookAt.getEyePosition());
        else p.setXRot(-90);
        p.setShiftKeyDown(sneak);
        // Key slot 0 and the given mode; sneaking is restored right after, so later ticks see a
        // player who is not sneaking.
        SkillAPI.getSkillsFrom(p).pressSkill(skill(p, skill), 0, mode);
        p.setShiftKeyDown(false);
        // The sent list holds everything sent over the connection so far, so this is the latest
        // overlay message yet, possibly from an earlier press if this one sent none, or null if
        // none was ever sent.
        return p.connection.getSent().stream().filter(o -> o instanceof SystemMessage m && m.overlay()).reduce((x, y) -> y)
                .map(o -> ((SystemMessage) o).message().getString()).orElse(null);
    }

    // The client's own player "Dev" opens the screen, picks a form by its id and later loses Lust before picking.
    @Test
    void formScreenSendsTheChosenFormAndSneakPressRevertsIt() {
        ServerPlayer dev = TestGame.PLAYER;
        // Dev's position, rotation and spirit are saved here and restored in finally, since other
        // tests go on to use Dev.
        Vec3 home = dev.position();
        float yRot = dev.getYRot(), xRot = dev.getXRot();
        double spirit = TensuraStorages.getExistenceFrom(dev).getSpiritualHealth();
        ManasSkill lust = ModSkills.LUST.get();
        SkillAPI.getSkillsFrom(dev).learnSkill(lust);
        Minecraft mc = Minecraft.getInstance();
        try {
            dev.moveTo(X, Y, Z, 0, 0);
            // Away from the once-a-second mastery tick, so the pick alone is counted.
            while (dev.tickCount % 20 != 10) GAME.tick(1);
            GluttonyClientScreens.LustTransmutationScreen screen = openScreen(lust);
            search(screen, "minecraft:rabbit");
            GuiGraphics g = new GuiGraphics(mc, new MultiBufferSource.BufferSource());
            // The mouse is put where the first card is drawn: 32 past the left edge of a 320-wide
            // panel centred on the screen, at height 96.
            screen.render(g, (screen.width - 320) / 2 + 32, 96, 0);
            List<String> texts = g.drawn().stream().filter(d -> d instanceof GuiGraphics.Text).map(d -> ((GuiGraphics.Text) d).text()).toList();
            // The title and the rabbit's name must both be drawn, showing that the typed id
            // filtered the cards down to the rabbit.
            assertTrue(texts.containsAll(List.of("Lust - Transmutation & Transfiguration", EntityType.RABBIT.getDescription().getString())), texts.toString());
            clickFirstCard(screen);
            // Clicking a card closes the screen on the client at once; the chosen form reaches the
            // server on the tick after.
            assertNull(mc.screen);
            GAME.tick(1);
            assertTrue(dev.getPersistentData().getBoolean(MIMICRY));
            assertTrue(dev.getPersistentData().getBoolean(ECLIPSE));
            assertEquals("minecraft:rabbit", dev.getPersistentData().getString(FORM));
            // Transformed into a rabbit, Dev's speed becomes 0.1 + 0.07 × 0.5 = 0.135.
            assertEquals(0.1 + (0.3 - 0.23) * 0.5, dev.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
            // The player's hitbox takes the rabbit's height of 0.5.
            assertEquals(0.5F, dev.getBbHeight());
            assertTrue(NetworkRegistry.getSentTo(dev.getUUID()).stream().anyMatch(o -> o instanceof GluttonyEclipseSyncPacket s
                    && s.active() && s.entityTypeId().equals("minecraft:rabbit")));
            // Mastery 1.0 comes from the pick alone, the once-a-second gain having been kept out
            // above.
            assertEquals(1.0, skill(dev, lust).getMastery());
            // Toggled and transformed, plain Lust heals 12 a pulse.
            SkillAPI.getSkillsFrom(dev).toggleSkill(skill(dev, lust));
            dev.setHealth(2.0F);
            GAME.tick(5);
            // From 2 health after 5 ticks the player is at 14.
            assertEquals(14.0F, dev.getHealth());
            SkillAPI.getSkillsFrom(dev).toggleSkill(skill(dev, lust));

            // A sneaking press in mode 0 undoes the form: both flags drop and height and speed
            // return to a player's 1.8 and 0.1.
            press(dev, lust, 0, null, true);
            assertFalse(dev.getPersistentData().getBoolean(ECLIPSE));
            assertFalse(dev.getPersistentData().getBoolean(MIMICRY));
            assertEquals(1.8F, dev.getBbHeight());
            assertEquals(0.1, dev.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);

            // Without a Lust skill the pick is refused.
            screen = openScreen(lust);
            // The skill is forgotten after the screen opens, so the refusal must come from the
            // server's check at the moment of the pick.
            SkillAPI.getSkillsFrom(dev).forgetSkill(skill(dev, lust));
            search(screen, "minecraft:pig");
            clickFirstCard(screen);
            // The client still closes the screen, yet after the tick no eclipse flag is set.
            assertNull(mc.screen);
            GAME.tick(1);
            assertFalse(dev.getPersistentData().getBoolean(ECLIPSE));
        } finally {
            // Forgets the skill only if it is still held, since an assert may have failed before
            // the forget above.
            if (skill(dev, lust) != null) SkillAPI.getSkillsFrom(dev).forgetSkill(skill(dev, lust));
            mc.setScreen(null);
            dev.setHealth(dev.getMaxHealth());
            TensuraStorages.getExistenceFrom(dev).setSpiritualHealth(spirit);
            dev.moveTo(home.x, home.y, home.z, yRot, xRot);
        }
    }

    /**
     * A plain press in mode 0 asks for the form screen; the tick lets it open on the client before
     * it is checked and cast.
     */
    private static GluttonyClientScreens.LustTransmutationScreen openScreen(ManasSkill lust) {
        press(TestGame.PLAYER, lust, 0, null, false);
        GAME.tick(1);
        return assertInstanceOf(GluttonyClientScreens.LustTransmutationScreen.class, Minecraft.getInstance().screen);
    }

    private static void search(GluttonyClientScreens.LustTransmutationScreen screen, String id) {
        // Types the id one character at a time into the screen's search, with key code 0.
        for (char c : id.toCharArray()) screen.charTyped(c, 0);
    }

    private static void clickFirstCard(GluttonyClientScreens.LustTransmutationScreen screen) {
        // Left-clicks the spot where the first card is drawn, the same point that is rendered in
        // formScreenSendsTheChosenFormAndSneakPressRevertsIt.
        screen.mouseClicked((screen.width - 320) / 2 + 32, 96, 0);
    }

    @Test
    void sneakPressInWitchModeOneCopiesTheLookedAtFormButNoPlayers() {
        // Only Lust1 holds the skill; Lust2 has none and serves as the looked-at player.
        ServerPlayer p = login("Lust1", ModSkills.WITCH_OF_LUST.get()), other = login("Lust2");
        ManasSkill witch = ModSkills.WITCH_OF_LUST.get();
        // The zombie is 10 blocks along x, well within the 24-block reach.
        Mob zombie = spawn(EntityType.ZOMBIE, 10, 0);
        other.moveTo(X, Y, Z + 6);
        // Mode 1 while sneaking at a mob copies its form and flags mimicry, not the Bride.
        assertEquals("[Witch of Lust] Projected the form their heart desires to see", press(p, witch, 1, zombie, true));
        assertTrue(p.getPersistentData().getBoolean(MIMICRY));
        assertEquals("minecraft:zombie", p.getPersistentData().getString(FORM));
        // The player's hitbox takes the zombie's height of 1.95.
        assertEquals(1.95F, p.getBbHeight());
        assertEquals(1.0, skill(p, witch).getMastery());
        assertFalse(p.getPersistentData().getBoolean(BRIDE));
        // A looked-at player, or nothing within 24 blocks, toggles the Faceless Bride instead.
        assertEquals("[Witch of Lust] Faceless Bride: ON", press(p, witch, 1, other, true));
        // Moved to 30 blocks, beyond the 24-block reach, so looking at it counts as looking at
        // nothing.
        zombie.moveTo(X + 30, Y, Z);
        assertEquals("[Witch of Lust] Faceless Bride: OFF", press(p, witch, 1, zombie, true));
        // Toggling the Bride leaves the copied form in place.
        assertEquals("minecraft:zombie", p.getPersistentData().getString(FORM));
    }

    @Test
    void facelessBrideCaptivatesAllButSubordinatesWithinTwentyBlocksForARolling15Ticks() {
        ServerPlayer p = login("Lust1", ModSkills.WITCH_OF_LUST.get()), other = login("Lust2");
        // Lust2 stands 10 blocks away, inside the 20-block radius.
        other.moveTo(X - 10, Y, Z);
        // One pig at 15 blocks is inside the radius, the other at 26 is outside it.
        Mob pig = spawn(EntityType.PIG, 15, 0), far = spawn(EntityType.PIG, 26, 0);
        TamableAnimal pet = tamable(0, 5);
        // Taming makes the pet Lust1's subordinate, which the Bride leaves free.
        pet.tame(p);
        // A press in mode 1 without sneaking, looking straight up, toggles the Bride on.
        assertEquals("[Witch of Lust] Faceless Bride: ON", press(p, ModSkills.WITCH_OF_LUST.get(), 1, null, false));
        GAME.tick(1);
        long now = GAME.server.overworld().getGameTime();
        // Each tick the expiry is pushed to 15 ticks ahead of the current game time, which is what
        // makes the hold rolling.
        assertEquals(now + 15, pig.getPersistentData().getLong(UNTIL));
        assertEquals(p.getUUID(), pig.getPersistentData().getUUID(CASTER));
        assertTrue(LustSkillHandler.isCaptivated(other));
        assertFalse(LustSkillHandler.isCaptivated(far));
        assertFalse(LustSkillHandler.isCaptivated(pet));
        assertFalse(LustSkillHandler.isCaptivated(p));

        assertEquals("[Witch of Lust] Faceless Bride: OFF", press(p, ModSkills.WITCH_OF_LUST.get(), 1, null, false));
        // With the Bride off the expiry is no longer renewed, so the pig is still held 14 ticks on
        // and free at the 15th; no ticks key is left behind.
        GAME.tick(14);
        assertTrue(LustSkillHandler.isCaptivated(pig));
        GAME.tick(1);
        assertFalse(LustSkillHandler.isCaptivated(pig));
        assertFalse(pig.getPersistentData().contains("rezero_lust_captivated_ticks"));
    }

    @Test
    void captivesAreHeldFacingTheCasterTakeMoreDamageAndNoKnockbackAndCannotRelease() {
        // Both players hold the Witch, so the captive Lust2 has a skill whose release can be
        // refused.
        ServerPlayer p = login("Lust1", ModSkills.WITCH_OF_LUST.get()), other = login("Lust2", ModSkills.WITCH_OF_LUST.get());
        other.moveTo(X, Y, Z + 8);
        Mob zombie = spawn(EntityType.ZOMBIE, 5, 0);
        press(p, ModSkills.WITCH_OF_LUST.get(), 1, null, false);
        GAME.tick(1);
        // A captive can't take a target; the target set here is cleared at once.
        zombie.setTarget(p);
        assertNull(zombie.getTarget());
        zombie.setDeltaMovement(0.3, 0.4, 0.3);
        GAME.tick(1);
        // Upward motion is removed entirely.
        assertEquals(Vec3.ZERO, zombie.getDeltaMovement());
        zombie.setDeltaMovement(0.3, -0.4, 0.3);
        GAME.tick(1);
        // Falling is kept while x and z are zeroed, so a captive can still drop but not move
        // sideways.
        assertEquals(new Vec3(0, -0.4, 0), zombie.getDeltaMovement());
        // The zombie at +5 on x faces the caster, which lies along -x, so its yaw is 90.
        assertEquals(90.0F, zombie.getYRot(), 1e-3);
        zombie.knockback(1.0, 1.0, 0.0);
        // Knockback is ignored, leaving the motion as it was.
        assertEquals(new Vec3(0, -0.4, 0), zombie.getDeltaMovement());
        p.attack(zombie);
        // An unarmed hit takes 1.5 from the zombie's 20 health.
        assertEquals(18.5F, zombie.getHealth());
        // The captive player's release is stopped, the caster's passes.
        assertFalse(SkillAPI.getSkillsFrom(other).releaseSkill(skill(other, ModSkills.WITCH_OF_LUST.get()), 0, 0, 10));
        assertTrue(SkillAPI.getSkillsFrom(p).releaseSkill(skill(p, ModSkills.WITCH_OF_LUST.get()), 0, 0, 10));

        // 4 magic damage, raised to 6, every 20 ticks once 100 captive ticks have passed.
        zombie.invulnerableTime = 0;
        GAME.tick(116);
        assertEquals(18.5F, zombie.getHealth());
        GAME.tick(1);
        // On the next tick the zombie loses 6, and 6 again 20 ticks later.
        assertEquals(12.5F, zombie.getHealth());
        GAME.tick(20);
        assertEquals(6.5F, zombie.getHealth());
        // A caster gone frees the captive at once.
        GAME.server.getPlayerList().remove(p);
        GAME.tick(1);
        // With the caster logged out, the next tick frees the captive.
        assertFalse(LustSkillHandler.isCaptivated(zombie));
    }

    @Test
    void understandingOfLoveCharmsMobsAndBlessesPlayersAndSubordinates() {
        ServerPlayer p = login("Lust1", ModSkills.WITCH_OF_LUST.get()), other = login("Lust2");
        ManasSkill witch = ModSkills.WITCH_OF_LUST.get();
        // The zombie is 20 blocks off, hurt to 5 health, and looked at directly.
        Mob zombie = spawn(EntityType.ZOMBIE, 20, 0);
        zombie.setHealth(5.0F);
        other.moveTo(X + 6, Y, Z + 6);
        // Mode 2 needs the skill toggled on; until then it only reports so and heals nothing.
        assertEquals("[Witch of Lust] Toggle the skill ON first to use healing!", press(p, witch, 2, zombie, false));
        assertEquals(5.0F, zombie.getHealth());
        SkillAPI.getSkillsFrom(p).toggleSkill(skill(p, witch));
        zombie.setTarget(p);
        // The zombie is made hostile to Lust1 first so that the charm can be seen to clear its
        // target.
        assertEquals(p, zombie.getTarget());
        press(p, witch, 2, zombie, false);
        assertNull(zombie.getTarget());
        // The charm clears the target, heals fully, records Lust1 as owner under both keys and
        // makes the zombie persistent.
        assertEquals(20.0F, zombie.getHealth());
        assertEquals(p.getUUID(), zombie.getPersistentData().getUUID("Owner"));
        assertEquals(p.getUUID(), zombie.getPersistentData().getUUID("OwnerUUID"));
        assertTrue(zombie.saveWithoutId(new CompoundTag()).getBoolean("PersistenceRequired"));
        // Tag type 8 is the string tag; the charmed zombie's UUID is the first entry in the
        // player's subordinate list.
        assertEquals(zombie.getStringUUID(), p.getPersistentData().getList("rezero_known_subordinates", 8).getString(0));
        assertEquals(1.0, skill(p, witch).getMastery());

        // Looking at nothing: all within 16 blocks. A tamable is tamed, then blessed as a subordinate.
        other.setHealth(5.0F);
        other.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        other.addEffect(new MobEffectInstance(MobEffects.WITHER, 200));
        other.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200));
        TensuraStorages.getExistenceFrom(other).setSpiritualHealth(0);
        TamableAnimal pet = tamable(0, 6);
        pet.setHealth(1.0F);
        press(p, witch, 2, null, false);
        // Within 16 blocks the untamed pet is tamed to Lust1, and Lust2 is fully healed and cured.
        assertTrue(pet.isTame() && pet.isOwnedBy(p));
        assertEquals(20.0F, other.getHealth());
        assertFalse(other.hasEffect(MobEffects.POISON) || other.hasEffect(MobEffects.WITHER) || other.hasEffect(MobEffects.WEAKNESS));
        // Lust2's spiritual health is refilled from 0 to its maximum EP.
        assertEquals(EnergyHelper.getMaxEP(other), TensuraStorages.getExistenceFrom(other).getSpiritualHealth());
        MobEffectInstance regen = other.getEffect(MobEffects.REGENERATION), absorb = other.getEffect(MobEffects.ABSORPTION);
        assertEquals(2, regen.getAmplifier());
        // Regeneration III for 1200 ticks, and Absorption at amplifier 3.
        assertEquals(1200, regen.getDuration());
        assertEquals(3, absorb.getAmplifier());
        // The second use, which found targets, raises mastery to 2.
        assertEquals(2.0, skill(p, witch).getMastery());
        // Looking at the now-tamed pet blesses it as a subordinate, giving it the same
        // regeneration.
        press(p, witch, 2, pet, false);
        assertEquals(2, pet.getEffect(MobEffects.REGENERATION).getAmplifier());
        // Nothing in range: no mastery.
        p.moveTo(X + 40, Y, Z + 40);
        press(p, witch, 2, null, false);
        // The 3.0 comes from blessing the pet above; this press, with nothing in range, adds none.
        assertEquals(3.0, skill(p, witch).getMastery());
    }

    @Test
    void toggledAndTransformedTheWitchRegeneratesAndMasteryComesEachSecond() {
        ServerPlayer p = login("Lust1", ModSkills.WITCH_OF_LUST.get());
        ManasSkillInstance witch = skill(p, ModSkills.WITCH_OF_LUST.get());
        // Max health of 100 gives room to see several heal pulses.
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        p.setHealth(10.0F);
        IExistence ex = TensuraStorages.getExistenceFrom(p);
        ex.setSpiritualHealth(0);
        // Not toggled and not transformed, 20 ticks bring neither healing nor mastery.
        GAME.tick(20);
        assertEquals(10.0F, p.getHealth());
        assertEquals(0.0, witch.getMastery());
        press(p, ModSkills.WITCH_OF_LUST.get(), 1, spawn(EntityType.PIG, 5, 0), true);
        // Transformed into a pig but not toggled, the player still doesn't heal.
        GAME.tick(5);
        assertEquals(10.0F, p.getHealth());
        SkillAPI.getSkillsFrom(p).toggleSkill(witch);
        p.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        p.addEffect(new MobEffectInstance(MobEffects.WITHER, 200));
        GAME.tick(5);
        // Toggled and transformed, the player goes from 10 to 30 health in 5 ticks and is cured.
        assertEquals(30.0F, p.getHealth());
        // Spiritual health is refilled from 0 to at most 500, or to the player's maximum EP if
        // lower.
        assertEquals(Math.min(EnergyHelper.getMaxEP(p), 500.0), ex.getSpiritualHealth());
        assertFalse(p.hasEffect(MobEffects.POISON) || p.hasEffect(MobEffects.WITHER));
        double mastery = witch.getMastery();
        GAME.tick(20);
        // Exactly 1 mastery per 20 ticks, and the player is healed up to the 100 maximum.
        assertEquals(mastery + 1, witch.getMastery());
        assertEquals(100.0F, p.getHealth());
    }

    @Test
    void tenBreedingsAtMaximumMasteryMakeLustTheWitchAndDeathClearsTheFlags() {
        // Lust1 holds Lust; Lust2 has no skill.
        ServerPlayer p = login("Lust1", ModSkills.LUST.get()), plain = login("Lust2");
        ManasSkillInstance lust = skill(p, ModSkills.LUST.get());
        plain.moveTo(X, Y, Z - 6);
        breed(plain, 1);
        // Breeding is counted even for a player without Lust.
        assertEquals(1, plain.getPersistentData().getInt(BRED));
        // The thresholds themselves are in MelancholyTest's grouped evolution rules.
        lust.setMastery(lust.getSkill().getMaxMastery());
        // Ten breedings at maximum mastery are the condition for the evolution checked on the
        // ticks below.
        breed(p, 10);
        assertEquals(10, p.getPersistentData().getInt(BRED));
        // 21 ticks is enough for the once-a-second check to swap Lust for the Witch and announce
        // it.
        GAME.tick(21);
        assertNull(skill(p, ModSkills.LUST.get()));
        assertNotNull(skill(p, ModSkills.WITCH_OF_LUST.get()));
        assertTrue(p.connection.getSent().stream().anyMatch(o -> o instanceof SystemMessage m
                && m.message().getString().equals("[Witch of Lust] has been acquired.")));

        press(p, ModSkills.WITCH_OF_LUST.get(), 1, null, false);
        // The Bride on and a pig's form copied, so that death is seen to clear both flags.
        press(p, ModSkills.WITCH_OF_LUST.get(), 1, spawn(EntityType.PIG, 5, 0), true);
        assertTrue(p.getPersistentData().getBoolean(BRIDE) && p.getPersistentData().getBoolean(MIMICRY));
        p.kill();
        assertFalse(p.getPersistentData().getBoolean(BRIDE) || p.getPersistentData().getBoolean(MIMICRY));

        // A Witch who forgets the skill loses the form and both flags on the next tick.
        ServerPlayer witch = login("Lust3", ModSkills.WITCH_OF_LUST.get());
        press(witch, ModSkills.WITCH_OF_LUST.get(), 1, null, false);
        press(witch, ModSkills.WITCH_OF_LUST.get(), 1, spawn(EntityType.ZOMBIE, 0, 5), true);
        SkillAPI.getSkillsFrom(witch).forgetSkill(skill(witch, ModSkills.WITCH_OF_LUST.get()));
        // Forgetting the skill takes effect on the next tick: the form, both flags and the eclipse
        // are gone and the height is back to 1.8.
        GAME.tick(1);
        assertFalse(witch.getPersistentData().getBoolean(BRIDE) || witch.getPersistentData().getBoolean(MIMICRY));
        assertFalse(witch.getPersistentData().getBoolean(ECLIPSE));
        assertEquals(1.8F, witch.getBbHeight());
    }

    // The player feeds two pigs, which then breed, as many times as asked.
    private static void breed(ServerPlayer p, int times) {
        // Each round uses two new pigs, so no parent is ever still in its breeding cooldown.
        for (int i = 0; i < times; i++) {
            Animal a = EntityType.PIG.create(p.level()), b = EntityType.PIG.create(p.level());
            for (Animal parent : List.of(a, b)) {
                // Both parents stand 3 blocks from the spot, close to the player who feeds them.
                parent.moveTo(X + 3, Y, Z);
                p.level().addFreshEntity(parent);
                // setInLove(p) records p as the one who fed the pig, which is how each breeding is
                // credited to that player.
                parent.setInLove(p);
            }
            // Breeds a with b and spawns the young pig, which cleanUp later discards with the
            // parents.
            a.spawnChildFromBreeding(p.serverLevel(), b);
        }
    }
}
