/*
 * Server-side logic for the Gluttony and Witch of Gluttony skills. Skill presses and client menu
 * actions arrive through handleSkillPressed and handleClientAction, which ask or guess a target's
 * name, open list screens by packet, and start mimic forms, gaze control, predation or beast
 * creation. A later hit from a player whose stored guess matches the victim eats its memories or
 * its name, and each meal is recorded in the player's persistent data so it can be returned. Timed
 * effects are kept in persistent-data counters and static maps and advanced by the tick handlers,
 * which also run the great beasts, boss bars, blackened blocks and wild spawns.
 */
package net.pririrex.iseng.events;

import com.pelromex.rezerotensura.entity.SinArchbishopBossEntity;
import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.skills.SkillEvolution;

import dev.architectury.event.EventResult;
import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pririrex.iseng.init.ModEntities;
import net.pririrex.iseng.network.GluttonyActionPacket;
import net.pririrex.iseng.network.GluttonyEclipseSyncPacket;
import net.pririrex.iseng.network.GluttonyOpenScreenPacket;
import net.pririrex.iseng.world.AuthorityWorldData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Every member is static, so the maps declared below are shared by all players and levels for the
 * life of the server process and are not written to any save; only the persistent-data keys named
 * by the string constants survive a restart.
 */
public class GluttonySkillHandler {

    /**
     * Holds the player's current guess as typed or revealed. A successful ask or
     * ACTION_SUBMIT_GUESS sets it, a cancel empties it, and onLivingIncomingDamage reads it on
     * every hit the player lands. Nothing in this class empties it after a meal, so the same guess
     * keeps applying to later hits.
     */
    public static final String TAG_GUESSED_NAME = "rezero_gluttony_guessed_name";
    /**
     * UUID of the entity this player last asked. It is dropped when that entity is dead or not
     * loaded on the next ask, on a cancel, on the player's death, or when the entity that refused
     * this player dies.
     */
    public static final String TAG_ASKED_TARGET_UUID = "rezero_gluttony_asked_target";
    /**
     * List of compound records, one per eaten target: TargetUUID, TargetName, EntityType and
     * Skills, where each skill entry holds SkillId, OriginalMastery, PlayerHadBefore and
     * PlayerMasteryBefore so that the meal can be undone.
     */
    public static final String TAG_EATEN_MEMORIES = "rezero_gluttony_eaten_memories";
    /**
     * List of compound records, one per target whose name was eaten: TargetUUID, TargetName,
     * EntityType, VariantTag (visual NBT for mimicry) and StashedSubordinates, a list of UUID
     * strings still waiting to be handed back.
     */
    public static final String TAG_EATEN_NAMES = "rezero_gluttony_eaten_names";
    /**
     * Mimic-form state on the player: the active flag, the entity type id as a string, and the
     * copied visual variant compound. onEntitySize and onStartTracking read these three keys
     * directly.
     */
    public static final String TAG_ECLIPSE_ACTIVE = "rezero_eclipse_active";
    public static final String TAG_ECLIPSE_FORM = "rezero_eclipse_form";
    public static final String TAG_ECLIPSE_VARIANT = "rezero_eclipse_variant";

    public static final String TAG_WITCH_FAMINE_TOGGLE = "rezero_witch_famine_toggle";
    /**
     * Famine gaze state: the UUID of the entity being stared at and how many consecutive ticks the
     * gaze has stayed on that same entity.
     */
    public static final String TAG_FAMINE_GAZE_TARGET = "rezero_famine_gaze_target";
    public static final String TAG_FAMINE_GAZE_TICKS = "rezero_famine_gaze_ticks";
    /**
     * Predation state: the entity being pulled in and the ticks left in the pull, counted down by
     * onPlayerTick.
     */
    public static final String TAG_PREDATION_TARGET = "rezero_predation_target";
    public static final String TAG_PREDATION_TICKS = "rezero_predation_ticks";

    /**
     * Set on a victim whose memories were eaten. It blocks skill release through the Architectury
     * listener, zeroes a player's masteries each second, and together with TAG_NAME_EATEN puts a
     * non-whale into a coma.
     */
    public static final String TAG_MEMORIES_EATEN = "rezero_memories_eaten";
    public static final String TAG_NAME_EATEN = "rezero_name_eaten";
    /**
     * Set on an entity that refused to say its name, holding the UUID of the player who asked.
     * Only one asker is kept, so a later refusal to another player overwrites it.
     */
    public static final String TAG_REFUSED_ASKER = "rezero_gluttony_refused_asker";
    /**
     * Set on a subordinate whose owner's name was eaten, holding that owner's UUID. The owner
     * cannot interact with it, and any such marked mob nearby turns on an entity whose name was
     * eaten.
     */
    public static final String TAG_FORGOTTEN_OWNER = "rezero_gluttony_forgotten_owner";
    /**
     * Absolute game time up to which a mob stays calmed by gaze control; a missing key reads as
     * zero, which counts as not controlled.
     */
    public static final String TAG_BEAST_CONTROL_UNTIL = "rezero_beast_control_until";
    /**
     * Markers for the three great beasts. onEntityTick picks its per-beast behaviour from these
     * flags, and isAnyGreatBeastAlive counts any entity carrying one of them.
     */
    public static final String TAG_GREAT_RABBIT = "rezero_great_rabbit";
    public static final String TAG_BLACK_SERPENT = "rezero_black_serpent";
    public static final String TAG_WHITE_WHALE = "rezero_white_whale";
    /**
     * A clone whale skips the boss bar and clone spawning. The clone count lives on the primary
     * whale and only ever goes up, capping it at two clones in its lifetime.
     */
    public static final String TAG_WHITE_WHALE_IS_CLONE = "rezero_white_whale_is_clone";
    public static final String TAG_WHITE_WHALE_CLONES = "rezero_white_whale_clones";
    /**
     * Ticks left during which blocks around a bitten entity keep being blackened; each Black
     * Serpent hit resets it to 100.
     */
    public static final String TAG_BLACK_POISON_TICKS = "rezero_black_poison_ticks";

    /**
     * Fixed ids for the mimic-form attribute modifiers. The same ids are used to add and to remove
     * them, so removing by id undoes exactly what applySolarEclipseAttributes added.
     */
    private static final ResourceLocation ECLIPSE_SPEED_MOD = ResourceLocation.fromNamespaceAndPath("rezero_tensura", "eclipse_speed");
    private static final ResourceLocation ECLIPSE_STEP_MOD = ResourceLocation.fromNamespaceAndPath("rezero_tensura", "eclipse_step");
    private static final ResourceLocation ECLIPSE_JUMP_MOD = ResourceLocation.fromNamespaceAndPath("rezero_tensura", "eclipse_jump");
    private static final ResourceLocation ECLIPSE_KNOCKBACK_MOD = ResourceLocation.fromNamespaceAndPath("rezero_tensura", "eclipse_knockback");
    /**
     * Per player UUID, whether a mimic form granted flight. An entry is set true only when the
     * form turned flight on, so a player who could already fly is never recorded and never loses
     * flight here; entries are set back to false, not removed.
     */
    private static final Map<UUID, Boolean> WAS_FLYING_ECLIPSE = new HashMap<>();

    /**
     * Per dimension, block position to the game tick at which that blackened block turns to air.
     * The original block is not stored.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Long>> BLACKENED_BLOCKS = new HashMap<>();

    /**
     * Server-wide game time of the last natural spawn check. Starting at -36000 makes the first
     * check fire on the first overworld player tick at any game time of zero or more, since 0 -
     * (-36000) reaches the 36000 gap.
     */
    private static long lastNaturalWildSpawnCheckTick = -36000L;

    public static boolean hasAnyGluttonySkill(LivingEntity entity) {
        // The base skill and its evolved form both count, so every check through this method
        // accepts either one.
        return SkillUtils.hasSkill(entity, ModSkills.GLUTTONY.get()) || SkillUtils.hasSkill(entity, ModSkills.WITCH_OF_GLUTTONY.get());
    }

    public static ManasSkillInstance getAnyGluttonyInstance(LivingEntity entity) {
        // When both skills are learned the evolved instance is returned, so mastery points and
        // mode reads go to Witch of Gluttony first.
        ManasSkillInstance witch = SkillUtils.getSkillOrNull(entity, ModSkills.WITCH_OF_GLUTTONY.get());
        if (witch != null) return witch;
        return SkillUtils.getSkillOrNull(entity, ModSkills.GLUTTONY.get());
    }

    public static boolean hasEatenTenNamesAndMemories(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // A missing list counts as zero. Each eat keeps at most one record per target, so both
        // counts are numbers of distinct targets: ten memory records and ten name records are
        // needed, in any mix of targets.
        int memCount = data.contains(TAG_EATEN_MEMORIES, Tag.TAG_LIST) ? data.getList(TAG_EATEN_MEMORIES, Tag.TAG_COMPOUND).size() : 0;
        int nameCount = data.contains(TAG_EATEN_NAMES, Tag.TAG_LIST) ? data.getList(TAG_EATEN_NAMES, Tag.TAG_COMPOUND).size() : 0;
        return memCount >= 10 && nameCount >= 10;
    }

    public static void registerArchitecturyEvents() {
        // Guard so repeated calls add the release listener only once; the flag is a static default
        // false until the first call.
        if (architecturyRegistered) return;
        architecturyRegistered = true;

        SkillEvents.RELEASE_SKILL.register((skillInstanceChangeable, entity, keyNum, mode, pressedTicks) -> {
            if (entity != null) {
                if (entity.getPersistentData().getBoolean(TAG_WHITE_WHALE)) {
                    ManasSkillInstance inst = skillInstanceChangeable.get();
                    // Matched on the id path only, so a self_regeneration skill from any namespace
                    // passes. Every other skill release by a White Whale is interrupted.
                    if (inst != null && inst.getSkillId() != null && "self_regeneration".equals(inst.getSkillId().getPath())) {
                        return EventResult.pass(); // Allow white whale to use Self Regeneration freely!
                    }
                    return EventResult.interruptFalse();
                }
                // This check has to come after the whale branch: configureWhiteWhale marks every
                // whale as memories-eaten, so checking this first would block the whale's Self
                // Regeneration too.
                if (entity.getPersistentData().getBoolean(TAG_MEMORIES_EATEN)) {
                    return EventResult.interruptFalse();
                }
            }
            return EventResult.pass();
        });
    }

    private static boolean architecturyRegistered = false;
    /**
     * One boss bar per beast UUID, created on demand and dropped when the beast dies or is seen
     * dead by updateBeastBossBar.
     */
    private static final Map<UUID, ServerBossEvent> BEAST_BOSS_BARS = new HashMap<>(); // boss bars for great beasts

    /**
     * Mode values outside 0 to 5 do nothing. The skill instance is only passed on by modes 3 and
     * 4, which add mastery when they find a target.
     */
    public static void handleSkillPressed(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // Modes 0 to 5 are the skill's modes in their order. Shift changes modes 0 and 1 to their
        // list panels and mode 2 to cancelling an active form.
        if (mode == 0) { // Mode 0: Name Asking / Guess List Menu
            if (player.isShiftKeyDown()) {
                // Open Memories list
                openMemoriesPanel(player);
            } else {
                handleNameAskOrGuessMenu(player, true);
            }
        } else if (mode == 1) { // Mode 1: Name Eating Names List Menu
            if (player.isShiftKeyDown()) {
                // Open Names list
                openNamesPanel(player);
            } else {
                handleNameAskOrGuessMenu(player, false);
            }
        } else if (mode == 2) { // Mode 2: Solar Eclipse Mimicry (toggleable parallel form)
            // Shift only cancels when a form is active; with no active form a shifted press still
            // opens the form menu.
            if (player.isShiftKeyDown() && player.getPersistentData().getBoolean(TAG_ECLIPSE_ACTIVE)) {
                clearSolarEclipseForm(player, true);
            } else {
                openSolarEclipseMenu(player);
            }
        } else if (mode == 3) { // Mode 3: Beasts Control by Gaze
            activateBeastControl(instance, player);
        } else if (mode == 4) { // Mode 4: Predation
            activatePredation(instance, player);
        } else if (mode == 5) { // Mode 5: Life Creation (beasts)
            // The screen is opened with no entries; the chosen beast comes back as
            // ACTION_CREATE_BEAST, and spawnLifeCreationBeast then checks for Witch of Gluttony.
            PacketDistributor.sendToPlayer(player, new GluttonyOpenScreenPacket(GluttonyOpenScreenPacket.SCREEN_LIFE_CREATION, Collections.emptyList()));
        }
    }

    /**
     * Works in two stages. First the stored asked target is checked: if it is alive and still
     * refusing this player it becomes activeRefusedTarget, and if it is dead or not loaded
     * anywhere the stored id is dropped. Then the entity under the crosshair within 24 blocks is
     * asked, unless it is that same refuser or nothing is hit, in which case the plain guess
     * screen opens.
     */
    private static void handleNameAskOrGuessMenu(ServerPlayer player, boolean isMemoryMode) {
        CompoundTag data = player.getPersistentData();
        LivingEntity lookedTarget = raytraceLivingTarget(player, 24.0D);

        LivingEntity activeRefusedTarget = null;
        if (data.hasUUID(TAG_ASKED_TARGET_UUID)) {
            UUID askedId = data.getUUID(TAG_ASKED_TARGET_UUID);
            Entity found = findEntityInServer(player.getServer(), askedId);
            // The else branch also runs when findEntityInServer returns null, so an asked target
            // that is not loaded in any level is forgotten as well.
            if (found instanceof LivingEntity living && living.isAlive()) {
                if (living.getPersistentData().hasUUID(TAG_REFUSED_ASKER) &&
                        living.getPersistentData().getUUID(TAG_REFUSED_ASKER).equals(player.getUUID())) {
                    activeRefusedTarget = living;
                }
            } else {
                data.remove(TAG_ASKED_TARGET_UUID);
            }
        }

        // Example: a zombie refused this player and is the stored target; looking at it again
        // skips the ask and opens the plain guess screen. Looking at a second entity that refused
        // earlier makes that one the asked target and opens the refusal prompt instead.
        if (lookedTarget != null && lookedTarget != activeRefusedTarget) {
            if (lookedTarget.getPersistentData().hasUUID(TAG_REFUSED_ASKER) &&
                    lookedTarget.getPersistentData().getUUID(TAG_REFUSED_ASKER).equals(player.getUUID())) {
                data.putUUID(TAG_ASKED_TARGET_UUID, lookedTarget.getUUID());
                openNameGuessScreen(player, "Target refused to answer! Guess their true name:");
                return;
            }

            player.displayClientMessage(Component.literal("[Gluttony] \"Tell me your name!\"").withStyle(ChatFormatting.GOLD), false);

            // Players and archbishop bosses leave canReveal false, so they always take the refusal
            // branch below.
            boolean canReveal = !(lookedTarget instanceof Player) && !(lookedTarget instanceof SinArchbishopBossEntity);

            // A 40 percent roll reveals the name. It is stored straight as the guess, and since
            // doesGuessedNameMatch compares the same custom or type name ignoring case, the next
            // hit on this entity matches as long as its name does not change.
            if (canReveal && player.getRandom().nextFloat() < 0.40f) {
                String trueName = getTrueName(lookedTarget);
                data.putString(TAG_GUESSED_NAME, trueName);
                data.putUUID(TAG_ASKED_TARGET_UUID, lookedTarget.getUUID());

                player.displayClientMessage(Component.literal("[" + trueName + "] \"I-I am " + trueName + "!\"").withStyle(ChatFormatting.AQUA), false);
                player.level().playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.9f, 1.2f);
            } else {
                // Marking the refusal on the target makes later asks by the same player jump
                // straight to the guess screen with the refusal prompt.
                lookedTarget.getPersistentData().putUUID(TAG_REFUSED_ASKER, player.getUUID());
                data.putUUID(TAG_ASKED_TARGET_UUID, lookedTarget.getUUID());

                // Passing true shows the refusal on the action bar rather than in chat.
                player.displayClientMessage(Component.literal("[???] \"...I won't tell you my name!\"").withStyle(ChatFormatting.RED), true);
                openNameGuessScreen(player, "Target refused to reveal their name! Guess it:");
            }
        } else {
            openNameGuessScreen(player, "Enter the target's true name, then strike them:");
        }
    }

    private static void openNameGuessScreen(ServerPlayer player, String promptSubtitle) {
        // One placeholder entry keyed "guess" carries the prompt as its subtitle; the name typed
        // on the client returns as ACTION_SUBMIT_GUESS with the text as targetKey.
        List<GluttonyOpenScreenPacket.EntryData> list = Collections.singletonList(
                new GluttonyOpenScreenPacket.EntryData("guess", "", promptSubtitle, new CompoundTag())
        );
        PacketDistributor.sendToPlayer(player, new GluttonyOpenScreenPacket(GluttonyOpenScreenPacket.SCREEN_GUESS_NAME, list));
    }

    /**
     * One entry per memory record, keyed by the target UUID string, which the client sends back in
     * ACTION_DISCARD_MEMORY. The count shows recorded skills only, so Gluttony skills skipped
     * during the eat are not included.
     */
    private static void openMemoriesPanel(ServerPlayer player) {
        List<GluttonyOpenScreenPacket.EntryData> entries = new ArrayList<>();
        CompoundTag data = player.getPersistentData();
        if (data.contains(TAG_EATEN_MEMORIES, Tag.TAG_LIST)) {
            ListTag memList = data.getList(TAG_EATEN_MEMORIES, Tag.TAG_COMPOUND);
            for (int i = 0; i < memList.size(); i++) {
                CompoundTag mem = memList.getCompound(i);
                String uuid = mem.getString("TargetUUID");
                String name = mem.getString("TargetName");
                ListTag skills = mem.getList("Skills", Tag.TAG_COMPOUND);
                int skillCount = skills.size();
                entries.add(new GluttonyOpenScreenPacket.EntryData(uuid, name, "Stolen Abilities: " + skillCount + " (Click to return memories)", new CompoundTag()));
            }
        }
        PacketDistributor.sendToPlayer(player, new GluttonyOpenScreenPacket(GluttonyOpenScreenPacket.SCREEN_MEMORIES_PANEL, entries));
    }

    /**
     * One entry per name record, keyed by target UUID for ACTION_DISCARD_NAME. The count is the
     * subordinates still stashed, so it shrinks as discardEatenName hands them back.
     */
    private static void openNamesPanel(ServerPlayer player) {
        List<GluttonyOpenScreenPacket.EntryData> entries = new ArrayList<>();
        CompoundTag data = player.getPersistentData();
        if (data.contains(TAG_EATEN_NAMES, Tag.TAG_LIST)) {
            ListTag nameList = data.getList(TAG_EATEN_NAMES, Tag.TAG_COMPOUND);
            for (int i = 0; i < nameList.size(); i++) {
                CompoundTag entry = nameList.getCompound(i);
                String uuid = entry.getString("TargetUUID");
                String name = entry.getString("TargetName");
                ListTag subs = entry.getList("StashedSubordinates", Tag.TAG_STRING);
                int subCount = subs.size();
                entries.add(new GluttonyOpenScreenPacket.EntryData(uuid, name, "Forgotten Bonds/Subordinates: " + subCount + " (Click to return name)", new CompoundTag()));
            }
        }
        PacketDistributor.sendToPlayer(player, new GluttonyOpenScreenPacket(GluttonyOpenScreenPacket.SCREEN_NAMES_PANEL, entries));
    }

    /**
     * Lists one entry per entity type for which some target had both its name and its memories
     * eaten, matched by UUID, with player types left out. Each entry carries the distinct visual
     * variants seen for that type. Example: name and memories eaten from two wolves with different
     * collars, and only the name from a third, give one wolf entry with two variants. Entries
     * follow HashMap order, so their order is not fixed.
     */
    private static void openSolarEclipseMenu(ServerPlayer player) {
        List<GluttonyOpenScreenPacket.EntryData> entries = new ArrayList<>();
        CompoundTag data = player.getPersistentData();

        Map<String, Boolean> memoriesByUuid = new HashMap<>();
        if (data.contains(TAG_EATEN_MEMORIES, Tag.TAG_LIST)) {
            ListTag memList = data.getList(TAG_EATEN_MEMORIES, Tag.TAG_COMPOUND);
            for (int i = 0; i < memList.size(); i++) {
                CompoundTag mem = memList.getCompound(i);
                memoriesByUuid.put(mem.getString("TargetUUID"), true);
            }
        }

        Map<String, List<CompoundTag>> variantsByType = new HashMap<>();
        Map<String, String> titleByType = new HashMap<>();

        if (data.contains(TAG_EATEN_NAMES, Tag.TAG_LIST)) {
            ListTag nameList = data.getList(TAG_EATEN_NAMES, Tag.TAG_COMPOUND);
            for (int i = 0; i < nameList.size(); i++) {
                CompoundTag nameEntry = nameList.getCompound(i);
                String targetUuid = nameEntry.getString("TargetUUID");
                String entityTypeStr = nameEntry.getString("EntityType");

                if (memoriesByUuid.containsKey(targetUuid) && !entityTypeStr.isEmpty() && !"minecraft:player".equals(entityTypeStr)) {
                    variantsByType.computeIfAbsent(entityTypeStr, k -> new ArrayList<>());
                    CompoundTag variantTag = nameEntry.getCompound("VariantTag");

                    List<CompoundTag> vList = variantsByType.get(entityTypeStr);
                    // CompoundTag equality compares contents, so two targets with identical visual
                    // NBT add one variant.
                    if (!vList.contains(variantTag)) {
                        vList.add(variantTag);
                    }
                    // The first name seen for a type is only a fallback title, used when the id is
                    // not in the entity registry.
                    titleByType.putIfAbsent(entityTypeStr, nameEntry.getString("TargetName"));
                }
            }
        }

        for (Map.Entry<String, List<CompoundTag>> mapEntry : variantsByType.entrySet()) {
            String typeId = mapEntry.getKey();
            CompoundTag extra = new CompoundTag();
            ListTag vTagList = new ListTag();
            for (CompoundTag v : mapEntry.getValue()) vTagList.add(v);
            extra.put("Variants", vTagList);

            ResourceLocation rl = ResourceLocation.tryParse(typeId);
            String displayName = titleByType.getOrDefault(typeId, typeId);
            if (rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
                displayName = BuiltInRegistries.ENTITY_TYPE.get(rl).getDescription().getString();
            }

            entries.add(new GluttonyOpenScreenPacket.EntryData(typeId, displayName, "", extra));
        }

        PacketDistributor.sendToPlayer(player, new GluttonyOpenScreenPacket(GluttonyOpenScreenPacket.SCREEN_SOLAR_ECLIPSE, entries));
    }

    /**
     * Called for actions sent by the client. Only the eclipse selection checks for a Gluttony
     * skill and an eaten form before acting; the discard actions look up records by UUID, so an
     * unknown key does nothing, and an unknown action type falls through the switch.
     */
    public static void handleClientAction(ServerPlayer player, int actionType, String targetKey, CompoundTag extraTag) {
        CompoundTag data = player.getPersistentData();
        switch (actionType) {
            case GluttonyActionPacket.ACTION_SUBMIT_GUESS: // Apply name guessed by user
                // Stored as sent; trimming and case folding happen only when a hit is matched
                // against it.
                data.putString(TAG_GUESSED_NAME, targetKey);
                break;
            case GluttonyActionPacket.ACTION_DISCARD_MEMORY: // Return specific memory
                discardEatenMemory(player, targetKey);
                break;
            case GluttonyActionPacket.ACTION_DISCARD_NAME: // Return specific name
                discardEatenName(player, targetKey);
                break;
            case GluttonyActionPacket.ACTION_SELECT_ECLIPSE: // Activate Solar Eclipse Form
                if (!hasAnyGluttonySkill(player) || !hasEatenFormOf(player, targetKey)) break;
                // Turning the Lust flag off makes verifySolarEclipseStillValid check this form
                // against eaten records instead of skipping the check.
                data.putBoolean("rezero_lust_mimicry", false);
                activateSolarEclipseForm(player, targetKey, extraTag);
                break;
            case GluttonyActionPacket.ACTION_CLEAR_ECLIPSE: // Cancel Solar Eclipse Form
                data.putBoolean("rezero_lust_mimicry", false);
                clearSolarEclipseForm(player, false);
                break;
            case GluttonyActionPacket.ACTION_CANCEL_GUESS: // Clear current guessed name and the asked target
                // An empty guess makes onLivingIncomingDamage return before any eating.
                data.putString(TAG_GUESSED_NAME, "");
                if (data.hasUUID(TAG_ASKED_TARGET_UUID)) {
                    UUID askedId = data.getUUID(TAG_ASKED_TARGET_UUID);
                    Entity found = findEntityInServer(player.getServer(), askedId);
                    if (found != null) {
                        // Removing the refusal mark lets this player ask the entity from scratch
                        // next time.
                        found.getPersistentData().remove(TAG_REFUSED_ASKER);
                    }
                    data.remove(TAG_ASKED_TARGET_UUID);
                }
                break;
            case GluttonyActionPacket.ACTION_CREATE_BEAST: // Life Creation: Spawn a great beast
                spawnLifeCreationBeast(player, targetKey);
                break;
            case GluttonyActionPacket.ACTION_SELECT_LUST_FORM: // Lust Mimicry: activate a learned Lust mimic body
                LustSkillHandler.selectLustForm(player, targetKey, extraTag);
                break;
        }
    }

    /** True when the player ate both the name and the memories of an entity of this type. */
    private static boolean hasEatenFormOf(ServerPlayer player, String entityTypeId) {
        // A missing list reads as an empty list, so with no meals both loops are skipped and the
        // result is false. The type id must equal the stored EntityType string exactly.
        if (entityTypeId == null || entityTypeId.isEmpty() || "minecraft:player".equals(entityTypeId)) return false;
        CompoundTag data = player.getPersistentData();
        Map<String, Boolean> memoriesByUuid = new HashMap<>();
        ListTag memList = data.getList(TAG_EATEN_MEMORIES, Tag.TAG_COMPOUND);
        for (int i = 0; i < memList.size(); i++) {
            memoriesByUuid.put(memList.getCompound(i).getString("TargetUUID"), true);
        }
        ListTag nameList = data.getList(TAG_EATEN_NAMES, Tag.TAG_COMPOUND);
        for (int i = 0; i < nameList.size(); i++) {
            CompoundTag n = nameList.getCompound(i);
            if (entityTypeId.equals(n.getString("EntityType"))
                    && memoriesByUuid.containsKey(n.getString("TargetUUID"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Predation: lift the looked-at target and pull it into the player's mouth.
     */
    public static void activatePredation(ManasSkillInstance instance, ServerPlayer player) {
        // Range is 16 blocks; with no target the press does nothing and gives no mastery.
        LivingEntity target = raytraceLivingTarget(player, 16.0D);
        if (target == null) return;

        // 32 ticks in total: onPlayerTick lifts the target while the countdown is 16 or more and
        // reels it into the mouth over the last 16.
        int duration = 32;
        CompoundTag data = player.getPersistentData();
        // A target still being pulled is let go, with its gravity back, before the new one is taken.
        Entity pulled = data.hasUUID(TAG_PREDATION_TARGET) ? findEntityInServer(player.getServer(), data.getUUID(TAG_PREDATION_TARGET)) : null;
        if (pulled != null) pulled.setNoGravity(false);
        data.putUUID(TAG_PREDATION_TARGET, target.getUUID());
        data.putInt(TAG_PREDATION_TICKS, duration);
        // Gravity is switched off here and again every tick of the pull; it comes back at the end
        // of the pull or when a new predation replaces this target.
        target.setNoGravity(true);

        CompoundTag animTag = new CompoundTag();
        animTag.putInt("TargetId", target.getId());
        animTag.putInt("Duration", duration);
        // The predation animation rides on the eclipse sync packet under a reserved form id, with
        // the target's network id and the duration in the tag.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new GluttonyEclipseSyncPacket(
                player.getId(), true, "__predation_chomp__", animTag
        ));

        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.PLAYERS, 1.2F, 0.65F);
        instance.addMasteryPoint(player);
    }

    /**
     * Life Creation: spawn a custom great beast near the player.
     * beastKey: "great_rabbit", "black_serpent", "white_whale".
     */
    public static void spawnLifeCreationBeast(ServerPlayer player, String beastKey) {
        // Only the evolved skill may create beasts; the base Gluttony skill is turned away here.
        if (!SkillUtils.hasSkill(player, ModSkills.WITCH_OF_GLUTTONY.get())) return;

        ServerLevel level = player.serverLevel();
        // The multiply drops the vertical part, so the point is 3 blocks ahead horizontally at the
        // player's feet height. Example: looking straight along +x puts it 3 blocks along x;
        // looking straight down leaves almost no horizontal part, so it lands near the player.
        Vec3 spawnVec = player.position().add(player.getViewVector(1.0F).multiply(3.0D, 0.0D, 3.0D));
        BlockPos spawnPos = BlockPos.containing(spawnVec.x, player.getY(), spawnVec.z);
        spawnGreatBeastAt(level, beastKey, spawnPos, player.getYRot(), player.getUUID(), true);
    }

    /**
     * Spawn a great beast at a location. Returns the spawned leader entity.
     * beastKey: "great_rabbit", "black_serpent", "white_whale".
     */
    public static LivingEntity spawnGreatBeastAt(ServerLevel level, String beastKey, BlockPos spawnPos,
                                                 float yaw, UUID summonerUuid, boolean checkGluttonyBossCompanion) {
        // Returns null for a key other than the three listed, or when the created entity is not
        // living.
        LivingEntity spawnedBeast = null;

        switch (beastKey) {
            case "great_rabbit": {
                // The entity type registry hands back pig for an unknown id, so pig is treated as
                // missing and the vanilla fallback type is used instead.
                EntityType<?> rabbitType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("tensura", "horned_rabbit"));
                if (rabbitType == null || rabbitType == EntityType.PIG) rabbitType = EntityType.RABBIT;
                Entity created = rabbitType.create(level);
                if (created instanceof LivingEntity rabbit) {
                    // A created rabbit is always the primary leader, so it gets the leader flag
                    // and the boss bar; its summoner is kept out of its own targeting.
                    configureGreatRabbit(rabbit, spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D, summonerUuid, true);
                    level.addFreshEntity(rabbit);
                    level.sendParticles(ParticleTypes.CLOUD, rabbit.getX(), rabbit.getY() + 0.3, rabbit.getZ(), 20, 0.3, 0.3, 0.3, 0.05);
                    spawnedBeast = rabbit;
                }
                break;
            }
            case "black_serpent": {
                EntityType<?> serpentType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("tensura", "tempest_serpent"));
                if (serpentType == null || serpentType == EntityType.PIG) serpentType = EntityType.CAVE_SPIDER;
                Entity created = serpentType.create(level);
                if (created instanceof LivingEntity serpent) {
                    serpent.moveTo(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D, yaw, 0.0F);
                    serpent.setCustomName(Component.literal("Black Serpent").withStyle(ChatFormatting.DARK_GRAY));
                    serpent.setCustomNameVisible(true);
                    serpent.getPersistentData().putBoolean(TAG_BLACK_SERPENT, true);
                    // Three spellings are written; onEntityTick rebuilds a serpent from the first
                    // two if its persistent flag is missing.
                    serpent.addTag("rezero:black_serpent");
                    serpent.addTag("rezero:black serpent");
                    serpent.addTag("rezero_tensura:black_serpent");
                    if (serpent instanceof Mob mob) mob.setPersistenceRequired();
                    level.addFreshEntity(serpent);
                    ensureBeastBossBar(serpent);
                    level.sendParticles(ParticleTypes.SQUID_INK, serpent.getX(), serpent.getY() + 0.8, serpent.getZ(), 40, 0.6, 0.6, 0.6, 0.05);
                    spawnedBeast = serpent;
                }
                break;
            }
            case "white_whale": {
                EntityType<?> whaleType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("tensura", "charybdis"));
                if (whaleType == null || whaleType == EntityType.PIG) whaleType = EntityType.PHANTOM;
                Entity created = whaleType.create(level);
                if (created instanceof LivingEntity whale) {
                    // The whale starts 3 blocks above the spawn point and, as a non-clone, gets
                    // its boss bar inside configureWhiteWhale; the later ensureBeastBossBar call
                    // returns that same bar.
                    configureWhiteWhale(whale, spawnPos.getX() + 0.5D, spawnPos.getY() + 3.0D, spawnPos.getZ() + 0.5D, false);
                    level.addFreshEntity(whale);
                    ensureBeastBossBar(whale);
                    level.sendParticles(ParticleTypes.CLOUD, whale.getX(), whale.getY() + 1.0, whale.getZ(), 50, 1.2, 1.0, 1.2, 0.06);
                    spawnedBeast = whale;
                }
                break;
            }
        }

        // Themed companion: possibly spawn a Gluttony boss alongside the beast (only if the authority is not yet obtained).
        if (spawnedBeast != null && checkGluttonyBossCompanion
                && !AuthorityWorldData.isAuthorityObtained(level, "gluttony")) {
            // Looks 64 blocks around the new beast for a living boss of the gluttony authority, so
            // a second companion is not added while one is near.
            boolean gluttonyBossAlreadyNearby = !level.getEntitiesOfClass(
                    SinArchbishopBossEntity.class,
                    spawnedBeast.getBoundingBox().inflate(64.0),
                    b -> b.isAlive() && "gluttony".equals(b.getAuthorityType())
            ).isEmpty();
            // A 55 percent roll. The boss is placed 2 blocks along x and z from the block corner
            // of the spawn point, not from its centre.
            if (!gluttonyBossAlreadyNearby && level.random.nextFloat() < 0.55F) {
                SinArchbishopBossEntity gluttonyBoss = ModEntities.ZOMBIE_GLUTTONY.get().create(level);
                if (gluttonyBoss != null) {
                    gluttonyBoss.moveTo(spawnPos.getX() + 2.0D, spawnPos.getY(), spawnPos.getZ() + 2.0D, yaw, 0.0F);
                    gluttonyBoss.setPersistenceRequired();
                    level.addFreshEntity(gluttonyBoss);
                }
            }
        }

        return spawnedBeast;
    }

    /**
     * Used for reinforcement clones: they are not leaders, so they get no leader flag and no boss
     * bar of their own.
     */
    public static void configureGreatRabbit(LivingEntity rabbit, double x, double y, double z, UUID summonerUuid) {
        configureGreatRabbit(rabbit, x, y, z, summonerUuid, false);
    }

    /**
     * A tag-spawned rabbit enters here with a null summoner; with no summoner stored, its idle
     * targeting in onEntityTick excludes no one but other great rabbits.
     */
    public static void configureGreatRabbit(LivingEntity rabbit, double x, double y, double z, UUID summonerUuid, boolean isPrimaryLeader) {
        // Force the variant 5 NBT for demonic/horned rabbit texture (set via NBT so it works for any entity type)
        try {
            // The variant is written by saving the entity to NBT and loading it back; a type
            // without that key ignores it, and any failure is swallowed so the rest of the setup
            // still runs.
            CompoundTag nbt = new CompoundTag();
            rabbit.saveWithoutId(nbt);
            nbt.putInt("Variant", 5);
            rabbit.load(nbt);
        } catch (Exception ignored) {}

        if (rabbit instanceof Rabbit vanillaRabbit) {
            vanillaRabbit.setVariant(Rabbit.Variant.EVIL);
        }
        // Yaw is random and pitch is level.
        rabbit.moveTo(x, y, z, rabbit.getRandom().nextFloat() * 360.0F, 0.0F);
        rabbit.setCustomName(Component.literal("Great Rabbit").withStyle(ChatFormatting.WHITE));
        rabbit.setCustomNameVisible(true); // label above entity
        rabbit.getPersistentData().putBoolean(TAG_GREAT_RABBIT, true);
        rabbit.addTag("rezero:great_rabbit");
        rabbit.addTag("rezero:great rabbit");
        rabbit.addTag("rezero_tensura:great_rabbit");
        if (isPrimaryLeader) {
            rabbit.getPersistentData().putBoolean(TAG_GREAT_RABBIT + "_leader", true);
        }
        if (summonerUuid != null) {
            rabbit.getPersistentData().putUUID("rezero_rabbit_summoner", summonerUuid);
        }
        if (rabbit instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        // Base max health is raised before setHealth because setHealth clamps to the current
        // maximum; the other order would cap the rabbit at its old maximum.
        AttributeInstance hp = rabbit.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            hp.setBaseValue(30.0D);
            rabbit.setHealth(30.0F);
        }
        AttributeInstance dmg = rabbit.getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg != null) dmg.setBaseValue(8.0D);

        // Only the leader gets a bar, so a swarm of clones shares one bar, handed over on the
        // leader's death.
        if (isPrimaryLeader) {
            ensureBeastBossBar(rabbit);
        }
    }

    /**
     * A whale is marked memories-eaten so the release listener limits it to Self Regeneration, yet
     * isInGluttonyComa excludes whales, so it never falls asleep.
     */
    public static void configureWhiteWhale(LivingEntity whale, double x, double y, double z, boolean isClone) {
        whale.moveTo(x, y, z, whale.getRandom().nextFloat() * 360.0F, 0.0F);
        whale.setCustomName(Component.literal("White Whale").withStyle(ChatFormatting.WHITE));
        whale.setCustomNameVisible(true); // label above entity
        whale.getPersistentData().putBoolean(TAG_WHITE_WHALE, true);
        // The clone flag is written every time, so reconfiguring with false turns a clone back
        // into a primary whale.
        whale.getPersistentData().putBoolean(TAG_WHITE_WHALE_IS_CLONE, isClone);
        whale.getPersistentData().putBoolean(TAG_MEMORIES_EATEN, true); // lost its skills
        whale.addTag("rezero:white_whale");
        whale.addTag("rezero:white whale");
        whale.addTag("rezero_tensura:white_whale");
        if (whale instanceof Mob mob) mob.setPersistenceRequired();

        // Hide any built-in vanilla/Tensura boss bar on the whale so only ours shows
        hideBuiltInBossBar(whale);
        // White Whale leans on Self Regeneration instead of instant regeneration
        replaceWhiteWhaleRegenWithSelfRegen(whale);

        // Clones get no bar of their own; only a primary whale shows one.
        if (!isClone) {
            ensureBeastBossBar(whale);
        }
    }

    /**
     * Runs at setup and every 20 ticks. It removes the instant regeneration effect, forgets every
     * learned skill except the one whose id path is self_regeneration, makes sure that one is
     * learned and switched on, and adds its effect for 200 ticks when it is missing. Any exception
     * ends the work quietly.
     */
    private static void replaceWhiteWhaleRegenWithSelfRegen(LivingEntity whale) {
        try {
            // Strip any instant regeneration effect from the White Whale
            if (TensuraMobEffects.INSTANT_REGENERATION.isPresent()) {
                Holder<MobEffect> instantHolder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.INSTANT_REGENERATION.get());
                if (whale.hasEffect(instantHolder)) whale.removeEffect(instantHolder);
            }
            SkillStorage storage = SkillAPI.getSkillsFrom(whale);
            boolean hasSelfRegen = false;
            // The loop walks a copy so that forgetSkill does not change the collection being
            // walked.
            for (ManasSkillInstance inst : new ArrayList<>(storage.getLearnedSkills())) {
                if (inst.getSkillId() != null && "self_regeneration".equals(inst.getSkillId().getPath())) {
                    hasSelfRegen = true;
                    if (!inst.isToggled()) inst.setToggled(true);
                } else {
                    storage.forgetSkill(inst);
                }
            }
            // Learned only when the walk found no such skill and the common skill is registered.
            if (!hasSelfRegen && CommonSkills.SELF_REGENERATION.isPresent()) {
                ManasSkill selfRegen = CommonSkills.SELF_REGENERATION.get();
                storage.learnSkill(selfRegen);
                ManasSkillInstance inst = SkillUtils.getSkillOrNull(whale, selfRegen);
                if (inst != null) inst.setToggled(true);
            }
            storage.markDirty();

            if (TensuraMobEffects.SELF_REGENERATION.isPresent()) {
                Holder<MobEffect> selfHolder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.SELF_REGENERATION.get());
                // Added only when absent, so the 20-tick calls do not restart the effect each
                // time.
                if (!whale.hasEffect(selfHolder)) {
                    whale.addEffect(new MobEffectInstance(selfHolder, 200, 0, false, false, false));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks the entity's class and each superclass up to Object, finds every declared field whose
     * type is ServerBossEvent or a subclass, and hides that bar and clears its viewers. Called
     * each tick for whales; a reflection error stops the walk quietly.
     */
    private static void hideBuiltInBossBar(LivingEntity entity) {
        try {
            // reflect over fields to find a ServerBossEvent and hide it
            Class<?> clazz = entity.getClass();
            while (clazz != null && clazz != Object.class) {
                for (Field f : clazz.getDeclaredFields()) {
                    if (ServerBossEvent.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object val = f.get(entity);
                        if (val instanceof ServerBossEvent sbe) {
                            sbe.setVisible(false);
                            sbe.removeAllPlayers();
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Ensure a great beast has its own boss bar (name + HP) shown to nearby players.
     */
    private static ServerBossEvent ensureBeastBossBar(LivingEntity beast) {
        // One bar per UUID; its style is chosen from the persistent flags on the first call only,
        // so the whale or serpent flag must be set before then. Any entity with neither flag gets
        // the Great Rabbit bar. A new bar has no viewers until updateBeastBossBar adds them.
        return BEAST_BOSS_BARS.computeIfAbsent(beast.getUUID(), id -> {
            CompoundTag data = beast.getPersistentData();
            ServerBossEvent bar;
            if (data.getBoolean(TAG_WHITE_WHALE)) {
                bar = new ServerBossEvent(
                        Component.literal("White Whale").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD),
                        BossEvent.BossBarColor.WHITE,
                        BossEvent.BossBarOverlay.PROGRESS
                );
            } else if (data.getBoolean(TAG_BLACK_SERPENT)) {
                bar = new ServerBossEvent(
                        Component.literal("Black Serpent").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD),
                        BossEvent.BossBarColor.PURPLE,
                        BossEvent.BossBarOverlay.PROGRESS
                );
            } else {
                bar = new ServerBossEvent(
                        Component.literal("Great Rabbit").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD),
                        BossEvent.BossBarColor.WHITE,
                        BossEvent.BossBarOverlay.PROGRESS
                );
            }
            return bar;
        });
    }

    private static void updateBeastBossBar(ServerLevel level, LivingEntity beast, float progressOverride) {
        if (!beast.isAlive()) {
            // A dead beast's bar is hidden and dropped instead of updated.
            removeBeastBossBar(beast.getUUID());
            return;
        }
        ServerBossEvent bar = ensureBeastBossBar(beast);
        // A negative override means use health. Example: 45 of 200 health gives 0.225; the
        // Math.max keeps a zero maximum from dividing by zero, and the clamp keeps the value
        // between 0 and 1.
        float pct = progressOverride >= 0.0F
                ? progressOverride
                : Mth.clamp(beast.getHealth() / Math.max(1.0F, beast.getMaxHealth()), 0.0F, 1.0F);
        bar.setProgress(pct);

        // Show bar to nearby players (64 blocks), hide from far players
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // Squared distance against 64 * 64 = 4096 avoids a square root. Players in another
            // level are hidden from it too.
            if (player.isAlive() && player.level() == level && player.distanceToSqr(beast) <= 64.0D * 64.0D) {
                // Checks before adding and removing keep each viewer listed once and avoid churn
                // on every tick.
                if (!bar.getPlayers().contains(player)) bar.addPlayer(player);
            } else if (bar.getPlayers().contains(player)) {
                bar.removePlayer(player);
            }
        }
    }

    private static void removeBeastBossBar(UUID uuid) {
        // The bar is hidden and emptied of viewers as it leaves the map, so clients stop showing
        // it.
        ServerBossEvent bar = BEAST_BOSS_BARS.remove(uuid);
        if (bar != null) {
            bar.setVisible(false);
            bar.removeAllPlayers();
        }
    }

    /**
     * Removes Hunger from the previous gaze target wherever it is loaded, including Hunger from
     * other sources, then resets the stored target and counter. The removal only happens on a
     * server level; the keys are cleared either way.
     */
    public static void clearFamineGazeTarget(LivingEntity player) {
        CompoundTag data = player.getPersistentData();
        if (data.hasUUID(TAG_FAMINE_GAZE_TARGET) && player.level() instanceof ServerLevel serverLevel) {
            UUID prevId = data.getUUID(TAG_FAMINE_GAZE_TARGET);
            Entity found = findEntityInServer(serverLevel.getServer(), prevId);
            if (found instanceof LivingEntity prevLiving) {
                prevLiving.removeEffect(MobEffects.HUNGER);
            }
        }
        data.remove(TAG_FAMINE_GAZE_TARGET);
        data.putInt(TAG_FAMINE_GAZE_TICKS, 0);
    }

    public static String getTrueName(LivingEntity entity) {
        // Order: a player's profile name, then a custom name, then the type's display name. The
        // same order is used for reveals and for the names kept in meal records.
        if (entity instanceof Player player) return player.getGameProfile().getName();
        if (entity.hasCustomName() && entity.getCustomName() != null) return entity.getCustomName().getString();
        return entity.getType().getDescription().getString();
    }

    /**
     * True when the guess matches the target's player name, custom name, type name or type id path.
     */
    public static boolean doesGuessedNameMatch(LivingEntity target, String guessedName) {
        // Null or blank guesses never match; others are trimmed and compared ignoring case.
        if (guessedName == null || guessedName.isBlank()) return false;
        String cleanGuess = guessedName.trim();

        if (target instanceof Player player) {
            return cleanGuess.equalsIgnoreCase(player.getGameProfile().getName())
                    || cleanGuess.equalsIgnoreCase(player.getName().getString());
        }
        // A custom name ends the check, so a named entity no longer accepts its type name.
        if (target.hasCustomName() && target.getCustomName() != null) {
            return cleanGuess.equalsIgnoreCase(target.getCustomName().getString().trim());
        }

        String defaultName = target.getType().getDescription().getString().trim();
        if (cleanGuess.equalsIgnoreCase(defaultName)) return true;

        // Example: for tensura:horned_rabbit, "horned_rabbit" and "horned rabbit" both match, in
        // any case, besides the type's display name.
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (key != null) {
            String pathSpaces = key.getPath().replace('_', ' ');
            return cleanGuess.equalsIgnoreCase(key.getPath()) || cleanGuess.equalsIgnoreCase(pathSpaces);
        }
        return false;
    }

    /**
     * Cancels damage from comatose, controlled and pacified attackers, applies Black Serpent poison,
     * and lets a player with a matching guessed name eat the victim's memories or name.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Runs only on the server, where the level is a ServerLevel.
        if (victim.level().isClientSide() || !(victim.level() instanceof ServerLevel serverLevel)) return;

        if (event.getSource().getEntity() instanceof LivingEntity attacker) {
            // Checked first, so a comatose or controlled attacker, a player included, never
            // reaches the poison or eating steps below.
            if (isInGluttonyComa(attacker) || isBeastControlled(attacker)) {
                event.setCanceled(true); // defanged
                if (attacker instanceof Mob attackerMob) {
                    clearMobHostility(attackerMob);
                }
                return;
            }
            // Subordinates never hurt their owner, and unprovoked mobs leave an aggressive mimic alone
            if (attacker instanceof Mob attackerMob && victim instanceof Player targetPlayer
                    && (GreedSkillHandler.isSubordinateOf(attackerMob, targetPlayer)
                    || (isMimickingAggressiveMob(targetPlayer) && !isMobProvokedByPlayer(attackerMob, targetPlayer)))) {
                event.setCanceled(true);
                clearMobHostility(attackerMob);
                return;
            }
            // Black beast poison on black serpent bites
            if (attacker.getPersistentData().getBoolean(TAG_BLACK_SERPENT)) {
                victim.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 9)); // 10s poison X
                // The victim keeps blackening blocks around itself for 100 ticks, on top of the
                // burst right now.
                victim.getPersistentData().putInt(TAG_BLACK_POISON_TICKS, 100);
                corruptBlocksAround(serverLevel, victim.blockPosition(), 2);
            }
        }

        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            // Hitting oneself neither provokes nor eats.
            if (victim == player) return;
            // A mimic that hits a mob provokes it, so that mob may fight back
            if (isMimickingAggressiveMob(player) && victim instanceof Mob mob
                    && !LustSkillHandler.isCaptivated(victim) && !isInGluttonyComa(victim)
                    && !isBeastControlled(victim) && !GreedSkillHandler.isSubordinateOf(victim, player)) {
                // Only the latest provoking player is kept, and only mobs that the mimic itself
                // hits are marked.
                victim.getPersistentData().putUUID("rezero_provoked_by_player", player.getUUID());
                mob.setLastHurtByMob(player);
                // An idle mob fights back only if it has an attack damage attribute, is an Enemy
                // or is a NeutralMob; a busy mob keeps its current target.
                if (mob.getTarget() == null
                        && (mob.getAttribute(Attributes.ATTACK_DAMAGE) != null
                            || mob instanceof Enemy
                            || mob instanceof NeutralMob)) {
                    mob.setTarget(player);
                }
            }

            ManasSkillInstance gluttonyInst = getAnyGluttonyInstance(player);
            // Eating needs either Gluttony skill; the damage itself is never cancelled here and is
            // applied along with the eat.
            if (gluttonyInst == null) return;

            // Eat only when the guessed name matches the victim
            String guessedName = player.getPersistentData().getString(TAG_GUESSED_NAME);
            if (guessedName.isEmpty()) return;

            if (!doesGuessedNameMatch(victim, guessedName)) return;

            // Mode 0 eats memories and mode 1 eats the name; any other mode lands the hit without
            // eating.
            int activeMode = getActiveGluttonyMode(player, gluttonyInst);
            if (activeMode == 0) {
                eatMemories(player, victim, gluttonyInst);
            } else if (activeMode == 1) {
                eatName(player, victim, gluttonyInst);
            }
        }
    }

    /**
     * Checks three sources in order: an explicit last-eat mode stored on the player, then the
     * lowest slot 0 to 5 that the ability storage reports holding either Gluttony skill in its
     * active preset, then the instance tag's "mode", which reads as 0 when absent. Example: the
     * skill found in slot 1 only returns 1, so hits eat names.
     */
    private static int getActiveGluttonyMode(ServerPlayer player, ManasSkillInstance gluttonyInst) {
        if (player.getPersistentData().contains("rezero_gluttony_last_eat_mode")) {
            return player.getPersistentData().getInt("rezero_gluttony_last_eat_mode");
        }
        try {
            IAbility abilityStorage = TensuraStorages.getAbilityFrom(player);
            for (int m = 0; m < 6; m++) {
                if (abilityStorage.isAbilityInActivePreset(ModSkills.WITCH_OF_GLUTTONY.get(), m) || abilityStorage.isAbilityInActivePreset(ModSkills.GLUTTONY.get(), m)) {
                    return m;
                }
            }
        } catch (Exception ignored) {}
        return gluttonyInst.getOrCreateTag().getInt("mode");
    }

    /**
     * Gluttony Mode 1: Eat Memories (steal the target's skills and mastery)
     */
    public static void eatMemories(ServerPlayer player, LivingEntity target, ManasSkillInstance gluttonyInst) {
        // One eat per target until the memories are returned, which clears the mark.
        if (target.getPersistentData().getBoolean(TAG_MEMORIES_EATEN)) return;

        SkillStorage targetSkills = SkillAPI.getSkillsFrom(target);
        SkillStorage playerSkills = SkillAPI.getSkillsFrom(player);

        // Iterates a copy because the target's storage is updated inside the loop.
        Collection<ManasSkillInstance> learned = new ArrayList<>(targetSkills.getLearnedSkills());

        ListTag stolenSkillsList = new ListTag();
        for (ManasSkillInstance targetInst : learned) {
            ManasSkill skill = targetInst.getSkill();
            ResourceLocation skillId = targetInst.getSkillId();
            if (skill == null || skillId == null) continue;

            // Gluttony skills are never taken, so the eater cannot take a second copy of its own
            // authority.
            if (skill == ModSkills.GLUTTONY.get() || skill == ModSkills.WITCH_OF_GLUTTONY.get()) {
                continue;
            }

            double targetMastery = targetInst.getMastery();

            // Record what the player already knew so the eat can be reverted
            ManasSkillInstance existingPlayerInst = SkillUtils.getSkillOrNull(player, skill);
            boolean playerHadBefore = existingPlayerInst != null;
            double playerMasteryBefore = existingPlayerInst != null ? existingPlayerInst.getMastery() : 0.0D;

            // Zero the target's mastery and switch the skill off; the skill stays learned.
            targetInst.setMastery(0.0);
            if (targetInst.isToggled()) {
                targetInst.setToggled(false);
            }
            // The target keeps the skill learned but at zero mastery and switched off.
            targetSkills.updateSkill(targetInst, true);

            // Learn a new skill with evolution checks suppressed, then give the higher of both masteries.
            if (!playerHadBefore) {
                // The finally resets the static flag even if learnSkill throws, so later learns
                // are not left with evolution suppressed.
                SkillEvolution.isEvolving = true;
                try {
                    playerSkills.learnSkill(skill);
                } finally {
                    SkillEvolution.isEvolving = false;
                }
            }
            ManasSkillInstance grantedInst = SkillUtils.getSkillOrNull(player, skill);
            if (grantedInst != null) {
                // Example: the player had the skill at 40 and the target at 75, so the player ends
                // at 75 and the record keeps 40 and 75. If the player lacked it, the earlier value
                // is 0 and the target's 75 is taken.
                grantedInst.setMastery(Math.max(playerMasteryBefore, targetMastery));
                playerSkills.updateSkill(grantedInst, true);
            }

            CompoundTag skillRecord = new CompoundTag();
            skillRecord.putString("SkillId", skillId.toString());
            skillRecord.putDouble("OriginalMastery", targetMastery);
            skillRecord.putBoolean("PlayerHadBefore", playerHadBefore);
            skillRecord.putDouble("PlayerMasteryBefore", playerMasteryBefore);
            stolenSkillsList.add(skillRecord);
        }

        targetSkills.markDirty();
        playerSkills.markDirty();

        // Set even when no skill was taken, so an entity with no skills still counts as eaten and
        // can fall into a coma.
        target.getPersistentData().putBoolean(TAG_MEMORIES_EATEN, true);

        CompoundTag data = player.getPersistentData();
        ListTag memList = data.getList(TAG_EATEN_MEMORIES, Tag.TAG_COMPOUND);
        String targetUuidStr = target.getUUID().toString();
        // Walking backwards keeps the indices valid while removing, and leaves at most one record
        // per target.
        for (int i = memList.size() - 1; i >= 0; i--) {
            if (memList.getCompound(i).getString("TargetUUID").equals(targetUuidStr)) {
                memList.remove(i);
            }
        }
        CompoundTag memEntry = new CompoundTag();
        memEntry.putString("TargetUUID", targetUuidStr);
        memEntry.putString("TargetName", getTrueName(target));
        ResourceLocation typeKey = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        memEntry.putString("EntityType", typeKey != null ? typeKey.toString() : "");
        memEntry.put("Skills", stolenSkillsList);
        memList.add(memEntry);
        // getList hands back a new unattached list when the key is missing, so the put is what
        // stores the first record.
        data.put(TAG_EATEN_MEMORIES, memList);

        gluttonyInst.addMasteryPoint(player);
        // A coma starts only if the name was also eaten earlier.
        checkComaState(player, target);
        SkillEvolution.tryEvolve(player, ModSkills.GLUTTONY.get(), ModSkills.WITCH_OF_GLUTTONY.get(), "Gluttony", "Witch of Gluttony");

        player.serverLevel().sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 30, 0.4, 0.5, 0.4, 0.05);
        player.serverLevel().playSound(null, target.blockPosition(), SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    /**
     * Finds the first record for the UUID and, if its holder is loaded, removes the record, gives
     * each recorded skill back to the holder, rolls back or forgets the player's copy, clears the
     * holder's mark and wakes it, then rechecks the active mimic form.
     */
    public static void discardEatenMemory(ServerPlayer player, String targetUuidStr) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(TAG_EATEN_MEMORIES, Tag.TAG_LIST)) return;
        ListTag memList = data.getList(TAG_EATEN_MEMORIES, Tag.TAG_COMPOUND);

        CompoundTag removedEntry = null;
        for (int i = 0; i < memList.size(); i++) {
            if (memList.getCompound(i).getString("TargetUUID").equals(targetUuidStr)) {
                removedEntry = memList.getCompound(i);
                break;
            }
        }
        if (removedEntry == null) return;
        data.put(TAG_EATEN_MEMORIES, memList);

        // Reverse the eat: return memories to the original holder if it can be found, restore the
        // player's earlier masteries, and forget any skill the player only had from this meal.
        LivingEntity target = null;
        // A malformed UUID or an unloaded holder leaves target null. The record and the stolen
        // skills are then kept, so the memories can be returned once the holder is loaded.
        try {
            Entity found = findEntityInServer(player.getServer(), UUID.fromString(targetUuidStr));
            if (found instanceof LivingEntity living) target = living;
        } catch (IllegalArgumentException ignored) {}
        if (target == null) return;
        // Removal happens only now, after the holder was found, so an unloaded holder keeps its
        // record.
        memList.remove(removedEntry);

        SkillStorage playerSkills = SkillAPI.getSkillsFrom(player);
        SkillStorage targetSkills = (target != null) ? SkillAPI.getSkillsFrom(target) : null;
        Registrar<ManasSkill> registry = SkillAPI.getSkillRegistry();

        ListTag stolenSkills = removedEntry.getList("Skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < stolenSkills.size(); i++) {
            CompoundTag skillRecord = stolenSkills.getCompound(i);
            ResourceLocation skillId = ResourceLocation.tryParse(skillRecord.getString("SkillId"));
            // Skills whose id no longer parses or is no longer registered are skipped and stay as
            // they are on both sides.
            if (skillId == null || registry == null) continue;
            ManasSkill skill = registry.get(skillId);
            if (skill == null) continue;

            double originalMastery = skillRecord.getDouble("OriginalMastery");
            boolean playerHadBefore = skillRecord.getBoolean("PlayerHadBefore");
            double playerMasteryBefore = skillRecord.getDouble("PlayerMasteryBefore");
            ManasSkillInstance playerInst = SkillUtils.getSkillOrNull(player, skill);
            double playerCurrentMastery = (playerInst != null) ? playerInst.getMastery() : 0.0D;

            // Return the victim's mastery (keeping any over-gain), re-learning the skill if the
            // holder no longer has it.
            if (target != null && targetSkills != null) {
                ManasSkillInstance targetInst = SkillUtils.getSkillOrNull(target, skill);
                if (targetInst == null) {
                    targetSkills.learnSkill(skill);
                    targetInst = SkillUtils.getSkillOrNull(target, skill);
                }
                if (targetInst != null) {
                    // Example: stolen at 75, trained by the player to 90, so the holder gets 90
                    // back; the player's own copy then drops to its recorded earlier value.
                    targetInst.setMastery(Math.max(originalMastery, playerCurrentMastery));
                    targetSkills.updateSkill(targetInst, true);
                }
            }

            if (playerInst != null) {
                // A skill the player had before goes back to its recorded earlier mastery, even if
                // it was trained higher since the eat.
                if (playerHadBefore) {
                    // Player had this skill before the eat: roll the mastery back.
                    playerInst.setMastery(playerMasteryBefore);
                    playerSkills.updateSkill(playerInst, true);
                } else if (!isSkillProvidedByRemainingMemories(memList, skillId.toString())) {
                    // Gained only from this meal and not covered by any remaining memory: forget it.
                    playerSkills.forgetSkill(playerInst);
                }
            }
        }
        playerSkills.markDirty();

        if (target != null && targetSkills != null) {
            // Clearing the mark before waking lets wakeFromComaIfRestored see that the coma
            // condition no longer holds.
            target.getPersistentData().putBoolean(TAG_MEMORIES_EATEN, false);
            wakeFromComaIfRestored(target);
            targetSkills.markDirty();
        }
        // The active form may have rested on this record, so it is checked and dropped if no
        // longer backed.
        verifySolarEclipseStillValid(player);
    }

    private static boolean isSkillProvidedByRemainingMemories(ListTag memList, String skillIdStr) {
        // Compares id strings across every remaining record's skill list; true on the first match.
        for (int i = 0; i < memList.size(); i++) {
            ListTag skills = memList.getCompound(i).getList("Skills", Tag.TAG_COMPOUND);
            for (int j = 0; j < skills.size(); j++) {
                if (skills.getCompound(j).getString("SkillId").equals(skillIdStr)) return true;
            }
        }
        return false;
    }

    /**
     * Gluttony Mode 2: Eat Name (the target's allies and subordinates forget it)
     */
    public static void eatName(ServerPlayer player, LivingEntity target, ManasSkillInstance gluttonyInst) {
        // Once per target until the name is returned.
        if (target.getPersistentData().getBoolean(TAG_NAME_EATEN)) return;
        target.getPersistentData().putBoolean(TAG_NAME_EATEN, true);

        // Nearby allies of the target turn on it
        if (target.level() instanceof ServerLevel serverLevel) {
            // Allies within 48 blocks are mobs of the same type, mobs allied to the target, or its
            // subordinates; the eater's own subordinates are left out.
            List<Mob> nearbyMobs = serverLevel.getEntitiesOfClass(
                    Mob.class,
                    target.getBoundingBox().inflate(48.0),
                    m -> m != target && m.isAlive()
            );
            for (Mob mob : nearbyMobs) {
                boolean wasAllied = mob.getType() == target.getType()
                        || mob.isAlliedTo(target)
                        || GreedSkillHandler.isSubordinateOf(mob, target);
                if (wasAllied && !GreedSkillHandler.isSubordinateOf(mob, player)) {
                    mob.setTarget(target);
                    mob.setLastHurtByMob(target);
                }
            }
        }

        ListTag stashedSubs = new ListTag();
        // Scans every loaded entity in every level, so a subordinate far away is also found; the
        // work grows with the number of loaded entities.
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity sub)) continue;
                if (sub == target || !sub.isAlive()) continue;
                if (!GreedSkillHandler.isSubordinateOf(sub, target)) continue;

                stashedSubs.add(StringTag.valueOf(sub.getUUID().toString()));
                sub.getPersistentData().putUUID(TAG_FORGOTTEN_OWNER, target.getUUID());
                // The forgotten-owner mark is written before the owner is cleared, so the link can
                // still be restored from the stash later.
                clearEntityOwner(sub);

                // Only subordinates with an attack damage attribute are set on the target.
                if (sub instanceof Mob subMob && subMob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
                    subMob.setTarget(target);
                    subMob.setLastHurtByMob(target);
                }
            }
        }

        if (target instanceof Player targetPlayer) {
            // A player's known-subordinate list is dropped; discardEatenName rebuilds it one
            // subordinate at a time.
            targetPlayer.getPersistentData().remove("rezero_known_subordinates");
        }

        CompoundTag data = player.getPersistentData();
        ListTag nameList = data.getList(TAG_EATEN_NAMES, Tag.TAG_COMPOUND);
        String targetUuidStr = target.getUUID().toString();
        // Walking backwards while removing keeps indices valid and leaves one record per target.
        for (int i = nameList.size() - 1; i >= 0; i--) {
            if (nameList.getCompound(i).getString("TargetUUID").equals(targetUuidStr)) {
                nameList.remove(i);
            }
        }
        CompoundTag nameEntry = new CompoundTag();
        nameEntry.putString("TargetUUID", targetUuidStr);
        nameEntry.putString("TargetName", getTrueName(target));
        ResourceLocation typeKey = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        nameEntry.putString("EntityType", typeKey != null ? typeKey.toString() : "");
        // Keeps only the visual keys, which feed the mimic form's variant choices.
        nameEntry.put("VariantTag", extractVisualVariantTag(target));
        nameEntry.put("StashedSubordinates", stashedSubs);
        nameList.add(nameEntry);
        data.put(TAG_EATEN_NAMES, nameList);

        gluttonyInst.addMasteryPoint(player);
        checkComaState(player, target);
        SkillEvolution.tryEvolve(player, ModSkills.GLUTTONY.get(), ModSkills.WITCH_OF_GLUTTONY.get(), "Gluttony", "Witch of Gluttony");

        player.serverLevel().sendParticles(ParticleTypes.ENCHANT, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 40, 0.5, 0.5, 0.5, 0.15);
        player.serverLevel().playSound(null, target.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 0.85f, 0.8f);
    }

    /**
     * Finds the first record for the UUID, clears the target's mark and wakes it if loaded, then
     * hands back every stashed subordinate that is loaded. The record is removed only when the
     * target is loaded and its stash is empty.
     */
    public static void discardEatenName(ServerPlayer player, String targetUuidStr) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(TAG_EATEN_NAMES, Tag.TAG_LIST)) return;
        ListTag nameList = data.getList(TAG_EATEN_NAMES, Tag.TAG_COMPOUND);

        CompoundTag removedEntry = null;
        for (int i = 0; i < nameList.size(); i++) {
            if (nameList.getCompound(i).getString("TargetUUID").equals(targetUuidStr)) {
                removedEntry = nameList.getCompound(i);
                break;
            }
        }
        if (removedEntry == null) return;
        // getList returns the stored list itself, so the stash edits below change the saved record
        // in place.
        data.put(TAG_EATEN_NAMES, nameList);

        UUID targetUuid = null;
        LivingEntity target = null;
        try {
            // A malformed UUID leaves both values null, which skips the mark and the whole
            // subordinate return.
            targetUuid = UUID.fromString(targetUuidStr);
            Entity found = findEntityInServer(player.getServer(), targetUuid);
            if (found instanceof LivingEntity living) target = living;
        } catch (IllegalArgumentException ignored) {}

        // Clear the eaten-name mark and wake the target, then return the stashed subordinates.
        if (target != null) {
            target.getPersistentData().putBoolean(TAG_NAME_EATEN, false);
            wakeFromComaIfRestored(target);
        }

        // Owners are restored even if the target is not loaded. A tamable then gets the UUID only,
        // without a player to tame it to. Each returned subordinate leaves the stash; the record
        // is kept while the target or any subordinate is not loaded, to be returned again later.
        if (targetUuid != null) {
            ListTag stashedSubs = removedEntry.getList("StashedSubordinates", Tag.TAG_STRING);
            for (int i = 0; i < stashedSubs.size(); i++) {
                try {
                    UUID subId = UUID.fromString(stashedSubs.getString(i));
                    Entity subEntity = findEntityInServer(player.getServer(), subId);
                    if (subEntity instanceof LivingEntity sub) {
                        // The post-decrement keeps the index on the next element after a removal.
                        // Example: stash a, b, c with a loaded; a is removed, i goes back to 0,
                        // and the next pass reads b at index 0.
                        stashedSubs.remove(i--);
                        sub.getPersistentData().remove(TAG_FORGOTTEN_OWNER);
                        // Called even when the target is null, in which case ownership is restored
                        // by UUID alone.
                        restoreEntityOwner(sub, targetUuid, target);
                        // Stop their hostility against the restored owner
                        if (sub instanceof Mob subMob && subMob.getTarget() == target) {
                            subMob.setTarget(null);
                            subMob.setLastHurtByMob(null);
                        }
                        if (target instanceof Player targetPlayer) {
                            GreedSkillHandler.recordKnownSubordinate(targetPlayer, subId);
                        }
                    }
                } catch (IllegalArgumentException ignored) {}
            }
            // While the target is not loaded or any subordinate stays stashed, the record stays,
            // so a later discard can finish the handback.
            if (target != null && stashedSubs.isEmpty()) nameList.remove(removedEntry);
        }
        verifySolarEclipseStillValid(player);
    }

    /**
     * Untames a TamableAnimal and clears its owner, removes "Owner" and "OwnerUUID" from
     * persistent data, then calls every public single-argument method named setOwnerUUID or
     * setSummonerUUID with null. A failing call ends the loop, skipping any later matching
     * methods.
     */
    private static void clearEntityOwner(LivingEntity sub) {
        if (sub instanceof TamableAnimal tamable) {
            tamable.setOrderedToSit(false);
            tamable.setTame(false, false);
            tamable.setOwnerUUID(null);
        }
        sub.getPersistentData().remove("Owner");
        sub.getPersistentData().remove("OwnerUUID");

        try {
            for (Method m : sub.getClass().getMethods()) {
                if ((m.getName().equals("setOwnerUUID") || m.getName().equals("setSummonerUUID"))
                        && m.getParameterCount() == 1) {
                    m.invoke(sub, new Object[]{null});
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * A player owner is re-tamed through tame; any other owner gets the tame flag and UUID set
     * directly. The reflective pass only calls methods whose parameter type is exactly UUID.
     */
    private static void restoreEntityOwner(LivingEntity sub, UUID ownerUuid, LivingEntity ownerEntity) {
        if (sub instanceof TamableAnimal tamable) {
            if (ownerEntity instanceof Player ownerPlayer) {
                tamable.tame(ownerPlayer);
            } else {
                tamable.setTame(true, false);
                tamable.setOwnerUUID(ownerUuid);
            }
        }
        sub.getPersistentData().putUUID("Owner", ownerUuid);
        sub.getPersistentData().putUUID("OwnerUUID", ownerUuid);

        try {
            for (Method m : sub.getClass().getMethods()) {
                if ((m.getName().equals("setOwnerUUID") || m.getName().equals("setSummonerUUID"))
                        && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == UUID.class) {
                    m.invoke(sub, ownerUuid);
                }
            }
        } catch (Exception ignored) {}
    }

    private static CompoundTag extractVisualVariantTag(LivingEntity target) {
        CompoundTag full = new CompoundTag();
        try {
            // Save failures leave the tag empty or partial; only the listed keys that are present
            // are copied out.
            target.saveWithoutId(full);
        } catch (Exception ignored) {}

        CompoundTag filtered = new CompoundTag();
        // Example: a sheep's save holds "Color", so the result is just that one key; a type with
        // none of these keys yields an empty tag.
        String[] visualKeys = {"Variant", "Color", "Size", "Type", "CollarColor", "RabbitType", "CatType", "VillagerData", "SlimeSize", "Markings", "Strength"};
        for (String key : visualKeys) {
            if (full.contains(key)) {
                filtered.put(key, full.get(key).copy());
            }
        }
        return filtered;
    }

    public static boolean isInGluttonyComa(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // Both marks are needed for a coma, and White Whales never enter one even though they
        // carry the memories mark.
        return data.getBoolean(TAG_MEMORIES_EATEN) && data.getBoolean(TAG_NAME_EATEN) && !data.getBoolean(TAG_WHITE_WHALE);
    }

    private static void checkComaState(ServerPlayer player, LivingEntity target) {
        // A non-mob such as a player only gets the sleeping pose here; onEntityTick keeps the coma
        // going on every tick afterwards.
        if (isInGluttonyComa(target)) {
            target.setPose(Pose.SLEEPING);
            if (target instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
                mob.setNoAi(true);
            }
        }
    }

    /** Wake the target once it is no longer in a Gluttony coma. */
    private static void wakeFromComaIfRestored(LivingEntity target) {
        // A target with either mark still set stays asleep.
        if (isInGluttonyComa(target)) return;
        if (target.getPose() == Pose.SLEEPING) {
            target.setPose(Pose.STANDING);
        }
        // An entity carrying the rezero_frozen flag keeps its AI off.
        if (target instanceof Mob mob && mob.isNoAi() && !target.getPersistentData().getBoolean("rezero_frozen")) {
            mob.setNoAi(false);
        }
    }

    // === ANTI-REVENGE AI AND SOLAR ECLIPSE MIMICRY ===
    // Caches whether a mimic form's entity type counts as aggressive, keyed by type id.
    private static final Map<ResourceLocation, Boolean> AGGRESSIVE_FORM_CACHE = new HashMap<>();

    /**
     * Clears goal-based hostility first, then the brain memories used by brain-driven mobs; an
     * exception from the brain part is swallowed, leaving the goal-based clearing in place.
     */
    public static void clearMobHostility(Mob mob) {
        mob.setTarget(null);
        mob.setLastHurtByMob(null);
        mob.setAggressive(false);
        if (mob instanceof NeutralMob neutral) {
            neutral.stopBeingAngry();
        }
        try {
            Brain<?> brain = mob.getBrain();
            brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
            brain.eraseMemory(MemoryModuleType.ANGRY_AT);
            brain.eraseMemory(MemoryModuleType.HURT_BY);
            brain.eraseMemory(MemoryModuleType.HURT_BY_ENTITY);
            brain.eraseMemory(MemoryModuleType.NEAREST_VISIBLE_ATTACKABLE_PLAYER);
        } catch (Exception ignored) {
        }
    }

    public static void activateSolarEclipseForm(ServerPlayer player, String entityTypeId, CompoundTag variantTag) {
        ResourceLocation formId = ResourceLocation.tryParse(entityTypeId);
        // Unknown or unparsable type ids change nothing.
        if (formId == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(formId)) return;

        CompoundTag data = player.getPersistentData();
        // The form must be stored before refreshDimensions, because onEntitySize reads the
        // player's persistent data to size the hitbox.
        data.putBoolean(TAG_ECLIPSE_ACTIVE, true);
        data.putString(TAG_ECLIPSE_FORM, entityTypeId);
        // Copied so later edits to the caller's tag do not change the stored variant.
        data.put(TAG_ECLIPSE_VARIANT, variantTag != null ? variantTag.copy() : new CompoundTag());

        applySolarEclipseAttributes(player, formId);
        player.refreshDimensions(); // Recalculate player dimension height scaling based on target mimic size

        if (isMimickingAggressiveMob(player)) {
            // Within 48 blocks every mob's provoked mark is cleared, then only those aiming at or
            // last hurt by the player are calmed; a fresh form starts with no grudges.
            List<Mob> nearby = player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(48.0), LivingEntity::isAlive);
            for (Mob mob : nearby) {
                mob.getPersistentData().remove("rezero_provoked_by_player");
                if (mob.getTarget() != player && mob.getLastHurtByMob() != player) continue;
                clearMobHostility(mob);
            }
        }

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new GluttonyEclipseSyncPacket(
                player.getId(), true, entityTypeId, variantTag != null ? variantTag : new CompoundTag()
        ));

        player.serverLevel().sendParticles(ParticleTypes.LARGE_SMOKE, player.getX(), player.getY() + 1.0D, player.getZ(), 60, 0.4, 0.8, 0.4, 0.04);
    }

    public static void clearSolarEclipseForm(ServerPlayer player, boolean notify) {
        // The flags are cleared before refreshDimensions so onEntitySize returns early and the
        // default player size comes back.
        CompoundTag data = player.getPersistentData();
        data.putBoolean(TAG_ECLIPSE_ACTIVE, false);
        data.putString(TAG_ECLIPSE_FORM, "");
        data.remove(TAG_ECLIPSE_VARIANT);

        removeSolarEclipseAttributes(player);
        player.refreshDimensions();

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new GluttonyEclipseSyncPacket(
                player.getId(), false, "", new CompoundTag()
        ));
    }

    /**
     * A form counts as aggressive if its type is in the MONSTER category, or if a throwaway
     * instance has an attack damage attribute or is an Enemy or NeutralMob. Example: a wolf form
     * is a creature but NeutralMob, so it counts. Results are cached per type id for the process,
     * since this is called every tick and on targeting events.
     */
    public static boolean isMimickingAggressiveMob(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(TAG_ECLIPSE_ACTIVE)) return false;
        String formStr = data.getString(TAG_ECLIPSE_FORM);
        if (formStr.isEmpty()) return false;

        ResourceLocation formId = ResourceLocation.tryParse(formStr);
        if (formId == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(formId)) return false;

        Boolean cached = AGGRESSIVE_FORM_CACHE.get(formId);
        if (cached != null) return cached;

        @SuppressWarnings("unchecked")
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(formId);
        if (type.getCategory() == MobCategory.MONSTER) {
            AGGRESSIVE_FORM_CACHE.put(formId, true);
            return true;
        }

        boolean result = false;
        try {
            Entity dummy = type.create(player.level());
            if (dummy instanceof LivingEntity liv) {
                result = (liv.getAttribute(Attributes.ATTACK_DAMAGE) != null)
                        || (dummy instanceof Enemy)
                        || (dummy instanceof NeutralMob);
            }
            // The throwaway instance was never added to the level and is discarded straight after
            // the test.
            if (dummy != null) dummy.discard();
        } catch (Exception ignored) {}
        AGGRESSIVE_FORM_CACHE.put(formId, result);
        return result;
    }

    public static boolean isMobProvokedByPlayer(LivingEntity mob, Player player) {
        if (mob == null || player == null) return false;
        CompoundTag data = mob.getPersistentData();
        // Only the latest player to provoke the mob is remembered.
        return data.hasUUID("rezero_provoked_by_player") &&
                data.getUUID("rezero_provoked_by_player").equals(player.getUUID());
    }

    /**
     * Dropped memories/names can invalidate the active mimic form; if no eaten name of that type
     * with matching memories remains, the disguise is cleared.
     */
    private static void verifySolarEclipseStillValid(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(TAG_ECLIPSE_ACTIVE)) return;
        // A form chosen through Lust mimicry is not tied to eaten records, so it is not checked
        // while the player holds a Lust skill.
        if (data.getBoolean("rezero_lust_mimicry") && LustSkillHandler.hasAnyLustSkill(player)) return;
        String activeForm = data.getString(TAG_ECLIPSE_FORM);
        if (activeForm.isEmpty()) return;

        Map<String, Boolean> memoriesByUuid = new HashMap<>();
        ListTag memList = data.getList(TAG_EATEN_MEMORIES, Tag.TAG_COMPOUND);
        for (int i = 0; i < memList.size(); i++) {
            memoriesByUuid.put(memList.getCompound(i).getString("TargetUUID"), true);
        }
        ListTag nameList = data.getList(TAG_EATEN_NAMES, Tag.TAG_COMPOUND);
        for (int i = 0; i < nameList.size(); i++) {
            CompoundTag n = nameList.getCompound(i);
            if (activeForm.equals(n.getString("EntityType"))
                    && memoriesByUuid.containsKey(n.getString("TargetUUID"))) {
                return;
            }
        }
        clearSolarEclipseForm(player, false);
    }

    private static void applySolarEclipseAttributes(ServerPlayer player, ResourceLocation formId) {
        // Removing first keeps reapplying from stacking, because a modifier id can be added only
        // once per attribute.
        removeSolarEclipseAttributes(player);
        @SuppressWarnings("unchecked")
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(formId);
        if (type == null) return;

        // A throwaway instance of the form supplies the base attribute values; it is never added
        // to the level.
        Entity dummy = type.create(player.serverLevel());
        if (!(dummy instanceof LivingEntity livingDummy)) return;

        // Speed scaling
        AttributeInstance dummySpeed = livingDummy.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance playerSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (dummySpeed != null && playerSpeed != null) {
            // Example: a form base speed of 0.33 gives (0.33 - 0.23) * 0.5 = 0.05 added; anything
            // at or under 0.005 is skipped.
            double bonusSpeed = Math.max(0.0, (dummySpeed.getBaseValue() - 0.23D) * 0.5D);
            if (bonusSpeed > 0.005D) {
                playerSpeed.addTransientModifier(new AttributeModifier(ECLIPSE_SPEED_MOD, bonusSpeed, AttributeModifier.Operation.ADD_VALUE));
            }
        }

        // Step height scaling (Tall climb)
        AttributeInstance dummyStep = livingDummy.getAttribute(Attributes.STEP_HEIGHT);
        AttributeInstance playerStep = player.getAttribute(Attributes.STEP_HEIGHT);
        if (playerStep != null) {
            double stepBonus = 0.0;
            // Example: a form step height of 1.0 adds 0.4; a form without a higher step but taller
            // than 1.8 adds a flat 0.5.
            if (dummyStep != null && dummyStep.getBaseValue() > 0.6D) {
                stepBonus = dummyStep.getBaseValue() - 0.6D;
            } else if (livingDummy.getBbHeight() > 1.8f) {
                stepBonus = 0.5D;
            }
            if (stepBonus > 0.0D) {
                playerStep.addTransientModifier(new AttributeModifier(ECLIPSE_STEP_MOD, stepBonus, AttributeModifier.Operation.ADD_VALUE));
            }
        }

        // Jump height scaling
        AttributeInstance dummyJump = livingDummy.getAttribute(Attributes.JUMP_STRENGTH);
        AttributeInstance playerJump = player.getAttribute(Attributes.JUMP_STRENGTH);
        if (dummyJump != null && playerJump != null && dummyJump.getBaseValue() > 0.42D) {
            // Example: a form jump strength of 0.5 adds 0.08; the form's knockback below is added
            // in full when positive.
            playerJump.addTransientModifier(new AttributeModifier(ECLIPSE_JUMP_MOD, dummyJump.getBaseValue() - 0.42D, AttributeModifier.Operation.ADD_VALUE));
        }

        // Knockback scaling
        AttributeInstance dummyKb = livingDummy.getAttribute(Attributes.ATTACK_KNOCKBACK);
        AttributeInstance playerKb = player.getAttribute(Attributes.ATTACK_KNOCKBACK);
        if (dummyKb != null && playerKb != null && dummyKb.getBaseValue() > 0.0D) {
            playerKb.addTransientModifier(new AttributeModifier(ECLIPSE_KNOCKBACK_MOD, dummyKb.getBaseValue(), AttributeModifier.Operation.ADD_VALUE));
        }

        dummy.discard();
    }

    private static void removeSolarEclipseAttributes(ServerPlayer player) {
        // Each removal is by fixed id, and removing an id that was never added changes nothing.
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(ECLIPSE_SPEED_MOD);

        AttributeInstance step = player.getAttribute(Attributes.STEP_HEIGHT);
        if (step != null) step.removeModifier(ECLIPSE_STEP_MOD);

        AttributeInstance jump = player.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) jump.removeModifier(ECLIPSE_JUMP_MOD);

        AttributeInstance kb = player.getAttribute(Attributes.ATTACK_KNOCKBACK);
        if (kb != null) kb.removeModifier(ECLIPSE_KNOCKBACK_MOD);
    }

    /**
     * Beast / Monster Control by Gaze: calm the looked-at mob for 12000 ticks so it stops attacking.
     */
    public static void activateBeastControl(ManasSkillInstance instance, ServerPlayer player) {
        LivingEntity target = raytraceLivingTarget(player, 24.0D);
        // Only a Mob can be calmed; other living targets and misses do nothing and give no
        // mastery.
        if (!(target instanceof Mob mob)) return;

        // Stored as absolute game time, so the control lasts 12000 ticks from now and survives
        // saves; using it again restarts the window from the current time.
        long until = player.level().getGameTime() + 12000L;
        mob.getPersistentData().putLong(TAG_BEAST_CONTROL_UNTIL, until);
        mob.setTarget(null);
        mob.setLastHurtByMob(null);
        mob.setAggressive(false);
        if (mob instanceof NeutralMob neutral) neutral.stopBeingAngry();

        instance.addMasteryPoint(player);
        player.serverLevel().sendParticles(ParticleTypes.HEART, mob.getX(), mob.getY() + mob.getBbHeight() + 0.3, mob.getZ(), 12, 0.35, 0.25, 0.35, 0.02);
        player.serverLevel().playSound(null, mob.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    public static boolean isBeastControlled(LivingEntity entity) {
        // Zero means never controlled; once game time reaches the stored value the mob is free
        // again.
        long until = entity.getPersistentData().getLong(TAG_BEAST_CONTROL_UNTIL);
        return until > 0 && entity.level().getGameTime() < until;
    }

    // === ECLIPSE BODY HITBOX SYNCHRONIZATION ===
    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        // Fired when dimensions are refreshed, for example by activateSolarEclipseForm. The form
        // type's default dimensions are used whatever the variant, with the eye at 85 percent of
        // the height: a 2.0-tall form puts the eyes at 1.7.
        if (!(event.getEntity() instanceof Player player)) return;
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(TAG_ECLIPSE_ACTIVE)) return;

        ResourceLocation formId = ResourceLocation.tryParse(data.getString(TAG_ECLIPSE_FORM));
        if (formId == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(formId)) return;

        @SuppressWarnings("unchecked")
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(formId);
        EntityDimensions dims = type.getDimensions();

        event.setNewSize(dims.withEyeHeight(dims.height() * 0.85f));
    }

    // === PREDATION + FAMINE + ECLIPSE + FORGETTING TICK CHECKS ===
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag data = player.getPersistentData();
        ServerLevel serverLevel = player.serverLevel();

        // Dissolve corrupted blackened blocks (black beast damage) after ~1.25 seconds
        Map<BlockPos, Long> blackened = BLACKENED_BLOCKS.getOrDefault(serverLevel.dimension(), Collections.emptyMap());
        // Driven by player ticks: only the player's own dimension is swept, once per 5 of that
        // player's ticks, so more players sweep more often and a dimension with no players never
        // dissolves. A block that changed since it was blackened is left alone, but its entry is
        // dropped either way.
        if (!blackened.isEmpty() && player.tickCount % 5 == 0) {
            long now = serverLevel.getGameTime();
            Iterator<Map.Entry<BlockPos, Long>> it = blackened.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<BlockPos, Long> entry = it.next();
                if (now >= entry.getValue()) {
                    BlockPos pos = entry.getKey();
                    if (serverLevel.getBlockState(pos).is(Blocks.BLACK_CONCRETE)) {
                        serverLevel.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                        serverLevel.sendParticles(ParticleTypes.SMOKE, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.25, 0.25, 0.25, 0.01);
                    }
                    it.remove();
                }
            }
        }

        // Predation effect processing
        int predTicks = data.getInt(TAG_PREDATION_TICKS);
        // The countdown drops before positioning, so with 32 set, ticks 31 to 16 lift and 15 to 0
        // reel.
        if (predTicks > 0) {
            predTicks--;
            data.putInt(TAG_PREDATION_TICKS, predTicks);

            if (data.hasUUID(TAG_PREDATION_TARGET)) {
                Entity found = findEntityInServer(player.getServer(), data.getUUID(TAG_PREDATION_TARGET));
                if (found instanceof LivingEntity target && target.isAlive()) {
                    target.setNoGravity(true);
                    target.fallDistance = 0.0f;

                    // Lift the victim above a point in front of the player, then reel it down into
                    // the mouth, using the horizontal look direction.
                    Vec3 lookHoriz = new Vec3(player.getLookAngle().x, 0.0D, player.getLookAngle().z);
                    // Looking straight up or down leaves almost no horizontal part, so the full
                    // view vector is used instead.
                    if (lookHoriz.lengthSqr() > 0.001D) lookHoriz = lookHoriz.normalize();
                    else lookHoriz = player.getViewVector(1.0F);

                    final double topHeight = 2.2D; // well above the player's body, clear of the model
                    final double forward = 2.6D;   // held in front of the open mouth
                    Vec3 desiredPos;
                    if (predTicks >= 16) {
                        // Lift straight up above the forward point so it never enters the head.
                        desiredPos = player.position().add(lookHoriz.scale(forward)).add(0.0D, topHeight, 0.0D);
                    } else {
                        // Continuously reel it from above the forward point down into the mouth.
                        float pullProgress = (16 - predTicks) / 16.0f;
                        // Example: at 8 ticks left the pull progress is (16 - 8) / 16 = 0.5,
                        // halfway from the point above down to the mouth. The mouth point is
                        // lowered by 35 percent of the target's height.
                        Vec3 airPos = player.position().add(lookHoriz.scale(forward)).add(0.0D, topHeight, 0.0D);
                        Vec3 mouthPos = player.getEyePosition().add(lookHoriz.scale(0.35D )).subtract(0.0D, target.getBbHeight() * 0.35D, 0.0D);
                        desiredPos = airPos.lerp(mouthPos, pullProgress);
                    }

                    // Velocity is set to half the gap each tick, so the target closes in smoothly
                    // instead of being teleported.
                    Vec3 delta = desiredPos.subtract(target.position()).scale(0.50D);

                    target.setDeltaMovement(delta);
                    // Both flags make the new velocity reach clients.
                    target.hasImpulse = true;
                    target.hurtMarked = true;

                    // The kill happens only if the target is still alive on the last tick.
                    if (predTicks == 0) {
                        target.setNoGravity(false);
                        Vec3 mouthPos = player.getEyePosition().add(lookHoriz.scale(0.4D));
                        // Instantly kill the target by eating them!
                        target.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
                        // A non-player that survives the kill damage, for example because the
                        // damage was cancelled, is killed and removed directly; players are not
                        // forced.
                        if (target.isAlive() && !(target instanceof Player)) {
                            target.setHealth(0.0f);
                            target.die(player.damageSources().genericKill());
                            target.discard();
                        }

                        // Reward the eater with an immediate hunger refill
                        player.getFoodData().eat(20, 1.0f);

                        serverLevel.sendParticles(ParticleTypes.CRIMSON_SPORE, mouthPos.x, mouthPos.y, mouthPos.z, 25, 0.3, 0.3, 0.3, 0.08);
                        serverLevel.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.2f, 0.7f);
                        serverLevel.playSound(null, player.blockPosition(), SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 1.0f, 0.9f);
                    }
                }
            }
            // The target is forgotten when the countdown ends, whether or not it was found on the
            // last tick.
            if (predTicks == 0) data.remove(TAG_PREDATION_TARGET);
        }

        // The gaze runs while Witch of Gluttony is toggled on; leaving the toggle, or looking at
        // nothing, clears the gaze and removes the Hunger.
        boolean famineActive = SkillUtils.isSkillToggled(player, ModSkills.WITCH_OF_GLUTTONY.get());
        if (famineActive) {
            LivingEntity looked = raytraceLivingTarget(player, 32.0D);
            if (looked != null) {
                UUID prevTargetId = data.hasUUID(TAG_FAMINE_GAZE_TARGET) ? data.getUUID(TAG_FAMINE_GAZE_TARGET) : null;

                if (prevTargetId != null && prevTargetId.equals(looked.getUUID())) {
                    int ticks = data.getInt(TAG_FAMINE_GAZE_TICKS) + 1;
                    data.putInt(TAG_FAMINE_GAZE_TICKS, ticks);

                    // Damage starts after 60 ticks on the same target and repeats every 10 ticks.
                    // Example: at 70 ticks it is 2 + 0.5 * 2.5 = 3.25, at 80 it is 4.5.
                    if (ticks > 60 && ticks % 10 == 0) {
                        float extraSeconds = (ticks - 60) / 20.0F;
                        float damage = 2.0F + (extraSeconds * 2.5F);
                        looked.hurt(player.damageSources().magic(), damage);
                        serverLevel.sendParticles(ParticleTypes.SMOKE, looked.getX(), looked.getY() + looked.getBbHeight() * 0.5, looked.getZ(), 8, 0.25, 0.35, 0.25, 0.02);
                    }
                } else {
                    // Any switch of target restarts the counter at 1 and lifts Hunger from the
                    // previous target.
                    clearFamineGazeTarget(player);
                    data.putUUID(TAG_FAMINE_GAZE_TARGET, looked.getUUID());
                    data.putInt(TAG_FAMINE_GAZE_TICKS, 1);
                }

                // Hunger level 20 lasting 5 ticks is renewed every tick, so it runs out a few
                // ticks after the gaze moves off.
                looked.addEffect(new MobEffectInstance(MobEffects.HUNGER, 5, 19, false, true, true));
            } else if (data.hasUUID(TAG_FAMINE_GAZE_TARGET)) {
                clearFamineGazeTarget(player);
            }
        } else if (data.hasUUID(TAG_FAMINE_GAZE_TARGET)) {
            clearFamineGazeTarget(player);
        }

        boolean hasGluttony = hasAnyGluttonySkill(player);
        boolean hasLust = LustSkillHandler.hasAnyLustSkill(player);
        boolean canMaintainMimicry = hasGluttony || hasLust;
        // Either skill family keeps a form alive; losing both turns it off below.
        boolean eclipseActive = canMaintainMimicry && data.getBoolean(TAG_ECLIPSE_ACTIVE);
        ResourceLocation formId = eclipseActive ? ResourceLocation.tryParse(data.getString(TAG_ECLIPSE_FORM)) : null;
        if (!canMaintainMimicry && data.getBoolean(TAG_ECLIPSE_ACTIVE)) {
            clearSolarEclipseForm(player, false);
        }

        // Flight permission logic
        boolean isFlyingForm = eclipseActive && isFlyingEntity(formId);
        boolean wasFlying = WAS_FLYING_ECLIPSE.getOrDefault(player.getUUID(), false);
        // Flight is granted only when the player cannot already fly, and that grant is recorded;
        // it is taken back only when recorded and the player is neither in creative nor spectator.
        if (isFlyingForm) {
            if (!player.getAbilities().mayfly) {
                player.getAbilities().mayfly = true;
                player.onUpdateAbilities();
                WAS_FLYING_ECLIPSE.put(player.getUUID(), true);
            }
        } else if (wasFlying) {
            if (!player.isCreative() && !player.isSpectator()) {
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
            WAS_FLYING_ECLIPSE.put(player.getUUID(), false);
        }

        // Magic Effects (Fire Immune / Water Breathing)
        if (eclipseActive && formId != null) {
            // Both effects last 40 ticks and are renewed every tick, so they stay for 2 seconds
            // after the form ends.
            if (isFireImmuneEntity(formId)) {
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, false, false, true));
            }
            if (isAquaticEntity(formId)) {
                player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 40, 0, false, false, true));
            }

            // Anti-revenge AI clearance
            if (player.tickCount % 10 == 0 && isMimickingAggressiveMob(player)) {
                List<Mob> nearbyHostiles = serverLevel.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(32.0D),
                        m -> m.isAlive() && m.getTarget() == player && !isMobProvokedByPlayer(m, player));
                for (Mob hostile : nearbyHostiles) {
                    hostile.setTarget(null);
                    hostile.setAggressive(false);
                    try { hostile.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET); } catch (Exception ignored) {}
                }
            }

            // Gradual Gluttony mastery growth
            if (player.tickCount % 20 == 0) {
                // One mastery point per second while a form is active.
                ManasSkillInstance gluttonyInst = getAnyGluttonyInstance(player);
                if (gluttonyInst != null) {
                    gluttonyInst.addMasteryPoint(player);
                }
            }
        }

        // Periodically try to evolve Gluttony into Witch of Gluttony
        if (player.tickCount % 20 == 0 && SkillUtils.hasSkill(player, ModSkills.GLUTTONY.get())) {
            // Tried once per second, only while the base skill is held.
            SkillEvolution.tryEvolve(player, ModSkills.GLUTTONY.get(), ModSkills.WITCH_OF_GLUTTONY.get(),
                    "Gluttony", "Witch of Gluttony");
        }

        // Continuous forgetting of mastered memories (prevent gaining mastery while eaten!)
        if (data.getBoolean(TAG_MEMORIES_EATEN)) {
            // Once per second every learned skill with positive mastery is set back to zero while
            // the memories mark is on.
            if (player.tickCount % 20 == 0) {
                SkillStorage storage = SkillAPI.getSkillsFrom(player);
                for (ManasSkillInstance inst : storage.getLearnedSkills()) {
                    if (inst.getMastery() > 0.0D) {
                        inst.setMastery(0.0D);
                    }
                }
            }
        }

        // Natural great beast and authority boss spawns, checked periodically in the overworld
        if (player != null && serverLevel.dimension() == Level.OVERWORLD) {
            // The timer is shared by all players, so each 36000-tick gap runs one check near
            // whichever overworld player ticks first. Example: a check at 100000 allows the next
            // at 136000 or later.
            long now = serverLevel.getGameTime();
            if (now - lastNaturalWildSpawnCheckTick >= 36_000L) { // ~30 minutes at 20 tps
                lastNaturalWildSpawnCheckTick = now;
                tryNaturalWildSpawns(player, serverLevel);
            }
        }
    }

    /**
     * True if any of the three great beasts (or a white whale clone) currently exists in this level.
     */
    public static boolean isAnyGreatBeastAlive(ServerLevel level) {
        // Reinforcement rabbits, whale clones and tagged serpent segments carry the same flags, so
        // any of them counts as a living beast.
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof LivingEntity living && living.isAlive()) {
                CompoundTag d = living.getPersistentData();
                if (d.getBoolean(TAG_WHITE_WHALE) || d.getBoolean(TAG_GREAT_RABBIT) || d.getBoolean(TAG_BLACK_SERPENT)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Natural spawns near the player:
     *   - a great beast (white whale / great rabbit / black serpent), only when none is alive,
     *   - an authority boss, at most 2 alive in this level and only for authorities not yet obtained
     *     and not already alive.
     */
    private static void tryNaturalWildSpawns(ServerPlayer player, ServerLevel level) {
        // Spectators never trigger wild spawns
        if (player.isSpectator()) return;

        // --- Great beasts: only ONE beast alive in the level at a time ---
        if (!isAnyGreatBeastAlive(level) && level.random.nextFloat() < 0.05F) {
            // A 5 percent roll per check, a uniform pick of beast and a spot 32 to 52 blocks out.
            // The spawn is marked before the beast is created; with no spot found, nothing is
            // marked.
            String[] beasts = {"white_whale", "great_rabbit", "black_serpent"};
            String chosenBeast = beasts[level.random.nextInt(beasts.length)];
            BlockPos spawnPos = findWildSurfaceSpawnPos(level, player.blockPosition(), 32, 52);
            if (spawnPos != null) {
                AuthorityWorldData.markBeastSpawnedNaturally(level, chosenBeast);
                spawnGreatBeastAt(level, chosenBeast, spawnPos, level.random.nextFloat() * 360.0F, null, true);
            }
        }

        // --- Authority bosses: max 2 alive in this level, never for an obtained authority ---
        int aliveBosses = SinArchbishopBossEntity.countAliveBossesInLevel(level);
        // Counted after the beast step, so a companion boss spawned just above is already
        // included. Example: greed obtained and wrath alive leave sloth, gluttony, lust and pride
        // to pick from.
        if (aliveBosses < 2 && level.random.nextFloat() < 0.05F) {
            String[] authorities = {"sloth", "greed", "gluttony", "lust", "wrath", "pride"};
            List<String> available = new ArrayList<>();
            for (String auth : authorities) {
                if (AuthorityWorldData.isAuthorityObtained(level, auth)) continue;
                boolean alreadyAlive = false;
                for (Entity e : level.getAllEntities()) {
                    if (e instanceof SinArchbishopBossEntity b && b.isAlive() && auth.equals(b.getAuthorityType())) {
                        alreadyAlive = true;
                        break;
                    }
                }
                if (!alreadyAlive) available.add(auth);
            }
            if (!available.isEmpty()) {
                String chosenAuth = available.get(level.random.nextInt(available.size()));
                BlockPos spawnPos = findWildSurfaceSpawnPos(level, player.blockPosition(), 28, 48);
                if (spawnPos != null) {
                    SinArchbishopBossEntity boss = createBossForAuthority(level, chosenAuth);
                    if (boss != null) {
                        boss.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5,
                                level.random.nextFloat() * 360.0F, 0.0F);
                        boss.setPersistenceRequired();
                        level.addFreshEntity(boss);
                    }
                }
            }
        }
    }

    private static SinArchbishopBossEntity createBossForAuthority(ServerLevel level, String authority) {
        // Any other authority string yields null and no spawn.
        return switch (authority) {
            case "sloth" -> ModEntities.ZOMBIE_SLOTH.get().create(level);
            case "greed" -> ModEntities.ZOMBIE_GREED.get().create(level);
            case "gluttony" -> ModEntities.ZOMBIE_GLUTTONY.get().create(level);
            case "lust" -> ModEntities.ZOMBIE_LUST.get().create(level);
            case "wrath" -> ModEntities.ZOMBIE_WRATH.get().create(level);
            case "pride" -> ModEntities.ZOMBIE_PRIDE.get().create(level);
            default -> null;
        };
    }

    /**
     * Makes up to 16 random tries in the ring between the two radii and returns null if all fail.
     * A try is skipped when its chunk is not loaded, when the surface is below y 80 or within 4
     * blocks of the build limit, or when the block below is air or fluid, or the spot itself is
     * not air.
     */
    private static BlockPos findWildSurfaceSpawnPos(ServerLevel level, BlockPos center, int minRadius, int maxRadius) {
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            double dist = minRadius + level.random.nextDouble() * (maxRadius - minRadius);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * dist);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * dist);
            // Shifting by 4 turns block coordinates into chunk coordinates; skipping unloaded
            // chunks avoids loading or generating them.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (y < 80 || y >= level.getMaxBuildHeight() - 4) continue;
            BlockPos pos = new BlockPos(x, y, z);
            BlockState below = level.getBlockState(pos.below());
            if (below.isAir() || !below.getFluidState().isEmpty()) continue;
            if (!level.getBlockState(pos).isAir()) continue;
            return pos;
        }
        return null;
    }

    // === BEAST CONTROL + GREAT RABBIT REINFORCEMENT + WHITE WHALE ABILITIES ===
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        // Runs at highest priority before the mob's own tick, so its AI starts the tick without
        // the cleared targets.
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof Mob mob) || !mob.isAlive()) return;

        // Hostility is cleared only when there is some, then the rest is skipped for calmed or
        // comatose mobs.
        if (isBeastControlled(mob) || isInGluttonyComa(mob)) {
            if (mob.getTarget() != null || mob.isAggressive()) {
                clearMobHostility(mob);
            }
            return;
        }

        // Drop a player target if the mob is that player's subordinate or the player is an unprovoking mimic
        LivingEntity currentTarget = mob.getTarget();
        if (currentTarget instanceof Player targetPlayer) {
            if (GreedSkillHandler.isSubordinateOf(mob, targetPlayer)
                    || (isMimickingAggressiveMob(targetPlayer) && !isMobProvokedByPlayer(mob, targetPlayer))) {
                clearMobHostility(mob);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Runs after every living entity's tick on the server and handles, in order: beasts
        // rebuilt from their entity tags, coma upkeep, mobs turning on an entity whose name was
        // eaten, Great Rabbit hunting and cloning, Black Serpent aura and corruption, black
        // poison, and the White Whale.
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (!(living.level() instanceof ServerLevel serverLevel)) return;

        CompoundTag data = living.getPersistentData();

        // Configure beasts that carry the entity tags but lack their persistent data (e.g. summoned by command)
        if (!data.getBoolean(TAG_GREAT_RABBIT)
                && (living.getTags().contains("rezero:great_rabbit") || living.getTags().contains("rezero:great rabbit"))) {
            // The persistent flag is set during configuration, so this runs once per entity. A
            // rabbit rebuilt from its tag becomes a leader with no summoner.
            configureGreatRabbit(living, living.getX(), living.getY(), living.getZ(), null, true);
        }
        if (!data.getBoolean(TAG_WHITE_WHALE)
                && (living.getTags().contains("rezero:white_whale") || living.getTags().contains("rezero:white whale"))) {
            configureWhiteWhale(living, living.getX(), living.getY(), living.getZ(), false);
        }
        if (!data.getBoolean(TAG_BLACK_SERPENT)
                && (living.getTags().contains("rezero:black_serpent") || living.getTags().contains("rezero:black serpent"))) {
            living.setCustomName(Component.literal("Black Serpent").withStyle(ChatFormatting.DARK_GRAY));
            living.setCustomNameVisible(true);
            // A serpent rebuilt from its tag only gets its name, flag and boss bar.
            data.putBoolean(TAG_BLACK_SERPENT, true);
            ensureBeastBossBar(living);
        }

        // Gluttony Coma Behavior: they lie asleep and never move.
        if (isInGluttonyComa(living)) {
            if (living.getPose() != Pose.SLEEPING) {
                living.setPose(Pose.SLEEPING);
            }
            Vec3 vel = living.getDeltaMovement();
            // Only downward motion is kept, so a comatose entity can still fall but never moves
            // sideways or up.
            living.setDeltaMovement(0.0D, Math.min(0.0D, vel.y), 0.0D);
            if (living instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
                if (!mob.isNoAi()) mob.setNoAi(true);
            }
            // The return skips all later handling for a comatose entity; whales never enter a
            // coma.
            return;
        } else if (living instanceof Mob mob && isBeastControlled(mob)) {
            if (mob.getTarget() != null) mob.setTarget(null);
            if (mob.isAggressive()) mob.setAggressive(false);
        }

        // Kin and forgotten subordinates attack an entity whose name was eaten
        if (data.getBoolean(TAG_NAME_EATEN) && living.tickCount % 20 == 0) {
            List<Mob> nearby = serverLevel.getEntitiesOfClass(Mob.class, living.getBoundingBox().inflate(24.0),
                    m -> m != living && m.isAlive() && m.getTarget() == null && !isBeastControlled(m)
            );
            for (Mob mob : nearby) {
                if (mob.getType() == living.getType() || mob.getPersistentData().hasUUID(TAG_FORGOTTEN_OWNER)) {
                    mob.setTarget(living);
                }
            }
        }

        // Great Rabbit AI reinforcements (cap at 100 in a chunk)
        if (data.getBoolean(TAG_GREAT_RABBIT) && living.isAlive() && living instanceof Mob rabbitMob) {
            // Only the leader updates the bar; other rabbits exist without a bar.
            if (data.getBoolean(TAG_GREAT_RABBIT + "_leader")) {
                updateBeastBossBar(serverLevel, living, -1.0F);
            }

            UUID summonerId = data.hasUUID("rezero_rabbit_summoner") ? data.getUUID("rezero_rabbit_summoner") : null;
            LivingEntity currentTarget = rabbitMob.getTarget();

            // When idle, target the first nearby entity that is neither a rabbit nor the summoner
            if ((currentTarget == null || !currentTarget.isAlive()) && living.tickCount % 15 == 0) {
                List<LivingEntity> targets = serverLevel.getEntitiesOfClass(LivingEntity.class, living.getBoundingBox().inflate(20.0),
                        e -> e != living && e.isAlive()
                                && !e.getPersistentData().getBoolean(TAG_GREAT_RABBIT)
                                && (summonerId == null || !e.getUUID().equals(summonerId)));
                if (!targets.isEmpty()) {
                    currentTarget = targets.get(0);
                    rabbitMob.setTarget(currentTarget);
                    try { rabbitMob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, currentTarget); } catch (Exception ignored) {}
                }
            }

            if (currentTarget != null && currentTarget.isAlive()) {
                // Pathing is refreshed every 10 ticks at 1.35 speed; a melee hit lands every 15
                // ticks when within the square root of 3.2, about 1.79 blocks.
                if (living.tickCount % 10 == 0) {
                    rabbitMob.getNavigation().moveTo(currentTarget, 1.35D);
                }
                if (living.distanceToSqr(currentTarget) < 3.2D && living.tickCount % 15 == 0) {
                    rabbitMob.doHurtTarget(currentTarget);
                }
            }

            // Reinforcement logic: every 2 seconds, spawn a copy if < 100 in chunk
            if (living.tickCount % 40 == 0) {
                // Each rabbit tries once per 40 of its own ticks, so the number in one chunk
                // column roughly doubles each cycle until it reaches 100. Clones that wander into
                // other chunks are counted there, so the cap holds per chunk, not overall.
                ChunkPos cp = new ChunkPos(living.blockPosition());
                AABB chunkBox = new AABB(cp.getMinBlockX(), serverLevel.getMinBuildHeight(), cp.getMinBlockZ(),
                        cp.getMaxBlockX() + 1, serverLevel.getMaxBuildHeight(), cp.getMaxBlockZ() + 1);
                int countInChunk = serverLevel.getEntitiesOfClass(LivingEntity.class, chunkBox,
                        e -> e.getPersistentData().getBoolean(TAG_GREAT_RABBIT)).size();

                if (countInChunk < 100) {
                    Entity createdClone = living.getType().create(serverLevel);
                    if (createdClone instanceof LivingEntity clone) {
                        // Spread copy slightly so they don't stack
                        double ox = (living.getRandom().nextDouble() - 0.5D) * 1.4D;
                        double oz = (living.getRandom().nextDouble() - 0.5D) * 1.4D;
                        configureGreatRabbit(clone, living.getX() + ox, living.getY(), living.getZ() + oz, summonerId);
                        // A clone starts on the parent's current target.
                        if (clone instanceof Mob cloneMob && currentTarget != null) {
                            cloneMob.setTarget(currentTarget);
                            try { cloneMob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, currentTarget); } catch (Exception ignored) {}
                        }
                        serverLevel.addFreshEntity(clone);
                        serverLevel.sendParticles(ParticleTypes.CLOUD, clone.getX(), clone.getY() + 0.25D, clone.getZ(), 5, 0.15, 0.15, 0.15, 0.02);
                    }
                }
            }
        }

        // Black Serpent: boss bar, dark aura particles and block corruption
        if (data.getBoolean(TAG_BLACK_SERPENT) && living.isAlive()) {
            ResourceLocation selfTypeKey = BuiltInRegistries.ENTITY_TYPE.getKey(living.getType());
            // Body segments skip the bar, so only the head shows one; segments still get the aura
            // and corruption below.
            if (selfTypeKey == null || !"tempest_serpent_body".equals(selfTypeKey.getPath())) {
                updateBeastBossBar(serverLevel, living, -1.0F);
            }
            // Periodic dark aura particles
            if (living.tickCount % 5 == 0) {
                serverLevel.sendParticles(ParticleTypes.SQUID_INK, living.getX(), living.getY() + living.getBbHeight() * 0.5, living.getZ(),
                        4, 0.4, 0.3, 0.4, 0.01);
            }
            // Periodic block corruption (pitch black blocks that dissolve after ~1.25s)
            if (living.tickCount % 15 == 0) {
                // Every 15 ticks blocks around the serpent are blackened and any new body segment
                // within 20 blocks is flagged, so it then runs this same branch and poisons on its
                // bites too.
                corruptBlocksAround(serverLevel, living.blockPosition(), 2);
                // Retag nearby tempest_serpent_body segments created after the summon
                List<LivingEntity> segments = serverLevel.getEntitiesOfClass(LivingEntity.class,
                        living.getBoundingBox().inflate(20.0), e -> {
                            ResourceLocation tk = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                            return tk != null && "tempest_serpent_body".equals(tk.getPath());
                        });
                for (LivingEntity seg : segments) {
                    if (!seg.getPersistentData().getBoolean(TAG_BLACK_SERPENT)) {
                        seg.getPersistentData().putBoolean(TAG_BLACK_SERPENT, true);
                        seg.setCustomName(Component.literal("Black Serpent").withStyle(ChatFormatting.DARK_GRAY));
                        seg.setCustomNameVisible(false);
                    }
                }
            }
        }

        // Black poison ticking: keeps corrupting blocks around the poisoned entity
        int blackPoisonTicks = data.getInt(TAG_BLACK_POISON_TICKS);
        // Example: starting from 100, corruption bursts fire at 90, 75, 60, 45, 30 and 15 ticks
        // left, six in all.
        if (blackPoisonTicks > 0) {
            data.putInt(TAG_BLACK_POISON_TICKS, blackPoisonTicks - 1);
            if (blackPoisonTicks % 15 == 0) {
                corruptBlocksAround(serverLevel, living.blockPosition(), 2);
            }
        }

        // White Whale AI logic
        if (data.getBoolean(TAG_WHITE_WHALE) && living.isAlive()) {
            // Called every tick so a built-in bar set up by the entity type stays hidden.
            hideBuiltInBossBar(living); // prevent any default boss bar
            // Keep Self Regeneration running (no instant regen)
            if (living.tickCount % 20 == 0) {
                // Once per second the skill setup is reapplied and the whale heals 1.5 on top of
                // the regeneration effect.
                replaceWhiteWhaleRegenWithSelfRegen(living);
                if (living.getHealth() < living.getMaxHealth()) {
                    living.heal(1.5F);
                }
            }

            if (!data.getBoolean(TAG_WHITE_WHALE_IS_CLONE)) {
                updateBeastBossBar(serverLevel, living, -1.0F);
            }

            // Cosmetic: faint cloud trail
            if (living.tickCount % 6 == 0) {
                serverLevel.sendParticles(ParticleTypes.CLOUD, living.getX(), living.getY() + living.getBbHeight() * 0.5,
                        living.getZ(), 3, 0.8, 0.5, 0.8, 0.01);
            }

            // Periodic clone spawning: every 5s create a clone (max 2 clones) sharing the whale's target
            if (!data.getBoolean(TAG_WHITE_WHALE_IS_CLONE) && living.tickCount % 100 == 0) {
                // The counter is never lowered, so a primary whale makes at most two clones in its
                // life, the first 4 blocks along +x and the second along -x, both 2 blocks along
                // +z.
                int clonesSpawned = data.getInt(TAG_WHITE_WHALE_CLONES);
                if (clonesSpawned < 2) {
                    Entity cloneEnt = living.getType().create(serverLevel);
                    if (cloneEnt instanceof LivingEntity cloneWhale) {
                        double offsetX = (clonesSpawned == 0 ? 1.0D : -1.0D) * 4.0D;
                        configureWhiteWhale(cloneWhale, living.getX() + offsetX, living.getY(), living.getZ() + 2.0D, true);
                        if (living instanceof Mob mob && cloneWhale instanceof Mob cloneMob) {
                            cloneMob.setTarget(mob.getTarget());
                        }
                        serverLevel.addFreshEntity(cloneWhale);
                        data.putInt(TAG_WHITE_WHALE_CLONES, clonesSpawned + 1);
                        serverLevel.sendParticles(ParticleTypes.END_ROD, cloneWhale.getX(), cloneWhale.getY() + 1.0D, cloneWhale.getZ(), 40, 1.0, 1.0, 1.0, 0.08);
                    }
                }
            }
            // Occasional powerful beam attack at current target (or first nearby foe)
            if (living.tickCount % 60 == 0) {
                // Every 60 ticks the whale aims at its living target, or else at the first living
                // non-whale within 36 blocks.
                LivingEntity beamTarget = null;
                if (living instanceof Mob mob && mob.getTarget() != null && mob.getTarget().isAlive()) {
                    beamTarget = mob.getTarget();
                }
                if (beamTarget == null) {
                    List<LivingEntity> candidates = serverLevel.getEntitiesOfClass(LivingEntity.class,
                            living.getBoundingBox().inflate(36.0),
                            e -> e != living && e.isAlive() && !e.getPersistentData().getBoolean(TAG_WHITE_WHALE));
                    if (!candidates.isEmpty()) beamTarget = candidates.get(0);
                }
                if (beamTarget != null) {
                    fireWhiteWhaleBeam(serverLevel, living, beamTarget);
                }
            }
        }
    }

    /**
     * Corrupt blocks around a position into pitch-black "darkness blocks" (black concrete temp)
     * that disappear after ~1.25 seconds.
     */
    private static void corruptBlocksAround(ServerLevel level, BlockPos center, int radius) {
        // Checks (2r+1) by 3 by (2r+1) positions, 75 for radius 2, each with a 35 percent chance;
        // air, unbreakable blocks and blocks already black are skipped, so a block already
        // blackened keeps its dissolve time.
        long dissolveTick = level.getGameTime() + 25L; // ~1.25s
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (level.random.nextFloat() > 0.35F) continue; // sparse corruption
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    if (state.getDestroySpeed(level, pos) < 0.0f) continue; // skip bedrock etc
                    if (state.is(Blocks.BLACK_CONCRETE)) continue;
                    level.setBlockAndUpdate(pos, Blocks.BLACK_CONCRETE.defaultBlockState());
                    BLACKENED_BLOCKS.computeIfAbsent(level.dimension(), k -> new HashMap<>()).put(pos.immutable(), dissolveTick);
                }
            }
        }
    }

    /**
     * White Whale beam attack: particle beam that damages, blinds and weakens the given target.
     */
    private static void fireWhiteWhaleBeam(ServerLevel level, LivingEntity whale, LivingEntity target) {
        Vec3 start = whale.position().add(0.0D, whale.getBbHeight() * 0.5D, 0.0D);
        Vec3 end = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        // Particle beam line
        Vec3 diff = end.subtract(start);
        double dist = diff.length();
        // Below 0.1 blocks apart there is no beam and no damage.
        if (dist < 0.1D) return;
        Vec3 dir = diff.normalize();
        // One particle point every 0.6 blocks, about 51 points over 30 blocks.
        for (double d = 0; d <= dist; d += 0.6D) {
            Vec3 p = start.add(dir.scale(d));
            level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 2, 0.12, 0.12, 0.12, 0.01);
            level.sendParticles(ParticleTypes.CLOUD, p.x, p.y, p.z, 2, 0.18, 0.18, 0.18, 0.02);
        }
        // Beam damage + blind/weakness
        target.hurt(whale.damageSources().magic(), 18.0F);
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
        level.playSound(null, whale.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.2f, 1.35f);
    }

    // === PROTECT GLUTTONY COMA / FORGOTTEN SUBORDINATES ===
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Setting a non-null target is blocked for comatose or controlled entities and, for a
        // player target, when the entity is that player's subordinate or the player mimics an
        // aggressive form without having provoked it.
        LivingEntity entity = event.getEntity();
        // Clearing the target (null) goes through, so calming a mob that already has one works.
        if ((isInGluttonyComa(entity) || isBeastControlled(entity)) && event.getNewAboutToBeSetTarget() != null) {
            event.setNewAboutToBeSetTarget(null);
            event.setCanceled(true);
            return;
        }

        if (event.getNewAboutToBeSetTarget() instanceof Player targetPlayer) {
            if (GreedSkillHandler.isSubordinateOf(entity, targetPlayer)
                    || (isMimickingAggressiveMob(targetPlayer) && !isMobProvokedByPlayer(entity, targetPlayer))) {
                event.setNewAboutToBeSetTarget(null);
                event.setCanceled(true);
            }
        }
    }

    // Prevent the forgotten owner from interacting with entities that forgot them
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        Player player = event.getEntity();
        // The owner whose name was eaten cannot interact with the entities that forgot it; the
        // event below handles the position-specific variant.
        if (target.getPersistentData().hasUUID(TAG_FORGOTTEN_OWNER)
                && target.getPersistentData().getUUID(TAG_FORGOTTEN_OWNER).equals(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        Entity target = event.getTarget();
        Player player = event.getEntity();
        if (target.getPersistentData().hasUUID(TAG_FORGOTTEN_OWNER)
                && target.getPersistentData().getUUID(TAG_FORGOTTEN_OWNER).equals(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    // === SLIME & FLYING MECHANICS FALL DAMAGE PREVENTION ===
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (player.getPersistentData().getBoolean(TAG_ECLIPSE_ACTIVE)) {
                String form = player.getPersistentData().getString(TAG_ECLIPSE_FORM);
                // Slime and magma cube forms are matched by id suffix in any namespace; flying
                // forms come from isFlyingEntity.
                if (form.endsWith(":slime") || form.endsWith(":magma_cube") || isFlyingEntity(ResourceLocation.tryParse(form))) {
                    event.setCanceled(true);
                }
            }
        }
    }

    // === HANDLE DEATHS (BOSS BARS, DROPS, LEADER HANDOVER, PLAYER STATE CLEANUP) ===
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;

        // Any dying entity's bar is removed, whether or not it had one.
        removeBeastBossBar(entity.getUUID());

        // Only a primary whale drops meat: five stacks of 64, placed in the killer's inventory, or
        // dropped where the whale died when no player gets credit. The item registry hands back
        // air for an unknown id, which the check treats as missing.
        if (entity.getPersistentData().getBoolean(TAG_WHITE_WHALE) && !entity.getPersistentData().getBoolean(TAG_WHITE_WHALE_IS_CLONE)) {
            Item charybdisMeat = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tensura", "raw_charybdis_meat"));
            if (charybdisMeat != null && charybdisMeat != Items.AIR) {
                Player killerPlayer = null;
                if (event.getSource().getEntity() instanceof Player kp) {
                    killerPlayer = kp;
                } else if (entity.getKillCredit() instanceof Player kp) {
                    killerPlayer = kp;
                }
                for (int i = 0; i < 5; i++) {
                    ItemStack stack = new ItemStack(charybdisMeat, 64);
                    if (killerPlayer != null) {
                        killerPlayer.getInventory().placeItemBackInInventory(stack);
                    } else {
                        entity.spawnAtLocation(stack);
                    }
                }
            }
        }

        // Great Rabbit leader died: promote another nearby rabbit to leader for the boss bar
        if (entity.getPersistentData().getBoolean(TAG_GREAT_RABBIT + "_leader")
                && entity.level() instanceof ServerLevel serverLevel) {
            // Looks 32 blocks around for another living great rabbit; the first one found becomes
            // leader, and its bar gains viewers on its own next tick.
            List<LivingEntity> remainingRabbits = serverLevel.getEntitiesOfClass(LivingEntity.class,
                    entity.getBoundingBox().inflate(32.0),
                    e -> e != entity && e.isAlive() && e.getPersistentData().getBoolean(TAG_GREAT_RABBIT));
            if (!remainingRabbits.isEmpty()) {
                LivingEntity nextLeader = remainingRabbits.get(0);
                nextLeader.getPersistentData().putBoolean(TAG_GREAT_RABBIT + "_leader", true);
                ensureBeastBossBar(nextLeader);
            }
        }

        if (entity instanceof ServerPlayer player) {
            // A dead player loses the asked target, the mimic form and the gaze, but keeps its
            // meal records.
            player.getPersistentData().remove(TAG_ASKED_TARGET_UUID);
            clearSolarEclipseForm(player, false);
            clearFamineGazeTarget(player);
        } else if (entity.getPersistentData().hasUUID(TAG_REFUSED_ASKER)) {
            if (entity.level() instanceof ServerLevel serverLevel) {
                UUID askerId = entity.getPersistentData().getUUID(TAG_REFUSED_ASKER);
                // Only an online asker is found, and its asked target is cleared only if it still
                // points at this entity.
                ServerPlayer asker = serverLevel.getServer().getPlayerList().getPlayer(askerId);
                if (asker != null && asker.getPersistentData().hasUUID(TAG_ASKED_TARGET_UUID) &&
                        asker.getPersistentData().getUUID(TAG_ASKED_TARGET_UUID).equals(entity.getUUID())) {
                    asker.getPersistentData().remove(TAG_ASKED_TARGET_UUID);
                }
            }
        }
    }

    // === SYNC ECLIPSE FORM UPDATES AS PLAYERS MOVE ===
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // A newly tracking player receives the current form, which it would otherwise miss since
        // the form packet went out before it started tracking.
        if (!(event.getTarget() instanceof ServerPlayer trackedPlayer)) return;
        if (!(event.getEntity() instanceof ServerPlayer watcher)) return;

        CompoundTag data = trackedPlayer.getPersistentData();
        if (data.getBoolean(TAG_ECLIPSE_ACTIVE)) {
            PacketDistributor.sendToPlayer(watcher, new GluttonyEclipseSyncPacket(
                    trackedPlayer.getId(),
                    true,
                    data.getString(TAG_ECLIPSE_FORM),
                    data.getCompound(TAG_ECLIPSE_VARIANT)
            ));
        }
    }

    // === RAYTRACE AND SEARCH HELPERS ===
    public static LivingEntity raytraceLivingTarget(LivingEntity caster, double range) {
        Vec3 eyePos = caster.getEyePosition(1.0F);
        Vec3 lookVec = caster.getViewVector(1.0F);
        Vec3 endPos = eyePos.add(lookVec.scale(range));
        // The search box runs along the look direction and is widened by 1.5; each candidate's box
        // is grown by 0.35, and the nearest hit along the ray wins. Blocks are not tested, so an
        // entity behind a wall can be picked.
        AABB searchBox = caster.getBoundingBox().expandTowards(lookVec.scale(range)).inflate(1.5D);

        EntityHitResult result = ProjectileUtil.getEntityHitResult(
                caster.level(),
                caster,
                eyePos,
                endPos,
                searchBox,
                e -> e instanceof LivingEntity living && living != caster && living.isAlive(),
                0.35F
        );

        if (result != null && result.getEntity() instanceof LivingEntity hitLiving) {
            return hitLiving;
        }
        return null;
    }

    public static Entity findEntityInServer(MinecraftServer server, UUID uuid) {
        // Only loaded entities are found; the first level that holds the UUID wins, and null means
        // none.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) return entity;
        }
        return null;
    }

    public static boolean isFlyingEntity(ResourceLocation form) {
        // Checks run in order: fixed vanilla names, then Tensura names with two types forced to
        // false, and finally the full_gravity_control entity tag for any id.
        if (form == null) return false;
        String path = form.getPath();

        // Core Vanilla Flyers
        if (form.getNamespace().equals("minecraft")) {
            if (path.equals("bat") || path.equals("blaze") || path.equals("ghast") || path.equals("phantom") ||
                    path.equals("parrot") || path.equals("vex") || path.equals("wither") || path.equals("ender_dragon") ||
                    path.equals("bee") || path.equals("allay")) {
                return true;
            }
        }

        // Tensura Flyers
        if (form.getNamespace().equals("tensura")) {
            // Exclude non-flyers explicitly from full-gravity lists
            if (path.equals("gazel_dwargo") || path.equals("war_gnome")) return false;

            // Known flyers
            if (path.equals("pegasus") || path.equals("salamander") || path.equals("giant_bat") || path.equals("akash") ||
                    path.equals("charybdis") || path.equals("ifrit") || path.equals("sylphide") || path.equals("undine") ||
                    path.equals("lesser_daemon") || path.equals("greater_daemon") || path.equals("arch_daemon") ||
                    path.equals("winged_cat") || path.equals("feathered_serpent") || path.equals("dragon_peacock") ||
                    path.equals("army_wasp") || path.equals("megalodon")) {
                return true;
            }
        }

        // Check full_gravity_control entity type tag directly
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(form);
        if (type != null) {
            TagKey<EntityType<?>> fullGravity = TagKey.create(Registries.ENTITY_TYPE,
                    ResourceLocation.fromNamespaceAndPath("tensura", "full_gravity_control"));
            return type.is(fullGravity);
        }

        return false;
    }

    public static boolean isFireImmuneEntity(ResourceLocation form) {
        // Only vanilla ids are checked; forms from any other namespace are never fire immune here.
        if (form == null || !form.getNamespace().equals("minecraft")) return false;
        String path = form.getPath();
        return path.equals("blaze") || path.equals("magma_cube") || path.equals("ghast") ||
                path.equals("wither_skeleton") || path.equals("strider") || path.equals("zombified_piglin");
    }

    public static boolean isAquaticEntity(ResourceLocation form) {
        // Only vanilla ids are checked; forms from any other namespace never get Water Breathing
        // here.
        if (form == null || !form.getNamespace().equals("minecraft")) return false;
        String path = form.getPath();
        return path.equals("squid") || path.equals("glow_squid") || path.equals("axolotl") ||
                path.equals("cod") || path.equals("salmon") || path.equals("pufferfish") ||
                path.equals("tropical_fish") || path.equals("guardian") || path.equals("elder_guardian") ||
                path.equals("dolphin") || path.equals("turtle");
    }
}
