/*
 * Exercises the Gluttony and Witch of Gluttony skills end to end inside a running game harness,
 * checking server state and what the single client shows. Each test logs in fake players through
 * login, which points the one client at the newest player and records it for cleanup. It spawns
 * entities along the Z axis from a fixed centre, then triggers skills by key presses, screen
 * widgets or action packets, ticking the game so queued packets are handled. Results are read back
 * from persistent entity NBT, skill mastery, recorded packets, sounds and particles, and client
 * render buffers. logOut undoes each test's changes: it closes screens, discards entities, removes
 * players, resets the authority mark and the boss overlay, and returns the client to the shared
 * player.
 */
package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;

import com.pelromex.rezerotensura.entity.SinArchbishopBossEntity;
import com.pelromex.rezerotensura.registry.ModSkills;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl.SystemMessage;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.pririrex.iseng.client.GluttonyClientRenderer;
import net.pririrex.iseng.client.GluttonyClientScreens;
import net.pririrex.iseng.events.GluttonySkillHandler;
import net.pririrex.iseng.init.ModEntities;
import net.pririrex.iseng.network.GluttonyActionPacket;
import net.pririrex.iseng.world.AuthorityWorldData;
import net.pririrex.iseng.network.GluttonyEclipseSyncPacket;
import net.pririrex.iseng.network.GluttonyOpenScreenPacket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class GluttonyTest {
    /**
     * Shared harness that owns the server, client and tick loop; every tick call here advances
     * both.
     */
    private static final Launcher GAME = TestGame.GAME;
    /**
     * Resolved once when the class loads, so the skill registries must already be filled by the
     * harness before any test runs.
     */
    private static final ManasSkill GLUT = ModSkills.GLUTTONY.get(), WITCH = ModSkills.WITCH_OF_GLUTTONY.get(), SHAMAK = ModSkills.SHAMAK.get(),
            REGEN = CommonSkills.SELF_REGENERATION.get();
    /**
     * Centre used by every test; the .5 places entities at a block centre, and spawns offset only
     * in Z, so dz is the distance straight ahead of a player at the centre with yaw 0.
     */
    private static final double X = 10000.5, Y = 64, Z = 10000.5;
    /**
     * Players logged in by the current test, removed from the server after it; a test that re-logs
     * a player must swap the new instance in here.
     */
    private final List<ServerPlayer> players = new ArrayList<>();

    // The one client plays as the newest player.
    private ServerPlayer login(String name, ManasSkill skill) {
        // The client is attached before moving, so the moved position is what the client sees; a
        // null skill leaves the player with no skill, as for victims and watchers.
        ServerPlayer p = TestGame.login(name);
        TestGame.client(p);
        p.moveTo(X, Y, Z, 0, 0);
        if (skill != null) skills(p).learnSkill(skill);
        players.add(p);
        return p;
    }

    /**
     * Persistent NBT where the skill code keeps every rezero_ key these tests read and write.
     */
    private static CompoundTag data(Entity e) {
        return e.getPersistentData();
    }

    private static SkillStorage skills(LivingEntity e) {
        return SkillAPI.getSkillsFrom(e);
    }

    /**
     * Only for the overworld; yaw and pitch 0 so mobs face the same way as the player.
     */
    private static <T extends Entity> T spawn(EntityType<T> type, double dz) {
        ServerLevel level = GAME.server.overworld();
        T e = type.create(level);
        e.moveTo(X, Y, Z + dz, 0, 0);
        level.addFreshEntity(e);
        return e;
    }

    private static void look(ServerPlayer p, Entity at) {
        // Aims the eyes at half the target's bounding-box height, so a mob of height h is struck
        // at h/2 above its feet and a ray from the eyes hits its box.
        p.lookAt(EntityAnchorArgument.Anchor.EYES, at.position().add(0, at.getBbHeight() / 2, 0));
    }

    // A press of the Gluttony skill the player holds (the Witch's when both), in that mode.
    private static void press(ServerPlayer p, int mode) {
        // getAnyGluttonyInstance chooses which skill is pressed, so once the Witch is held,
        // presses go to it even if Gluttony remains.
        skills(p).pressSkill(GluttonySkillHandler.getAnyGluttonyInstance(p), mode, mode);
    }

    // What the client sends for a screen action, handled on the next tick.
    private static void act(int action, String key) {
        // Goes out from the client with empty extra data; the one tick lets the server read and
        // apply the packet before the caller asserts.
        PacketDistributor.sendToServer(new GluttonyActionPacket(action, key, new CompoundTag()));
        GAME.tick(1);
    }

    private static List<String> texts(ServerPlayer p) {
        // Keeps only chat lines, in the order sent, as plain strings; callers read the last or
        // second-to-last entry.
        return p.connection.getSent().stream().filter(o -> o instanceof SystemMessage).map(o -> ((SystemMessage) o).message().getString()).toList();
    }

    private static <T extends CustomPacketPayload> T last(ServerPlayer p, Class<T> type) {
        List<T> all = sent(p, type);
        // Throws when nothing of that type was sent, which fails the test rather than returning
        // null.
        return all.get(all.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> List<T> sent(ServerPlayer p, Class<T> type) {
        // The cast holds because the filter keeps only instances of type; order follows the order
        // of sending.
        return (List<T>) NetworkRegistry.getSentTo(p.getUUID()).stream().filter(type::isInstance).toList();
    }

    // Holding Gluttony marks its authority obtained in the world; the mark goes back as it was.
    private final boolean obtained = AuthorityWorldData.get(GAME.server.overworld()).isMarkedObtained("gluttony");

    @AfterEach
    void logOut() {
        Minecraft mc = Minecraft.getInstance();
        // Closing any leftover screen keeps the next test's casts of
        // Minecraft.getInstance().screen from seeing this test's screen.
        mc.setScreen(null);
        // What was spawned here, and what it made (copies, clones, companions), goes.
        GAME.server.overworld().getEntitiesOfClass(Entity.class, new AABB(X - 300, 0, Z - 300, X + 300, 320, Z + 300), e -> !(e instanceof Player))
                .forEach(Entity::discard);
        for (ServerPlayer p : players) GAME.server.getPlayerList().remove(p);
        // Writes back the mark read before the test, since holding Gluttony sets it.
        AuthorityWorldData.get(GAME.server.overworld()).setObtained("gluttony", obtained);
        // The one client goes back to the shared player, as after leaving and joining again.
        mc.gui.getBossOverlay().reset();
        TestGame.client(TestGame.PLAYER);
    }

    @Test
    void askingANameRevealsItOrRefusesAndOpensTheGuessScreen() {
        ServerPlayer p = login("Glut1", GLUT);
        LivingEntity pig = spawn(EntityType.PIG, 6);
        pig.setCustomName(Component.literal("Babe"));
        SystemMessage reveal = new SystemMessage(Component.literal("[Babe] \"I-I am Babe!\"").withStyle(ChatFormatting.AQUA), false);
        SystemMessage refusal = new SystemMessage(Component.literal("[???] \"...I won't tell you my name!\"").withStyle(ChatFormatting.RED), true);
        Set<Object> answers = new HashSet<>();
        // The 40% roll: asked again until both answers came.
        for (int i = 0; i < 60 && answers.size() < 2; i++) {
            look(p, pig);
            press(p, 0);
            GAME.tick(1);
            // The ask line comes just before the pig's answer, so it sits second from the end.
            assertEquals("[Gluttony] \"Tell me your name!\"", texts(p).get(texts(p).size() - 2));
            // The last object of any kind sent to the connection is the pig's answer, compared by
            // equals against the two expected messages.
            Object answer = p.connection.getSent().get(p.connection.getSent().size() - 1);
            answers.add(answer);
            if (answer.equals(reveal)) {
                // A reveal stores the revealed name as the guess, so the next strike would use it.
                assertEquals("Babe", data(p).getString("rezero_gluttony_guessed_name"));
                // A reveal opens no guess screen, so the refusal checks below are skipped.
                continue;
            }
            assertEquals(refusal, answer);
            // The refusal remembers who asked, by UUID, on the refusing entity.
            assertTrue(data(pig).hasUUID("rezero_gluttony_refused_asker"));
            // Escape on the guess screen sends action 5, which clears the refusal so the pig can be asked again.
            Minecraft.getInstance().screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            GAME.tick(1);
            assertFalse(data(pig).hasUUID("rezero_gluttony_refused_asker"));
        }
        // Both answers must have come within the 60 tries.
        assertEquals(2, answers.size());
        // Looking at nothing: the plain prompt.
        p.setXRot(-90);
        press(p, 1);
        // Mode 1 falls back to the same prompt; the first entry's subtitle carries it.
        assertEquals("Enter the target's true name, then strike them:", last(p, GluttonyOpenScreenPacket.class).entries().get(0).subtitle());
    }

    private static ManasSkillInstance inst(LivingEntity e, ManasSkill skill) {
        // Null when the entity lacks the skill, which tests check with assertNull after a skill is
        // taken or replaced.
        return skills(e).getSkill(skill).orElse(null);
    }

    private static void learn(LivingEntity e, ManasSkill skill, double mastery) {
        skills(e).learnSkill(skill);
        // inst must find the skill at once after learning, or setMastery fails on null.
        inst(e, skill).setMastery(mastery);
    }

    // Looks up at the sky, presses the mode (the guess screen opens), types the name and presses Enter.
    private static void typeGuess(ServerPlayer p, int mode, String name) {
        // Rotation is saved because typeGuess must look up to miss every entity; it is restored
        // afterwards so later look-based presses aim as before.
        float pitch = p.getXRot(), yaw = p.getYRot();
        p.setXRot(-90);
        press(p, mode);
        GAME.tick(1);
        // Throws ClassCastException if the press opened any other screen, which fails the test.
        var screen = (GluttonyClientScreens.NameGuessScreen) Minecraft.getInstance().screen;
        // Each character goes through charTyped, spaces included, so surrounding spaces reach the
        // screen as typed.
        for (char c : name.toCharArray()) screen.charTyped(c, 0);
        screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        GAME.tick(1);
        // moveTo restores yaw and pitch without changing position.
        p.moveTo(p.getX(), p.getY(), p.getZ(), yaw, pitch);
    }

    private static Button button(String label) {
        // First widget whose label matches exactly; the cast assumes that widget is a Button, and
        // orElseThrow fails the test when no such label is shown.
        return (Button) Minecraft.getInstance().screen.children().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    // Sneak + the mode opens the list of meals; a click on the first row returns it.
    private static void returnFirst(ServerPlayer p, int mode) {
        // Sneaking switches the press from the guess prompt to the list of meals for that mode.
        p.setShiftKeyDown(true);
        press(p, mode);
        GAME.tick(1);
        var screen = assertInstanceOf(GluttonyClientScreens.EatenListScreen.class, Minecraft.getInstance().screen);
        // The click lands at horizontal centre and 40 pixels down, where the screen's layout
        // places the first row; moving the rows breaks this helper.
        screen.mouseClicked(screen.width / 2.0, 40, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        GAME.tick(1);
        // Sneak is released so later presses use the normal action again.
        p.setShiftKeyDown(false);
    }

    @Test
    void guessScreenSendsTheTypedNameOrCancels() {
        ServerPlayer p = login("Glut1", GLUT);
        // " Babe " being stored as "Babe" shows the typed name is trimmed before it is sent.
        typeGuess(p, 0, " Babe ");
        assertEquals("Babe", data(p).getString("rezero_gluttony_guessed_name"));
        // Enter both sends the guess and closes the screen.
        assertNull(Minecraft.getInstance().screen);

        // Confirm with an empty field stores an empty guess; Close sends action 5, which also clears it.
        p.setXRot(-90);
        press(p, 0);
        GAME.tick(1);
        button("Confirm Name").onPress();
        GAME.tick(1);
        assertEquals("", data(p).getString("rezero_gluttony_guessed_name"));
        // A guess is put back so the effect of Close is visible.
        data(p).putString("rezero_gluttony_guessed_name", "Babe");
        press(p, 0);
        GAME.tick(1);
        button("Close").onPress();
        GAME.tick(1);
        assertEquals("", data(p).getString("rezero_gluttony_guessed_name"));
    }

    @Test
    void eatingMemoriesTakesTheVictimsSkillsAndReturningGivesThemBack() {
        ServerPlayer p = login("Glut1", GLUT);
        // The eater already holds Shamak at 90, higher than the pig's 40, to check which mastery
        // wins on eating and on returning.
        learn(p, SHAMAK, 90);
        LivingEntity pig = spawn(EntityType.PIG, 2);
        pig.setCustomName(Component.literal("Babe"));
        learn(pig, REGEN, 75);
        inst(pig, REGEN).setToggled(true);
        learn(pig, SHAMAK, 40);
        learn(pig, GLUT, 30);
        // "babe" in lower case still matches the custom name "Babe", so name matching ignores
        // case.
        typeGuess(p, 0, "babe");
        p.attack(pig);

        // Skills eaten are left on the victim with mastery 0, and a toggled skill is switched off.
        assertEquals(0, inst(pig, REGEN).getMastery());
        assertFalse(inst(pig, REGEN).isToggled());
        assertEquals(0, inst(pig, SHAMAK).getMastery());
        // The victim's own Gluttony is not taken: its 30 stays.
        assertEquals(30, inst(pig, GLUT).getMastery());
        assertEquals(75, inst(p, REGEN).getMastery());
        assertEquals(90, inst(p, SHAMAK).getMastery());
        // One meal raises the eater's Gluttony mastery from 0 to 1.
        assertEquals(1, inst(p, GLUT).getMastery());
        assertTrue(data(pig).getBoolean("rezero_memories_eaten"));
        CompoundTag record = data(p).getList("rezero_gluttony_eaten_memories", Tag.TAG_COMPOUND).getCompound(0);
        // The record keeps the name as the entity carries it, not as typed.
        assertEquals("Babe", record.getString("TargetName"));
        // Two skills are recorded, Self Regeneration and Shamak, and not Gluttony.
        assertEquals(2, record.getList("Skills", Tag.TAG_COMPOUND).size());

        // Sneak + mode 0 lists the meal; a click on its row returns it.
        returnFirst(p, 0);
        assertEquals(75, inst(pig, REGEN).getMastery());
        // The holder takes the higher of its own and the eater's mastery, as the code rules.
        assertEquals(90, inst(pig, SHAMAK).getMastery());
        // A skill the eater gained only from the meal leaves it again, while one it already held
        // stays at its own mastery.
        assertNull(inst(p, REGEN));
        assertEquals(90, inst(p, SHAMAK).getMastery());
        assertFalse(data(pig).getBoolean("rezero_memories_eaten"));
        // A returned meal's record is removed from the eater's list.
        assertTrue(data(p).getList("rezero_gluttony_eaten_memories", Tag.TAG_COMPOUND).isEmpty());
    }

    // A tamed pet that sits or stands when its owner right-clicks it.
    static final class Pet extends TamableAnimal {
        /**
         * The raw cast lets this subclass be built with the pig's entity type while keeping
         * TamableAnimal's owner logic.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        Pet(Level level, LivingEntity owner) {
            super((EntityType) EntityType.PIG, level);
            // Tamed from creation; setOwnerUUID ties it to the owner passed in.
            setTame(true, false);
            setOwnerUUID(owner.getUUID());
        }

        @Override
        public InteractionResult interact(Player player, InteractionHand hand) {
            // SUCCESS only for the owner, so a player's interact result shows whether the pet
            // still counts it as owner.
            return isOwnedBy(player) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
    }

    private static Pet pet(LivingEntity owner, double dz) {
        Pet pet = new Pet(owner.level(), owner);
        // Offset one block in X so it does not share a spot with entities spawned on the centre
        // line.
        pet.moveTo(X + 1, Y, Z + dz, 0, 0);
        owner.level().addFreshEntity(pet);
        return pet;
    }

    @Test
    void eatingTheNameTurnsKinAndPetsOnItAndBothMealsPutItInAComa() {
        ServerPlayer p = login("Glut1", GLUT);
        // A second zombie 30 blocks off stands in for the victim's kin; it is not named.
        Zombie zed = spawn(EntityType.ZOMBIE, 2), kin = spawn(EntityType.ZOMBIE, 30);
        zed.setCustomName(Component.literal("Zed"));
        Pet pet = pet(zed, 4);
        typeGuess(p, 1, "Zed");
        p.attack(zed);

        assertTrue(data(zed).getBoolean("rezero_name_eaten"));
        // Once its name is eaten, zed's own kind turns on it: the other zombie now targets zed.
        assertEquals(zed, kin.getTarget());
        assertFalse(pet.isTame());
        assertNull(pet.getOwnerUUID());
        // The pet remembers its former owner in its own data so returning the name can restore it.
        assertEquals(zed.getUUID(), data(pet).getUUID("rezero_gluttony_forgotten_owner"));
        ListTag names = data(p).getList("rezero_gluttony_eaten_names", Tag.TAG_COMPOUND);
        assertEquals("minecraft:zombie", names.getCompound(0).getString("EntityType"));
        // The name record keeps the pet's UUID as a string, which is how returning finds the pet
        // to tame again.
        assertEquals(pet.getUUID().toString(), names.getCompound(0).getList("StashedSubordinates", Tag.TAG_STRING).getString(0));
        // Eating only the name leaves the mob's AI running; the coma needs both meals.
        assertFalse(zed.isNoAi());

        // Both meals: asleep, no AI, no target, no hits.
        typeGuess(p, 0, "Zed");
        p.attack(zed);
        GAME.tick(1);
        assertEquals(Pose.SLEEPING, zed.getPose());
        assertTrue(zed.isNoAi());
        // setTarget is tried on purpose: a mob in the coma drops any target at once.
        zed.setTarget(p);
        assertNull(zed.getTarget());
        assertFalse(zed.doHurtTarget(p));

        // Sneak + mode 1 lists the name; its row gives name and pet back and wakes it.
        returnFirst(p, 1);
        // Returning the name clears the flag, stands the mob up, restores its AI and gives the pet
        // back to its owner.
        assertFalse(data(zed).getBoolean("rezero_name_eaten"));
        assertEquals(Pose.STANDING, zed.getPose());
        assertFalse(zed.isNoAi());
        assertTrue(pet.isTame());
        assertEquals(zed.getUUID(), pet.getOwnerUUID());
        assertFalse(data(pet).hasUUID("rezero_gluttony_forgotten_owner"));
    }

    @Test
    void aMemoryEatenPlayerLosesMasteryCannotReleaseAndItsPetForgetsIt() {
        // Logged in before the eater, so the eater is the newest player and holds the one client.
        ServerPlayer victim = login("Glut2", null);
        victim.moveTo(X, Y, Z + 2, 0, 0);
        learn(victim, SHAMAK, 50);
        Pet pet = pet(victim, 4);
        ServerPlayer p = login("Glut1", GLUT);
        // Before any meal the pet answers its owner with SUCCESS.
        assertEquals(InteractionResult.SUCCESS, victim.connection.handleInteract(pet, InteractionHand.MAIN_HAND));
        assertTrue(skills(victim).releaseSkill(inst(victim, SHAMAK), 0, 0, 5));

        // The name eaten first is the victim's profile name, lower-cased, which still matches.
        typeGuess(p, 1, victim.getGameProfile().getName().toLowerCase());
        p.attack(victim);
        // After the name meal the pet no longer counts the victim as owner.
        assertEquals(InteractionResult.PASS, victim.connection.handleInteract(pet, InteractionHand.MAIN_HAND));
        typeGuess(p, 0, victim.getGameProfile().getName().toLowerCase());
        p.attack(victim);
        assertTrue(data(victim).getBoolean("rezero_memories_eaten"));
        // The victim's 50 mastery in Shamak goes to the eater, which held none.
        assertEquals(50, inst(p, SHAMAK).getMastery());

        // Mastery set back after the meal drains to 0 within 20 ticks, and the skill cannot be
        // used.
        inst(victim, SHAMAK).setMastery(12);
        GAME.tick(20);
        assertEquals(0, inst(victim, SHAMAK).getMastery());
        assertFalse(skills(victim).releaseSkill(inst(victim, SHAMAK), 0, 0, 5));

        // Both meals returned while the victim is offline stay recorded, and are given back once it is on again.
        GAME.server.getPlayerList().remove(victim);
        returnFirst(p, 0);
        returnFirst(p, 1);
        // The re-logged player is a new instance, swapped into players so logOut removes it.
        players.set(players.indexOf(victim), victim = GAME.login(victim.getGameProfile().getName()));
        returnFirst(p, 0);
        returnFirst(p, 1);
        // The re-logged victim regains its 50 mastery and both flags clear; the eater's name list
        // ends empty.
        assertEquals(50, inst(victim, SHAMAK).getMastery());
        assertFalse(data(victim).getBoolean("rezero_memories_eaten"));
        assertFalse(data(victim).getBoolean("rezero_name_eaten"));
        assertTrue(data(p).getList("rezero_gluttony_eaten_names", Tag.TAG_COMPOUND).isEmpty());
    }

    private static void eatBoth(ServerPlayer p, LivingEntity target, String name) {
        // Mode 0 eats memories, then mode 1 eats the name, each with a fresh guess before the
        // strike.
        for (int mode = 0; mode < 2; mode++) {
            typeGuess(p, mode, name);
            p.attack(target);
        }
    }

    private static Screen pressForScreen(ServerPlayer p, int mode) {
        press(p, mode);
        GAME.tick(1);
        // The tick is needed because the open-screen packet reaches the client only on the next
        // tick.
        return Minecraft.getInstance().screen;
    }

    @Test
    void solarEclipseTakesTheFormOfAnEatenTypeUntilResetDeathOrLosingTheSkill() {
        // The watcher stands at the centre; far is placed 200 blocks off in X to test the send
        // range.
        ServerPlayer watcher = login("Glut2", null), far = login("Glut3", null);
        far.moveTo(X + 200, Y, Z, 0, 0);
        ServerPlayer p = login("Glut1", GLUT);
        Zombie zed = spawn(EntityType.ZOMBIE, 2);
        zed.setCustomName(Component.literal("Zed"));
        LivingEntity phantom = spawn(EntityType.PHANTOM, 3);
        // Zed is eaten by name and phantom by type name, which gives two eaten types for the form
        // list.
        eatBoth(p, zed, "Zed");
        eatBoth(p, phantom, "phantom");
        Zombie other = spawn(EntityType.ZOMBIE, 8);

        var screen = assertInstanceOf(GluttonyClientScreens.SolarEclipseScreen.class, pressForScreen(p, 2));
        // Two entries: one per eaten entity type, zombie and phantom.
        assertEquals(2, last(p, GluttonyOpenScreenPacket.class).entries().size());
        // Both clicks are at fixed pixel positions in the screen's layout; the typed "zombie" must
        // match a row at the second point, so layout changes break this step.
        screen.mouseClicked(screen.width / 2.0 - 135, 33, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        for (char c : "zombie".toCharArray()) screen.charTyped(c, 0);
        screen.mouseClicked((screen.width - 320) / 2.0 + 32, 96, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        GAME.tick(1);
        assertEquals("minecraft:zombie", data(p).getString("rezero_eclipse_form"));
        // The player takes the zombie's height of 1.95 in place of its own 1.8.
        assertEquals(1.95F, p.getBbHeight());
        // The zombie form adds 0.5 to step height over the base value.
        assertEquals(0.5, p.getAttribute(Attributes.STEP_HEIGHT).getValue() - p.getAttribute(Attributes.STEP_HEIGHT).getBaseValue(), 1e-6);
        GluttonyEclipseSyncPacket sync = last(watcher, GluttonyEclipseSyncPacket.class);
        assertEquals(p.getId(), sync.playerId());
        assertEquals("minecraft:zombie", sync.entityTypeId());
        // A player 200 blocks away sees no one and is not sent it; coming into range, it is sent the form then.
        assertTrue(sent(far, GluttonyEclipseSyncPacket.class).isEmpty());
        far.teleportTo(GAME.server.overworld(), X + 100, Y, Z, 0, 0);
        GAME.tick(1);
        // The first sync far receives is equal to the one the watcher got, and far receives it
        // just once.
        assertEquals(List.of(sync), sent(far, GluttonyEclipseSyncPacket.class));
        // The client draws the player as a zombie, with no name tag; after the reset, as itself.
        assertEquals(Set.of(RenderType.entityCutoutNoCull(ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png"))), draw(p).buffers().keySet());
        // An unprovoked zombie leaves the zombie form alone; mastery grows each second.
        other.setTarget(p);
        // A zombie told to target the disguised player drops the target at once.
        assertNull(other.getTarget());
        double mastery = inst(p, GLUT).getMastery();
        GAME.tick(20);
        // Twenty ticks in the form add exactly 1 mastery.
        assertEquals(mastery + 1, inst(p, GLUT).getMastery());

        // "Reset Form" ends it.
        pressForScreen(p, 2);
        button("Reset Form").onPress();
        GAME.tick(1);
        assertFalse(data(p).getBoolean("rezero_eclipse_active"));
        assertEquals(1.8F, p.getBbHeight());
        assertFalse(last(watcher, GluttonyEclipseSyncPacket.class).active());
        // After the reset the player is drawn with its own skin again.
        assertEquals(Set.of(RenderType.entityCutoutNoCull(p.getSkin().texture())), draw(p).buffers().keySet());

        // A flying form flies and takes no fall damage; sneak + mode 2 ends it.
        act(3, "minecraft:phantom");
        assertTrue(p.getAbilities().mayfly);
        // causeFallDamage returning false means the fall dealt no damage.
        assertFalse(p.causeFallDamage(12, 1, p.damageSources().fall()));
        p.setShiftKeyDown(true);
        press(p, 2);
        GAME.tick(1);
        p.setShiftKeyDown(false);
        assertFalse(p.getAbilities().mayfly);
        // With the flying form ended, the same fall hurts again.
        assertTrue(p.causeFallDamage(12, 1, p.damageSources().fall()));

        // A magma cube form resists fire and takes no fall damage; a squid form breathes water.
        eatBoth(p, spawn(EntityType.MAGMA_CUBE, 4), "magma cube");
        eatBoth(p, spawn(EntityType.SQUID, 5), "squid");
        act(3, "minecraft:magma_cube");
        assertTrue(p.hasEffect(MobEffects.FIRE_RESISTANCE));
        assertFalse(p.causeFallDamage(12, 1, p.damageSources().fall()));
        act(3, "minecraft:squid");
        assertTrue(p.hasEffect(MobEffects.WATER_BREATHING));

        // Losing the skill, or death, ends it.
        act(3, "minecraft:zombie");
        // Forgetting Gluttony ends the form within one tick.
        skills(p).forgetSkill(inst(p, GLUT));
        GAME.tick(1);
        assertFalse(data(p).getBoolean("rezero_eclipse_active"));
        skills(p).learnSkill(GLUT);
        act(3, "minecraft:zombie");
        // Relearning the skill keeps the eaten types, so the zombie form can be taken again.
        assertTrue(data(p).getBoolean("rezero_eclipse_active"));
        p.hurt(p.damageSources().genericKill(), Float.MAX_VALUE);
        // Death ends the form at once, with no tick needed.
        assertFalse(data(p).getBoolean("rezero_eclipse_active"));
    }

    @Test
    void beastControlCalmsTheMobLookedAt() {
        ServerPlayer p = login("Glut1", GLUT);
        Zombie zombie = spawn(EntityType.ZOMBIE, 10);
        zombie.setTarget(p);
        look(p, zombie);
        press(p, 3);
        ServerLevel level = p.serverLevel();
        // No tick passes between press and check, so the calm lasts 12000 game ticks from the
        // press.
        assertEquals(level.getGameTime() + 12000, data(zombie).getLong("rezero_beast_control_until"));
        assertNull(zombie.getTarget());
        assertEquals(ParticleTypes.HEART, level.getSentParticles().getLast().type());
        assertEquals(SoundEvents.AMETHYST_BLOCK_CHIME, level.getPlayedSounds().getLast().sound());
        // Calming a mob grants 1 mastery.
        assertEquals(1, inst(p, GLUT).getMastery());
        zombie.setTarget(p);
        assertNull(zombie.getTarget());
        float health = p.getHealth();
        // doHurtTarget returning false together with unchanged health shows the calmed zombie's
        // hit lands nothing.
        assertFalse(zombie.doHurtTarget(p));
        assertEquals(health, p.getHealth());
    }

    @Test
    void predationLiftsPullsInAndEatsTheTarget() {
        ServerPlayer p = login("Glut1", WITCH);
        // Food starts at 4 so the meal's effect on hunger can be seen.
        p.getFoodData().setFoodLevel(4);
        LivingEntity pig = spawn(EntityType.PIG, 8);
        look(p, pig);
        press(p, 4);
        GluttonyEclipseSyncPacket chomp = last(p, GluttonyEclipseSyncPacket.class);
        // The chomp is sent as an eclipse sync with a marker type id; its variant tag names the
        // target so the client can animate it.
        assertEquals("__predation_chomp__", chomp.entityTypeId());
        assertEquals(pig.getId(), chomp.variantTag().getInt("TargetId"));
        GAME.tick(20);
        assertTrue(pig.isAlive());
        // The pig spawned at +8 Z is pulled back toward the player at the centre, so its Z
        // velocity is negative.
        assertTrue(pig.getDeltaMovement().z < 0);
        GAME.tick(12);
        assertFalse(pig.isAlive());
        // The pig dies after 32 ticks in all, 20 then 12, and the meal fills food from 4 to 20.
        assertEquals(20, p.getFoodData().getFoodLevel());

        // A second target taken mid-pull lets the first one go, with its gravity back.
        LivingEntity first = spawn(EntityType.PIG, 8), second = spawn(EntityType.PIG, -8);
        look(p, first);
        press(p, 4);
        GAME.tick(5);
        look(p, second);
        press(p, 4);
        GAME.tick(32);
        assertFalse(second.isAlive());
        // Read from saved NBT, NoGravity false shows the released first pig had gravity restored.
        assertFalse(first.saveWithoutId(new CompoundTag()).getBoolean("NoGravity"));
    }

    @Test
    void famineGazeStarvesThenHurtsTheEntityLookedAt() {
        ServerPlayer p = login("Glut1", WITCH);
        Zombie zombie = spawn(EntityType.ZOMBIE, 10);
        look(p, zombie);
        // Toggling the Witch on starts the gaze at whatever the player looks at.
        skills(p).toggleSkill(inst(p, WITCH));
        GAME.tick(69);
        // After 69 ticks the zombie has Hunger at amplifier 19 but no damage yet.
        assertEquals(19, zombie.getEffect(MobEffects.HUNGER).getAmplifier());
        assertEquals(20, zombie.getHealth());
        GAME.tick(1);
        // The 70th tick deals the first 3.25 damage.
        assertEquals(20 - 3.25F, zombie.getHealth());
        p.setXRot(-90);
        GAME.tick(1);
        // Looking away clears the hunger on the next tick.
        assertFalse(zombie.hasEffect(MobEffects.HUNGER));
        look(p, zombie);
        GAME.tick(1);
        skills(p).toggleSkill(inst(p, WITCH));
        assertFalse(zombie.hasEffect(MobEffects.HUNGER));
        // Toggling off clears the hunger and forgets the target's UUID; 70 more ticks bring no
        // further damage.
        assertFalse(data(p).hasUUID("rezero_famine_gaze_target"));
        GAME.tick(70);
        assertEquals(20 - 3.25F, zombie.getHealth());
    }

    // Mode 5 opens Life Creation; the beast's button sends action 6. Returns the beasts made and any companion.
    private static List<LivingEntity> create(ServerPlayer p, String title) {
        pressForScreen(p, 5);
        button("Create " + title).onPress();
        GAME.tick(1);
        // Entities whose tickCount is 1 were added on the tick just run, so this finds what the
        // button made; list order is not fixed, so callers take get(0) only when one is expected.
        return p.serverLevel().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(8), e -> e.tickCount == 1 && !(e instanceof Player));
    }

    @Test
    void lifeCreationMakesABeastAheadOfTheWitch() {
        ServerPlayer p = login("Glut1", WITCH);
        LivingEntity rabbit = create(p, "Great Rabbit").get(0);
        assertInstanceOf(Rabbit.class, rabbit);
        // Yaw 0 faces positive Z, so "ahead" is 3 blocks along Z from the player.
        assertEquals(new Vec3(X, Y, Z + 3), rabbit.position());
        assertEquals("Great Rabbit", rabbit.getCustomName().getString());
        assertTrue(rabbit.getTags().contains("rezero_tensura:great_rabbit"));
        assertEquals(30, rabbit.getHealth());
        assertEquals(p.getUUID(), data(rabbit).getUUID("rezero_rabbit_summoner"));
        rabbit.discard();
        // The creator holds the Gluttony authority, so the 55% companion roll never comes.
        for (int i = 0; i < 8; i++) {
            List<LivingEntity> made = create(p, "Black Serpent");
            // Exactly one entity is made each time, so no companion appeared in any of the 8
            // tries.
            assertEquals(1, made.size());
            assertTrue(made.get(0).getPersistentData().getBoolean("rezero_black_serpent"));
            made.get(0).discard();
        }
    }

    private static List<ClientboundBossEventPacket> bossBars(ServerPlayer p) {
        // Boss bar updates among the connection's recorded sends, in order.
        return p.connection.getSent().stream().filter(o -> o instanceof ClientboundBossEventPacket).map(o -> (ClientboundBossEventPacket) o).toList();
    }

    @Test
    void greatBeastsMultiplyPoisonBlackenAndFireBeams() {
        ServerPlayer p = login("Glut1", WITCH);
        ServerLevel level = p.serverLevel();
        LivingEntity rabbit = create(p, "Great Rabbit").get(0);
        LivingEntity pig = spawn(EntityType.PIG, 4);
        GAME.tick(40);
        assertEquals(pig, ((Rabbit) rabbit).getTarget());
        // Within 40 ticks the rabbit targets the pig, cuts it below 10 health and a second tagged
        // rabbit appears within 4 blocks.
        assertTrue(pig.getHealth() < 10);
        assertEquals(2, level.getEntitiesOfClass(Rabbit.class, rabbit.getBoundingBox().inflate(4), e -> e.getTags().contains("rezero:great_rabbit")).size());
        level.getEntitiesOfClass(Rabbit.class, rabbit.getBoundingBox().inflate(4)).forEach(Entity::discard);

        // The serpent's bite: Poison X and black blocks that turn to air.
        BlockPos from = new BlockPos((int) X - 2, (int) Y - 1, (int) Z + 2), to = from.offset(4, 0, 4);
        BlockPos.betweenClosedStream(from, to).forEach(b -> level.setBlock(b, Blocks.STONE.defaultBlockState(), 3));
        Mob serpent = (Mob) create(p, "Black Serpent").get(0);
        // The serpent is moved 20 blocks away so the blackened blocks come from the bite at the
        // pig, not from where the serpent stands.
        serpent.moveTo(X, Y, Z - 20, 0, 0);
        pig.setHealth(10);
        serpent.doHurtTarget(pig);
        // Amplifier 9 is Poison X.
        assertEquals(9, pig.getEffect(MobEffects.POISON).getAmplifier());
        List<BlockPos> black = BlockPos.betweenClosedStream(from, to).map(BlockPos::immutable)
                .filter(b -> level.getBlockState(b).is(Blocks.BLACK_CONCRETE)).toList();
        assertFalse(black.isEmpty());
        pig.discard();
        serpent.discard();
        GAME.tick(30);
        // Within 30 ticks every blackened block has become air.
        assertTrue(black.stream().allMatch(b -> level.getBlockState(b).isAir()));
        // Blocks blackened in the Nether wait for a player there: those in the overworld leave them.
        ServerLevel nether = GAME.server.getLevel(Level.NETHER);
        p.teleportTo(nether, X, Y, Z, 0, 0);
        BlockPos.betweenClosedStream(from, to).forEach(b -> nether.setBlock(b, Blocks.STONE.defaultBlockState(), 3));
        serpent = (Mob) create(p, "Black Serpent").get(0);
        pig = EntityType.PIG.create(nether);
        pig.moveTo(X, Y, Z + 4, 0, 0);
        nether.addFreshEntity(pig);
        serpent.doHurtTarget(pig);
        List<BlockPos> netherBlack = BlockPos.betweenClosedStream(from, to).map(BlockPos::immutable)
                .filter(b -> nether.getBlockState(b).is(Blocks.BLACK_CONCRETE)).toList();
        pig.discard();
        serpent.discard();
        // Back in the overworld for 30 ticks, so the Nether blocks stay black until a player
        // returns.
        p.teleportTo(level, X, Y, Z, 0, 0);
        GAME.tick(30);
        p.teleportTo(nether, X, Y, Z, 0, 0);
        GAME.tick(5);
        // Five ticks after the player returns, the Nether's black blocks have turned to air.
        assertTrue(netherBlack.stream().allMatch(b -> nether.getBlockState(b).isAir()));
        // The Nether floor is cleared here, since logOut only handles overworld entities.
        BlockPos.betweenClosedStream(from, to).forEach(b -> nether.setBlock(b, Blocks.AIR.defaultBlockState(), 3));
        p.teleportTo(level, X, Y, Z, 0, 0);

        // The whale keeps only Self Regeneration, splits twice and beams the nearest foe.
        LivingEntity whale = create(p, "White Whale").get(0);
        learn(whale, SHAMAK, 10);
        // The whale cannot use the learned Shamak.
        assertFalse(skills(whale).releaseSkill(inst(whale, SHAMAK), 0, 0, 1));
        LivingEntity target = spawn(EntityType.ZOMBIE, 6);
        ((Mob) whale).setTarget(target);
        p.setGameMode(GameType.CREATIVE);
        GAME.tick(200);
        // After 200 ticks Shamak is gone, Self Regeneration is usable, the target is blinded and
        // the whale has split into three.
        assertNull(inst(whale, SHAMAK));
        assertTrue(skills(whale).releaseSkill(inst(whale, REGEN), 0, 0, 1));
        assertTrue(target.hasEffect(MobEffects.BLINDNESS));
        List<LivingEntity> whales = level.getEntitiesOfClass(LivingEntity.class, whale.getBoundingBox().inflate(8), e -> e.getTags().contains("rezero:white_whale"));
        assertEquals(3, whales.size());
        // Its boss bar reaches players within 64 blocks and leaves those who go farther.
        ClientboundBossEventPacket bar = bossBars(p).get(bossBars(p).size() - 1);
        assertEquals(ClientboundBossEventPacket.Operation.ADD, bar.operation());
        assertEquals("White Whale", bar.name().getString());
        // The client draws it its own way: a grey frame and the name, shadowed.
        GuiGraphics gui = new GuiGraphics(Minecraft.getInstance(), new MultiBufferSource.BufferSource());
        Minecraft.getInstance().gui.render(gui, new DeltaTracker.DefaultValue(1));
        // The client's GUI pass is checked for a fill in that colour and the whale's name drawn
        // with a shadow.
        assertTrue(gui.drawn().stream().anyMatch(d -> d instanceof GuiGraphics.Fill f && f.colorFrom() == 0xFF3A3A44));
        assertTrue(gui.drawn().stream().anyMatch(d -> d instanceof GuiGraphics.Text t && t.text().equals("White Whale") && t.dropShadow()));
        p.moveTo(X + 70, Y, Z, 0, 0);
        GAME.tick(1);
        // At 70 blocks the player is past the 64-block range, so the last update removes the bar.
        assertEquals(ClientboundBossEventPacket.Operation.REMOVE, bossBars(p).get(bossBars(p).size() - 1).operation());
        // Without Tensura's charybdis meat the whale drops nothing.
        whale.hurt(p.damageSources().genericKill(), Float.MAX_VALUE);
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, whale.getBoundingBox().inflate(8)).isEmpty());
    }

    @Test
    void everyThirtySixThousandTicksABeastOrAnArchbishopMayAppearOnHighGround() {
        // The check goes with the first overworld player to tick (the shared one): it stands here meanwhile.
        ServerLevel level = GAME.server.overworld();
        // The first overworld player is the one whose tick runs the check, so it is moved to the
        // test floor.
        ServerPlayer dev = level.players().get(0);
        Vec3 home = dev.position();
        float yaw = dev.getYRot(), pitch = dev.getXRot();
        ServerLevelData time = (ServerLevelData) level.getLevelData();
        long start = time.getGameTime();
        AuthorityWorldData world = AuthorityWorldData.get(level);
        // The sins already marked are kept so that exactly those can be marked again at the end.
        List<String> sins = List.of("sloth", "greed", "gluttony", "lust", "wrath", "pride"), marked = sins.stream().filter(world::isMarkedObtained).toList();
        // Every sin's mark is cleared for the test and restored after the loop.
        sins.forEach(s -> world.setObtained(s, false));
        // Only ground at y 80 or higher takes a spawn: a floor of stone up to 53 blocks around.
        BlockPos from = new BlockPos((int) X - 53, 80, (int) Z - 53), to = from.offset(106, 0, 106);
        // A 107 by 107 stone floor at y 80, 53 blocks each way from the centre.
        BlockPos.betweenClosedStream(from, to).forEach(b -> level.setBlock(b, Blocks.STONE.defaultBlockState(), 3));
        // Standing at y 81 puts the player on top of the floor.
        dev.moveTo(X, 81, Z, 0, 0);
        boolean beast = false, boss = false;
        // Each check rolls 5% for a beast and 5% for an archbishop: 200 checks miss either with odds under 1e-4.
        for (int i = 0; i < 200 && !(beast && boss); i++) {
            // Each pass moves game time forward by exactly 36,000: 35,999 set here plus the tick's
            // one.
            time.setGameTime(time.getGameTime() + 36_000 - 1);
            GAME.tick(1);
            // The box covers 60 blocks around the centre, from y 75 to 100.
            List<Entity> spawned = level.getEntitiesOfClass(Entity.class, new AABB(X - 60, 75, Z - 60, X + 60, 100, Z + 60), e -> !(e instanceof Player));
            beast |= spawned.stream().anyMatch(e -> e.getTags().stream().anyMatch(t -> t.matches("rezero:(great_rabbit|black_serpent|white_whale)")));
            boss |= spawned.stream().anyMatch(SinArchbishopBossEntity.class::isInstance);
            // Spawns are discarded each pass so later passes count only new ones.
            spawned.forEach(Entity::discard);
        }
        // All of the world is restored before the assertion, so a failure still leaves it as it
        // was.
        time.setGameTime(start);
        dev.moveTo(home.x, home.y, home.z, yaw, pitch);
        marked.forEach(s -> world.setObtained(s, true));
        BlockPos.betweenClosedStream(from, to).forEach(b -> level.setBlock(b, Blocks.AIR.defaultBlockState(), 3));
        assertTrue(beast && boss);
    }

    @Test
    void modesWrapAndTenMealsOfEachKindAtFullMasteryMakeTheWitch() {
        ServerPlayer p = login("Glut1", GLUT);
        ManasSkillInstance inst = inst(p, GLUT);
        // Scrolling back from mode 0 wraps to 3, so Gluttony has modes 0 to 3, and the mode is
        // also kept in the skill's tag.
        skills(p).scrollMode(inst, false);
        assertEquals(3, inst.getMode());
        assertEquals(3, inst.getOrCreateTag().getInt("mode"));
        skills(p).scrollMode(inst, true);
        skills(p).scrollMode(inst, true);
        // Two forward scrolls go 3, 0, 1, and the last eating mode chosen, 1, is saved in player
        // data.
        assertEquals(1, inst.getMode());
        assertEquals(1, data(p).getInt("rezero_gluttony_last_eat_mode"));

        inst.setMastery(80);
        List<LivingEntity> pigs = new ArrayList<>();
        for (int i = 0; i < 10; i++) pigs.add(spawn(EntityType.PIG, 3 + i));
        for (int mode = 0; mode < 2; mode++) {
            typeGuess(p, mode, "pig");
            pigs.forEach(p::attack);
        }
        // Ten pigs times two meals add 20 mastery: 80 + 20 = 100.
        assertEquals(100, inst.getMastery());
        GAME.tick(1);
        // On the next tick at full mastery, Gluttony is replaced by the Witch.
        assertNull(inst(p, GLUT));
        skills(p).scrollMode(inst(p, WITCH), false);
        // Scrolling the Witch back from its starting mode wraps to 5, so it has modes 0 to 5.
        assertEquals(5, inst(p, WITCH).getMode());
    }

    private static MultiBufferSource.BufferSource draw(Entity e) {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // Renders at the origin into new buffers so the caller can inspect render types and
        // vertices.
        Minecraft.getInstance().getEntityRenderDispatcher().render(e, 0, 0, 0, 0, 0, new PoseStack(), buffers, 0xF000F0);
        return buffers;
    }

    private static double width(MultiBufferSource.BufferSource buffers) {
        List<BufferBuilder.Vertex> v = buffers.buffers().values().stream().flatMap(b -> b.vertices().stream()).toList();
        // Width is the span of vertex x across every buffer, with no scale applied.
        return v.stream().mapToDouble(x -> x.x).max().orElseThrow() - v.stream().mapToDouble(x -> x.x).min().orElseThrow();
    }

    @Test
    void theClientDrawsMimicsSwallowedTargetsAndIcePrisons() {
        ServerPlayer p = login("Glut1", GLUT);
        LivingEntity rabbit = spawn(ModEntities.GREAT_RABBIT.get(), 4), greed = spawn(ModEntities.ZOMBIE_GREED.get(), 40);
        double plain = width(draw(rabbit));
        Set<RenderType> archbishop = draw(greed).buffers().keySet();

        // The form is drawn in the mob's place; its name tag stays hidden though its variant names it.
        CompoundTag named = new CompoundTag();
        named.putString("CustomName", "Zed");
        named.putBoolean("CustomNameVisible", true);
        PacketDistributor.sendToPlayer(p, new GluttonyEclipseSyncPacket(rabbit.getId(), true, "rezero_tensura:zombie_greed", named));
        GAME.tick(1);
        // The rabbit now draws with the same render types as the archbishop drawn earlier.
        assertEquals(archbishop, draw(rabbit).buffers().keySet());
        // Turning the form off keeps it from affecting the rabbit's later size check.
        PacketDistributor.sendToPlayer(p, new GluttonyEclipseSyncPacket(rabbit.getId(), false, "", new CompoundTag()));

        // Three quarters into the chomp the target is drawn at about half size; the eater's camera goes third person.
        CompoundTag chomp = new CompoundTag();
        chomp.putInt("TargetId", rabbit.getId());
        chomp.putInt("Duration", 32);
        PacketDistributor.sendToPlayer(p, new GluttonyEclipseSyncPacket(p.getId(), true, "__predation_chomp__", chomp));
        GAME.tick(25);
        // After 25 of the 32 ticks, about 78% through, the rabbit draws at 0.53 of its normal
        // width.
        assertEquals(0.53, width(draw(rabbit)) / plain, 0.01);
        // The eater's head and arms leave its body and are drawn raised on the translucent layer, with an open mouth.
        int draws = BufferUploader.drawn().size();
        MultiBufferSource.BufferSource eater = draw(p);
        // Both the cutout and the translucent skin layers hold 6 * 24 vertices.
        assertEquals(6 * 24, eater.buffers().get(RenderType.entityCutoutNoCull(p.getSkin().texture())).vertices().size());
        assertEquals(6 * 24, eater.buffers().get(RenderType.entityTranslucent(p.getSkin().texture())).vertices().size());
        // Extra buffer uploads during this draw show that part of the eater is drawn straight
        // away.
        assertTrue(BufferUploader.drawn().size() > draws);
        assertEquals(CameraType.THIRD_PERSON_BACK, Minecraft.getInstance().options.getCameraType());
        GAME.tick(8);
        Minecraft.getInstance().gameRenderer.renderLevel(new DeltaTracker.DefaultValue(1));
        // After 33 ticks, past the 32-tick chomp, one level render puts the camera back in first
        // person.
        assertEquals(CameraType.FIRST_PERSON, Minecraft.getInstance().options.getCameraType());

        // Regulus's wife is drawn in her own skin in place of the villager, and in her ice prison.
        Villager wife = spawn(EntityType.VILLAGER, 6);
        CompoundTag second = new CompoundTag();
        second.putInt("WifeIndex", 1);
        PacketDistributor.sendToPlayer(p, new GluttonyEclipseSyncPacket(wife.getId(), true, "__regulus_wife__", second));
        GAME.tick(1);
        // A WifeIndex of 1 picks the second texture of WIFE_TEXTURES, drawn translucent as the
        // villager's only layer.
        assertEquals(Set.of(RenderType.entityTranslucent(GluttonyClientRenderer.WIFE_TEXTURES[1])), draw(wife).buffers().keySet());

        PacketDistributor.sendToPlayer(p, new GluttonyEclipseSyncPacket(wife.getId(), true, "__freeze_ice_prison__", new CompoundTag()));
        GAME.tick(10);
        // After 10 ticks the ice prison texture is among the render types.
        assertTrue(draw(wife).buffers().keySet().toString().contains("textures/entity/ice_prison.png"));
        PacketDistributor.sendToPlayer(p, new GluttonyEclipseSyncPacket(wife.getId(), false, "__regulus_wife__", second));
        // Both effects are turned off so the client holds no state for the next test.
        PacketDistributor.sendToPlayer(p, new GluttonyEclipseSyncPacket(wife.getId(), false, "__freeze_ice_prison__", new CompoundTag()));
        GAME.tick(1);
    }

    @Test
    void rulesTheMealsRestOn() {
        ServerPlayer other = login("Glut2", null);
        // The other player stands 3 blocks ahead, where the look ray finds it.
        other.moveTo(X, Y, Z + 3, 0, 0);
        ServerPlayer p = login("Glut1", GLUT);
        // Players never reveal; asking again a target that refused only opens the plain prompt.
        look(p, other);
        press(p, 0);
        assertEquals("[???] \"...I won't tell you my name!\"", texts(p).get(texts(p).size() - 1));
        int lines = texts(p).size();
        press(p, 0);
        // The second ask sends no chat line, only the prompt screen.
        assertEquals(lines, texts(p).size());
        assertEquals("Enter the target's true name, then strike them:", last(p, GluttonyOpenScreenPacket.class).entries().get(0).subtitle());

        // A guess must match: the custom name hides the type, the type path may use spaces, a wrong guess eats nothing.
        LivingEntity spider = spawn(EntityType.CAVE_SPIDER, 5), named = spawn(EntityType.CAVE_SPIDER, 6);
        named.setCustomName(Component.literal("Shelob"));
        typeGuess(p, 0, "cave spider");
        p.attack(named);
        assertFalse(data(named).getBoolean("rezero_memories_eaten"));
        // The first strike eats; a second strike on the same target gives no more, so mastery
        // stays 1.
        p.attack(spider);
        p.attack(spider);
        assertTrue(data(spider).getBoolean("rezero_memories_eaten"));
        assertEquals(1, inst(p, GLUT).getMastery());

        // Only one meal of a kind: no form to take, no beast to create without the Witch, no control of a player.
        act(3, "minecraft:cave_spider");
        act(6, "great_rabbit");
        look(p, other);
        press(p, 3);
        assertFalse(data(p).getBoolean("rezero_eclipse_active"));
        assertTrue(p.serverLevel().getEntitiesOfClass(Rabbit.class, p.getBoundingBox().inflate(8)).isEmpty());
        assertFalse(data(other).contains("rezero_beast_control_until"));
        // None of the three took effect, and mastery stays at 1.
        assertEquals(1, inst(p, GLUT).getMastery());

        // The White Whale lost its memories but never sleeps.
        Mob whale = (Mob) spawn(EntityType.PHANTOM, 12);
        whale.addTag("rezero:white_whale");
        GAME.tick(1);
        // A tagged White Whale is marked memory-eaten within one tick.
        assertTrue(data(whale).getBoolean("rezero_memories_eaten"));
        data(whale).putBoolean("rezero_name_eaten", true);
        GAME.tick(1);
        // With the name also eaten the whale keeps its AI, unlike the coma shown for the zombie.
        assertFalse(whale.isNoAi());
    }
}
