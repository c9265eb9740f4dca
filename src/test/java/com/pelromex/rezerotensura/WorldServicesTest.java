/*
 * Checks the world-wide services against the loaded game, with test players logged in around
 * x=9000, z=9000: the shared inventory, the day-change announcement and its overlay, the
 * punishment of taboo chat words, and the saving of authority marks. Players are logged in by
 * plain name, so a name logged in again comes back with its saved data, and logout clears every
 * non-player entity in AREA. reopened saves the running server and builds a second one on the same
 * folder, which is how the tests read back what was saved. Tests that change the config, Dev's
 * inventory, the day time or a mark put it back in finally.
 */
package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.pelromex.rezerotensura.registry.ModSkills;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl.SystemMessage;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.pririrex.iseng.config.IsengConfig;
import net.pririrex.iseng.init.ModSounds;
import net.pririrex.iseng.network.DayChangePacket;
import net.pririrex.iseng.world.AuthorityWorldData;
import net.pririrex.iseng.world.SharedData;

import org.junit.jupiter.api.Test;

class WorldServicesTest {
    /**
     * The box holding every test position here; logout discards every non-player entity inside it,
     * such as dropped stacks and lightning.
     */
    private static final AABB AREA = new AABB(8900, 0, 8900, 9100, 256, 9100);

    private static ServerLevel level() {
        return TestGame.GAME.server.overworld();
    }

    /**
     * Unlike TestGame.login, the name gets no counter, so logging World1 in again brings back the
     * same saved player.
     */
    private static ServerPlayer login(String name, double x, double z) {
        ServerPlayer p = TestGame.GAME.login(name);
        p.connection.teleport(x, 64, z, 0, 0);
        return p;
    }

    /**
     * Players already removed are skipped, so a player may be passed twice or after a logout
     * inside the test.
     */
    private static void logout(ServerPlayer... players) {
        for (ServerPlayer p : players) if (!p.isRemoved()) TestGame.GAME.server.getPlayerList().remove(p);
        level().getEntitiesOfClass(Entity.class, AREA, e -> !(e instanceof ServerPlayer)).forEach(e -> e.discard());
    }

    /**
     * Sums example items over every slot, the offhand included.
     */
    private static int gems(Inventory inv) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(ReZeroTensura.EXAMPLE_ITEM.get())) n += inv.getItem(i).getCount();
        return n;
    }

    /**
     * The day packets the network layer recorded for this player, in send order.
     */
    private static List<DayChangePacket> days(ServerPlayer p) {
        return NetworkRegistry.getSentTo(p.getUUID()).stream().filter(DayChangePacket.class::isInstance).map(DayChangePacket.class::cast).toList();
    }

    /**
     * The draw list of the latest overlayTexts call, kept so a test can also check the fills
     * drawn.
     */
    private static List<GuiGraphics.Drawn> drawn = List.of();

    /**
     * Renders the client GUI once at partial tick 1.0 and returns the text pieces in draw order.
     */
    private static List<String> overlayTexts() {
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), new MultiBufferSource.BufferSource());
        Minecraft.getInstance().gui.render(graphics, new DeltaTracker.DefaultValue(1.0F));
        drawn = graphics.drawn();
        return drawn.stream().filter(d -> d instanceof GuiGraphics.Text).map(d -> ((GuiGraphics.Text) d).text()).toList();
    }

    /**
     * Saves first, so the new server reads from disk what the running one holds.
     */
    private static MinecraftServer reopened() {
        TestGame.GAME.server.saveEverything();
        return new MinecraftServer(TestGame.GAME.server.getWorldPath(LevelResource.ROOT));
    }

    @Test
    void sharedInventorySeedsFollowsEveryPlayerAndIsSavedWithTheWorld() {
        Inventory dev = TestGame.PLAYER.getInventory();
        List<ItemStack> devItems = new ArrayList<>();
        // Dev's slots are copied here and put back in finally, since this test clears his
        // inventory.
        for (int i = 0; i < dev.getContainerSize(); i++) devItems.add(dev.getItem(i).copy());
        try {
            // With sharing off, World1 picks up three example items that nobody else gets, and leaves with them.
            IsengConfig.COMMON.enableSharedInventory.set(false);
            // World1 is spawned right on the dropped stack of three, so one tick picks it up.
            ServerPlayer w1 = login("World1", 9000, 9003);
            level().addFreshEntity(new ItemEntity(level(), 9000, 64, 9003, new ItemStack(ReZeroTensura.EXAMPLE_ITEM.get(), 3)));
            TestGame.GAME.tick(1);
            // With sharing off Dev gets none of them.
            assertEquals(0, gems(dev));
            logout(w1);

            // Sharing on: Dev empties his inventory, so World1, joining with them, seeds the shared slots.
            IsengConfig.COMMON.enableSharedInventory.set(true);
            // Dev's empty inventory lets World1's three items, brought back on login, fill the
            // shared slots.
            dev.clearContent();
            TestGame.GAME.tick(1);
            w1 = login("World1", 9000, 9003);
            SharedData shared = SharedData.get(level());
            assertTrue(ItemStack.matches(new ItemStack(ReZeroTensura.EXAMPLE_ITEM.get(), 3), shared.items.get(0)));
            ServerPlayer w2 = login("World2", 9000, 9000);
            // World2 joins for the first time and already has the shared stack in slot 0.
            assertEquals(3, w2.getInventory().getItem(0).getCount());
            TestGame.GAME.tick(1);
            assertEquals(3, gems(dev));

            // World2 moves the stack to the offhand, then to slot 5, then drops it: World1 sees each.
            Inventory inv2 = w2.getInventory();
            // Slot 40 is the offhand; two ticks carry each move to World1.
            inv2.setItem(40, inv2.getItem(0));
            inv2.setItem(0, ItemStack.EMPTY);
            TestGame.GAME.tick(2);
            assertTrue(w1.getInventory().getItem(0).isEmpty());
            assertEquals(3, w1.getOffhandItem().getCount());
            inv2.setItem(5, inv2.getItem(40));
            inv2.setItem(40, ItemStack.EMPTY);
            TestGame.GAME.tick(2);
            assertTrue(w1.getOffhandItem().isEmpty());
            assertEquals(3, w1.getInventory().getItem(5).getCount());
            inv2.selected = 5;
            // The whole stack is dropped, and World2 moves 10 blocks away so they do not pick it
            // straight back up.
            w2.drop(true);
            w2.connection.teleport(9010, 64, 9000, 0, 0);
            TestGame.GAME.tick(2);
            assertEquals(0, gems(w1.getInventory()));

            // World1 walks onto the dropped stack and picks it up after its delay: World2 has it again.
            w1.connection.teleport(9000, 64, 9000, 0, 0);
            // Forty-two ticks is longer than the delay before a dropped stack can be picked up,
            // and World1's pickup reaches World2.
            TestGame.GAME.tick(42);
            assertEquals(3, gems(w2.getInventory()));

            // The shared slots are in the world's data and read back when the world is opened again.
            SharedData back = SharedData.get(reopened().overworld());
            // The reopened world has the same counts per shared slot and still three example items
            // in all.
            assertEquals(shared.items.stream().map(ItemStack::getCount).toList(), back.items.stream().map(ItemStack::getCount).toList());
            assertEquals(3, back.items.stream().filter(s -> s.is(ReZeroTensura.EXAMPLE_ITEM.get())).mapToInt(ItemStack::getCount).sum());

            // World1 comes back with sharing off and empties his own slots; switching it on again keeps everyone's stack.
            IsengConfig.COMMON.enableSharedInventory.set(false);
            logout(w1);
            w1 = login("World1", 9000, 9000);
            // Clearing his own slots while sharing is off does not reach the shared slots, so
            // turning it back on gives both players the stack.
            w1.getInventory().clearContent();
            TestGame.GAME.tick(1);
            IsengConfig.COMMON.enableSharedInventory.set(true);
            TestGame.GAME.tick(2);
            assertEquals(3, gems(w2.getInventory()));
            assertEquals(3, gems(w1.getInventory()));
            logout(w1, w2);
        } finally {
            IsengConfig.COMMON.enableSharedInventory.set(true);
            for (int i = 0; i < devItems.size(); i++) dev.setItem(i, devItems.get(i));
            TestGame.GAME.tick(1);
        }
    }

    @Test
    void dayChangeIsAnnouncedToEveryPlayerAndDrawnOnTheClient() {
        // The day time is put back in finally and 80 ticks are run, so any overlay ends before
        // another test renders.
        long time = level().getDayTime();
        try {
            // The client's own first login on day 1 draws it too: Dev joins as new, once any earlier overlay is over.
            level().setDayTime(100);
            TestGame.GAME.tick(80);
            assertEquals(List.of(), overlayTexts());
            try {
                // Dev rejoins as a first-time player, and ten ticks later his client draws DAY 1;
                // the finally block brings back his saved file.
                TestGame.rejoin(true);
                TestGame.GAME.tick(10);
                assertEquals(List.of("DAY ", "1"), overlayTexts());
            } finally {
                TestGame.rejoin(false);
            }
            // 23989 plus one tick makes 23990, ten ticks before 24000, when day 2 begins; devDays
            // marks how many packets Dev had by then.
            level().setDayTime(23989);
            TestGame.GAME.tick(1);
            int devDays = days(TestGame.PLAYER).size();
            // A first login on day 1 is told the day, that player alone and only once.
            ServerPlayer w3 = login("World3", 9000, 9000);
            // Only the first-time World3 gets the day 1 packet; logging in again adds nothing, and
            // Dev's count does not move.
            assertEquals(List.of(new DayChangePacket(1)), days(w3));
            logout(w3);
            w3 = login("World3", 9000, 9000);
            assertEquals(1, days(w3).size());
            assertEquals(devDays, days(TestGame.PLAYER).size());

            // Nine ticks reach 23999 and send nothing; the tenth reaches 24000, and both players
            // are told day 2.
            TestGame.GAME.tick(9);
            assertEquals(1, days(w3).size());
            TestGame.GAME.tick(1);
            assertEquals(new DayChangePacket(2), days(w3).get(1));
            assertEquals(new DayChangePacket(2), days(TestGame.PLAYER).get(devDays));

            // The client, Dev's, plays the tick sound and rolls the digit from 1 to 2 above the hotbar.
            List<SoundInstance> played = Minecraft.getInstance().getSoundManager().played();
            // The newest sound the client played is the intro tick.
            assertEquals(ModSounds.INTRO_TICK.getId(), played.get(played.size() - 1).getLocation());
            TestGame.GAME.tick(24);
            // Twenty-four ticks later both digits are drawn while 1 rolls to 2, twenty ticks after
            // that only 2 is left over a black fill, and after 35 more the overlay is gone.
            assertEquals(List.of("DAY ", "1", "2"), overlayTexts());
            TestGame.GAME.tick(20);
            assertEquals(List.of("DAY ", "2"), overlayTexts());
            assertEquals(0xFF000000, drawn.stream().filter(GuiGraphics.Fill.class::isInstance).map(GuiGraphics.Fill.class::cast).findFirst().orElseThrow().colorFrom());
            TestGame.GAME.tick(35);
            assertEquals(List.of(), overlayTexts());
            logout(w3);
        } finally {
            level().setDayTime(time);
            TestGame.GAME.tick(80);
        }
    }

    @Test
    void dayRulesTimeSetBackAnnouncesAgainAndLateFirstLoginsHearNothing() {
        long time = level().getDayTime();
        try {
            // Day 6 is well past day 1, so a first login then gets no packet but is still marked
            // as having played.
            level().setDayTime(24000 * 5 + 10);
            TestGame.GAME.tick(1);
            ServerPlayer w4 = login("World4", 9000, 9000);
            assertEquals(List.of(), days(w4));
            assertTrue(w4.getPersistentData().getBoolean("iseng_played_before"));

            // Day 1 again after a /time set: announced once more, with the cave sound and no old digit.
            level().setDayTime(100);
            TestGame.GAME.tick(1);
            assertEquals(List.of(new DayChangePacket(1)), days(w4));
            List<SoundInstance> played = Minecraft.getInstance().getSoundManager().played();
            assertEquals(SoundEvents.AMBIENT_CAVE.value().getLocation(), played.get(played.size() - 1).getLocation());
            TestGame.GAME.tick(30);
            // Thirty ticks later only 1 is shown: no digit from the day before is rolled.
            assertEquals(List.of("DAY ", "1"), overlayTexts());
            logout(w4);
        } finally {
            level().setDayTime(time);
            TestGame.GAME.tick(80);
        }
    }

    /**
     * Matches on the message component's string form, which is why the checks below look for
     * literal{...}.
     */
    private static boolean chatReached(ServerPlayer p, String text) {
        return p.connection.getSent().stream().anyMatch(o -> o instanceof SystemMessage m && m.message().toString().contains(text));
    }

    @Test
    void tabooWordsAreSilencedAndPunished() {
        ServerPlayer w5 = login("World5", 9000, 9000);
        ServerPlayer w6 = login("World6", 9002, 9000);
        ServerLevel level = level();
        // Particle and sound counts are taken now, so the checks below count only what the chat
        // adds.
        int particles = level.getSentParticles().size();
        int sounds = level.getPlayedSounds().size();

        // The taboo word reaches no one, not even its sender.
        w5.connection.handleChat("Honestly, I know the FUTURE now");
        assertFalse(chatReached(w6, "FUTURE"));
        assertFalse(chatReached(w5, "FUTURE"));
        for (var effect : List.of(MobEffects.BLINDNESS, MobEffects.CONFUSION, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.WEAKNESS, MobEffects.DAMAGE_RESISTANCE)) {
            assertTrue(w5.hasEffect(effect), effect.toString());
        }
        // The speaker drops to 6 health and gets one squid-ink particle send; the heartbeat goes
        // only to the speaker, World6 gets no sound packet, and the level plays the whisper.
        assertEquals(6.0F, w5.getHealth());
        assertEquals(ParticleTypes.SQUID_INK, level.getSentParticles().peekLast().type());
        assertEquals(particles + 1, level.getSentParticles().size());
        assertTrue(w5.connection.getSent().stream().anyMatch(o -> o instanceof ClientboundSoundPacket s && s.sound().value() == ModSounds.HEARTBEAT.get()));
        assertFalse(w6.connection.getSent().stream().anyMatch(o -> o instanceof ClientboundSoundPacket));
        assertEquals(ModSounds.HORROR_WHISPER.get(), level.getPlayedSounds().peekLast().sound());
        assertTrue(w5.connection.getSent().contains(new SystemMessage(
                Component.literal("The future belongs to me.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC, ChatFormatting.BOLD), true)));

        // A swear: the held stack falls, a harmless bolt strikes, the witch laughs.
        w6.getInventory().selected = 8;
        w6.getInventory().setItem(8, new ItemStack(ReZeroTensura.EXAMPLE_BLOCK_ITEM.get(), 5));
        w6.connection.handleChat("oh shit");
        assertFalse(chatReached(w5, "shit"));
        for (var effect : List.of(MobEffects.LEVITATION, MobEffects.WITHER, MobEffects.HUNGER, MobEffects.CONFUSION)) {
            assertTrue(w6.hasEffect(effect), effect.toString());
        }
        assertTrue(w6.getMainHandItem().isEmpty());
        // The five blocks lie within 2 blocks of World6, and a single bolt strikes within 1.
        List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, w6.getBoundingBox().inflate(2));
        assertEquals(5, dropped.get(0).getItem().getCount());
        assertEquals(1, level.getEntitiesOfClass(LightningBolt.class, w6.getBoundingBox().inflate(1)).size());
        assertEquals(ModSounds.WITCH_LAUGH.get(), level.getPlayedSounds().peekLast().sound());
        // Two level sounds since the start: the whisper for the first line and the laugh for this
        // one.
        assertEquals(sounds + 2, level.getPlayedSounds().size());
        assertTrue(w6.connection.getSent().contains(new SystemMessage(
                Component.literal("Watch your tongue.").withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true)));

        // A clean line reaches everyone unchanged.
        w5.connection.handleChat("Good morning, World6");
        assertTrue(chatReached(w6, "literal{Good morning, World6}"));
        assertTrue(chatReached(w5, "literal{Good morning, World6}"));
        logout(w5, w6);
    }

    @Test
    void tabooRulesWholeWordsAndHealthOnlyLowered() {
        ServerPlayer w7 = login("World7", 9000, 9000);
        // Health starts at 4, below the 6 the taboo sets, to show the taboo only lowers health.
        w7.setHealth(4.0F);
        // "rem" fires as a word of its own, not inside "remember"; the health already below 6 stays.
        w7.connection.handleChat("Remember me?");
        // The word inside Remember does not count; the line goes out unchanged.
        assertTrue(chatReached(w7, "literal{Remember me?}"));
        w7.connection.handleChat("Rem?");
        // Rem on its own gets the Who? overlay, and the health stays at 4.
        assertTrue(w7.connection.getSent().stream().anyMatch(o -> o instanceof SystemMessage m && m.overlay() && m.message().getString().equals("Who?")));
        assertEquals(4.0F, w7.getHealth());
        // A swear with an empty hand drops nothing.
        w7.getInventory().selected = 8;
        w7.getInventory().setItem(8, ItemStack.EMPTY);
        w7.connection.handleChat("BITCH");
        // With an empty hand the swear drops nothing, though the effects still apply.
        assertTrue(level().getEntitiesOfClass(ItemEntity.class, AREA).isEmpty());
        assertTrue(w7.hasEffect(MobEffects.WITHER));
        logout(w7);
    }

    @Test
    void authorityMarkedObtainedStaysAfterTheWorldIsReopened() {
        ServerPlayer w8 = login("World8", 9000, 9000);
        ServerPlayer w9 = login("World9", 9003, 9000);
        ServerLevel level = level();
        AuthorityWorldData data = AuthorityWorldData.get(level);
        try {
            // No one holds lust yet, so it is not obtained in this world.
            assertFalse(AuthorityWorldData.isAuthorityObtained(level, "lust"));
            SkillAPI.getSkillsFrom(w8).learnSkill((ManasSkill) ModSkills.WITCH_OF_LUST.get());
            assertTrue(AuthorityWorldData.playerHasAuthority(w8, "lust"));
            // The authority name is matched case-sensitively: Lust does not match.
            assertFalse(AuthorityWorldData.playerHasAuthority(w8, "Lust"));
            // World8 leaves with the skill; World9's Lust, learned and forgotten, clears the mark.
            logout(w8);
            SkillAPI.getSkillsFrom(w9).learnSkill((ManasSkill) ModSkills.LUST.get());
            // World9 learns Lust and forgets it again; with World8 gone, no one holds lust, and
            // the mark is cleared.
            SkillAPI.getSkillsFrom(w9).forgetSkill(ModSkills.LUST.getId(), null);
            assertFalse(AuthorityWorldData.playerHasAuthority(w9, "lust"));
            assertFalse(data.isMarkedObtained("lust"));
            // World8 comes back holding it: asking sees the skill and marks it, for good once saved.
            w8 = login("World8", 9000, 9000);
            // Asking again with World8 back online finds the skill and sets the mark, which stays
            // after logout and is read back from the reopened world.
            assertTrue(AuthorityWorldData.isAuthorityObtained(level, "lust"));
            logout(w8);
            assertTrue(AuthorityWorldData.isAuthorityObtained(level, "lust"));
            assertTrue(AuthorityWorldData.get(reopened().overworld()).isMarkedObtained("lust"));
            assertFalse(AuthorityWorldData.isAuthorityObtained(level, "envy"));
        } finally {
            // The lust mark is cleared so other tests start without it.
            data.setObtained("lust", false);
            logout(w8, w9);
        }
    }
}
