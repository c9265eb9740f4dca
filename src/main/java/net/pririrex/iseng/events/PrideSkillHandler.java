/*
 * Runs the two Pride skills on the server. The base skill binds looked-at targets with curse
 * rings, drawn from a budget of ten per owner. The evolved skill judges targets as sinners and
 * shatters them with heavy magic damage. handleSkillPressed takes key presses and routes them to
 * ring binding, the Last-Resort trigger, Guilt Perception or shattering. Ring state lives in NBT
 * persistent data on both sides: the owner keeps a list of ring entries, and each target carries
 * flags naming its owner, ring type, count and Last-Resort end tick. Event handlers tick ring
 * effects on cursed entities, accrue mastery and raid wins for owners, mark attackers as sinners
 * and clear curses on death.
 */
package net.pririrex.iseng.events;

import com.pelromex.rezerotensura.entity.SinArchbishopBossEntity;
import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.skills.SkillEvolution;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Pride: Witch of Pride mechanics.
 * 1. Five kinds of Curse Rings bind targets as puppets of the ring owner.
 * 2. Judge whether a target is a sinner or not. If it is, shatter them.
 */
public class PrideSkillHandler {
    // ── Ring types ──
    public static final int RING_SCARLET_PINKY = 0;
    /**
     * The values 0 to 4 double as skill modes, and handleSkillPressed accepts a ring mode only in
     * the range RING_SCARLET_PINKY to RING_AZURE_RING, so these must stay contiguous.
     */
    public static final int RING_AMETHYST_THUMB = 1;
    public static final int RING_JADE_INDEX = 2;
    public static final int RING_AMBER_MIDDLE = 3;
    public static final int RING_AZURE_RING = 4;

    // ── CompoundTag keys ──
    public static final String TAG_WITCH_PRIDE_TOGGLE = "rezero_witch_pride_toggle";
    /**
     * Owner-side list of compound entries, each holding a Target UUID, a RingType int and a Count
     * int, where Count is the number of rings that binding consumes.
     */
    public static final String TAG_PRIDE_RINGS_LIST = "rezero_pride_active_rings";
    /**
     * Game time of the last action bar message sent through sendTempActionbar; onPlayerTick
     * withholds passive mastery for 45 ticks after it.
     */
    public static final String TAG_PRIDE_LAST_MSG_TICK = "rezero_pride_last_msg_tick";

    // Target curse progression tags
    public static final String TAG_CURSED_BY_PRIDE = "rezero_pride_cursed";
    /**
     * The four keys below are written on the target, not the owner, and removeCurseFromTarget
     * deletes all of them together with TAG_CURSE_LAST_RESORT_END.
     */
    public static final String TAG_CURSE_OWNER = "rezero_pride_curse_owner";
    public static final String TAG_CURSE_RING_TYPE = "rezero_pride_ring_type";
    public static final String TAG_CURSE_RING_COUNT = "rezero_pride_ring_count";
    /**
     * Absolute game tick at which the Last-Resort window ends; zero or absent means it was never
     * triggered, and onEntityTick kills the target once the tick is reached.
     */
    public static final String TAG_CURSE_LAST_RESORT_END = "rezero_pride_last_resort_end";

    // Judgment of Sins (Witch of Pride Skill 1: Pride / Guilt Perception)
    public static final String TAG_SINNER_MARKED = "rezero_pride_sinner_marked";
    /**
     * Set on any living attacker by onLivingDamagePost, while TAG_SINNER_MARKED is set only by a
     * guilty judgment; isEntityGuiltySinner treats either flag as a sin.
     */
    public static final String TAG_HAS_SINNED = "rezero_pride_has_sinned";

    // ── Hardcoded Rezero Otherworlders by internal type path ─────────────────
    private static final Set<String> SINNER_OTHERWORLDER_PATHS = Set.of(
            "shogo_taguchi",
            "kyoya_tachibana",
            "kirara_mizutani"
    );

    /**
     * Only the path of the entity type key is compared and the namespace is ignored, so a matching
     * path from any namespace falls under these rules.
     */
    private static final Set<String> INNOCENT_OTHERWORLDER_PATHS = Set.of(
            "shizu",
            "hinata_sakaguchi",
            "folgen",
            "mai_furuki",
            "mark_lauren",
            "shin_ryusei",
            "shinji_tanimura"
    );

    // Dwarf Racial Karma Hook
    private static final ResourceLocation DWARF_KARMA_ID = ResourceLocation.fromNamespaceAndPath("tensura", "dwarf");

    // Ring Attribute & Effect Constants
    private static final ResourceLocation LAST_RESORT_ATK_ID = ResourceLocation.fromNamespaceAndPath("rezero_tensura", "pride_last_resort_atk");
    /**
     * Fixed ids let applyLastResortBuffs detect an existing modifier and let removeCurseFromTarget
     * remove it again.
     */
    private static final ResourceLocation LAST_RESORT_SPD_ID = ResourceLocation.fromNamespaceAndPath("rezero_tensura", "pride_last_resort_spd");

    // Recursion protection for cross-shatter
    private static final ThreadLocal<Boolean> IS_CRUSHING_SINNER = ThreadLocal.withInitial(() -> false);

    // ── Internal Raid & Performance Tracking Keys ──
    public static final String TAG_PRIDE_RAID_WINS = "rezero_pride_raid_wins";

    // ── Skill Acquisition & Evolution Checkers ──────────────────────────────
    public static boolean hasAnyPrideSkill(LivingEntity entity) {
        // True when either the base or the evolved skill is held; onPlayerTick uses this as its
        // first gate.
        return SkillUtils.hasSkill(entity, ModSkills.PRIDE.get()) || SkillUtils.hasSkill(entity, ModSkills.WITCH_OF_PRIDE.get());
    }

    /**
     * Prefers the evolved instance, so when both skills are held, passive mastery goes to the
     * evolved one; returns null when neither is held.
     */
    public static ManasSkillInstance getAnyPrideInstance(LivingEntity entity) {
        ManasSkillInstance witch = SkillUtils.getSkillOrNull(entity, ModSkills.WITCH_OF_PRIDE.get());
        if (witch != null) return witch;
        return SkillUtils.getSkillOrNull(entity, ModSkills.PRIDE.get());
    }

    // ── Ring / Color Utility Helpers ───────────────────────────────────────
    public static String getRingName(int ringType) {
        // Any unknown ring type falls back to a generic name, and the two helpers below fall back
        // the same way.
        return switch (ringType) {
            case RING_SCARLET_PINKY -> "Scarlet Pinky Ring";
            case RING_AMETHYST_THUMB -> "Amethyst Thumb Ring";
            case RING_JADE_INDEX -> "Jade Index Ring";
            case RING_AMBER_MIDDLE -> "Amber Middle Ring";
            case RING_AZURE_RING -> "Azure Ring Finger";
            default -> "Curse Ring";
        };
    }

    /**
     * Legacy section-sign formatting codes placed before action bar text; callers add a reset code
     * after the ring name.
     */
    public static String getRingColorCode(int ringType) {
        return switch (ringType) {
            case RING_SCARLET_PINKY -> "§c";
            case RING_AMETHYST_THUMB -> "§5";
            case RING_JADE_INDEX -> "§a";
            case RING_AMBER_MIDDLE -> "§6";
            case RING_AZURE_RING -> "§b";
            default -> "§d";
        };
    }

    /**
     * RGB components in the 0 to 1 range, as DustParticleOptions expects.
     */
    public static Vector3f getRingParticleColor(int ringType) {
        return switch (ringType) {
            case RING_SCARLET_PINKY -> new Vector3f(0.95f, 0.12f, 0.18f);
            case RING_AMETHYST_THUMB -> new Vector3f(0.68f, 0.18f, 0.92f);
            case RING_JADE_INDEX -> new Vector3f(0.15f, 0.90f, 0.42f);
            case RING_AMBER_MIDDLE -> new Vector3f(0.98f, 0.75f, 0.12f);
            case RING_AZURE_RING -> new Vector3f(0.18f, 0.72f, 0.98f);
            default -> new Vector3f(0.85f, 0.35f, 0.95f);
        };
    }

    /**
     * The tick is recorded before sending, so even a failed send counts as a recent message for
     * the mastery gate in onPlayerTick.
     */
    private static void sendTempActionbar(ServerPlayer player, Component msg) {
        // The message goes out twice: displayClientMessage with true targets the action bar, and
        // when a connection exists the same text is also sent as a raw action bar packet.
        player.getPersistentData().putLong(PrideSkillHandler.TAG_PRIDE_LAST_MSG_TICK, player.level().getGameTime());
        player.displayClientMessage(msg, true);
        if (player.connection != null) {
            player.connection.send(new ClientboundSetActionBarTextPacket(msg));
        }
    }

    // ── Main Skill Dispatcher ───────────────────────────────────────────────
    public static void handleSkillPressed(ManasSkillInstance instance, ServerPlayer player, int mode, boolean isWitch) {
        // isWitch picks which mode table applies, so the same mode number means a ring for the
        // base skill but a judgment action for the evolved skill.
        if (!isWitch) {
            // Normal Pride Skill (0-4: slots curse rings)
            if (mode >= RING_SCARLET_PINKY && mode <= RING_AZURE_RING) {
                // Holding shift ignores which ring mode is selected and always runs the
                // Last-Resort-or-recall action.
                if (player.isShiftKeyDown()) {
                    triggerLastResortOrRecallRings(instance, player);
                } else {
                    applyCurseRingToLookedTarget(instance, player, mode);
                }
            }
            // Base-skill modes outside 0 to 4 do nothing.
            return;
        }

        // Witch of Pride Skill (0-1: Guilt Perception, Judgment of Sins)
        if (mode == 0) {
            // GUILT PERCEPTION
            activateGuiltPerception(instance, player);
        } else if (mode == 1) {
            // JUDGMENT OF SINS / Body Shattering
            activateBodyShattering(instance, player);
        }
    }

    // ── Curse Ring Binding & Action Bar Sync ────────────────────────────────
    public static void clearAllActiveRings(ServerPlayer player) {
        // Prunes the list first, so only targets still loaded, alive and bound to this player have
        // their curse flags removed before the list is replaced with an empty one.
        ServerLevel serverLevel = player.serverLevel();
        ListTag activeRings = getCleanedActiveRings(player);
        for (int i = 0; i < activeRings.size(); i++) {
            CompoundTag entry = activeRings.getCompound(i);
            // Entries without a Target UUID cannot be resolved and are skipped.
            if (!entry.hasUUID("Target")) continue;
            Entity ent = serverLevel.getEntity(entry.getUUID("Target"));
            if (ent instanceof LivingEntity target) {
                removeCurseFromTarget(target);
            }
        }
        // The stored list is replaced outright, so entries whose targets were not resolved above
        // are dropped as well.
        player.getPersistentData().put(TAG_PRIDE_RINGS_LIST, new ListTag());
    }

    /**
     * Rebuilds the owner's ring list and stores it back. It keeps only entries whose target is
     * loaded, alive and still flagged as cursed by this owner. This is how rings on dead, unloaded,
     * freed or rebound targets return to the budget.
     */
    private static ListTag getCleanedActiveRings(ServerPlayer player) {
        // Resolves targets only in the owner's current level, so a target in another dimension
        // does not survive the cleaning.
        ServerLevel level = player.serverLevel();
        CompoundTag data = player.getPersistentData();
        // Only compound entries are read.
        ListTag list = data.getList(TAG_PRIDE_RINGS_LIST, Tag.TAG_COMPOUND);
        ListTag cleaned = new ListTag();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries lacking a Target UUID are dropped from the rebuilt list.
            if (!entry.hasUUID("Target")) continue;
            UUID targetId = entry.getUUID("Target");
            Entity ent = level.getEntity(targetId);
            // The UUID comparison means that when another player rebinds the target, this owner's
            // entry disappears on the next cleaning and its rings count as free again.
            if (ent instanceof LivingEntity living && living.isAlive() && living.getPersistentData().getBoolean(TAG_CURSED_BY_PRIDE)
                    && living.getPersistentData().hasUUID(TAG_CURSE_OWNER) && player.getUUID().equals(living.getPersistentData().getUUID(TAG_CURSE_OWNER))) {
                cleaned.add(entry);
            }
        }
        // Writing the list back is a side effect callers rely on; some callers discard the return
        // value and call this only to prune.
        data.put(TAG_PRIDE_RINGS_LIST, cleaned);
        return cleaned;
    }

    private static int getUsedRingsOfType(ListTag activeRings, int ringType) {
        // Counts rings rather than entries, and a Count below 1 still counts as 1. For example,
        // one Jade entry with Count 3 plus one with Count 1 gives 4 for ring type 2.
        int used = 0;
        for (int i = 0; i < activeRings.size(); i++) {
            CompoundTag entry = activeRings.getCompound(i);
            if (entry.getInt("RingType") == ringType) {
                used += Math.max(1, entry.getInt("Count"));
            }
        }
        return used;
    }

    private static int getTotalUsedRings(ListTag activeRings) {
        // Sums rings over all types; callers compare the total against the cap of 10.
        int total = 0;
        for (int i = 0; i < activeRings.size(); i++) {
            total += Math.max(1, activeRings.getCompound(i).getInt("Count"));
        }
        return total;
    }

    private static void applyCurseRingToLookedTarget(ManasSkillInstance instance, ServerPlayer player, int ringType) {
        // Looks for a living target within 24 blocks; null means nothing was hit.
        LivingEntity target = GluttonySkillHandler.raytraceLivingTarget(player, 24.0D);
        // With no valid target the press only reports the budget. For example, used Jade rings of
        // 4 are clamped to 2, which shows 0/2 free, and a total of 4 shows 6/10.
        if (target == null || target == player) {
            ListTag activeRings = getCleanedActiveRings(player);
            int usedType = getUsedRingsOfType(activeRings, ringType);
            int totalUsed = getTotalUsedRings(activeRings);
            sendTempActionbar(player, Component.literal("§8[Pride]§r " + getRingColorCode(ringType) + getRingName(ringType) + "§r (" + (2 - Math.min(2, usedType)) + "/2 free | " + (10 - Math.min(10, totalUsed)) + "/10 total rings)"));
            return;
        }

        // Cleaning before any check keeps dead, unloaded or rebound targets from using up the
        // budget.
        ListTag activeRings = getCleanedActiveRings(player);

        // ── If target already has a curse ring from this player, recall it (toggle remove) ──
        if (target.getPersistentData().getBoolean(TAG_CURSED_BY_PRIDE) && target.getPersistentData().hasUUID(TAG_CURSE_OWNER) && player.getUUID().equals(target.getPersistentData().getUUID(TAG_CURSE_OWNER))) {
            removeCurseFromTarget(target);
            // Called again only to prune: the target's flags are gone, so its entry is dropped
            // from the stored list.
            getCleanedActiveRings(player);
            sendTempActionbar(player, Component.literal("§8[Pride]§r Recalled Curse Ring from " + target.getName().getString()));
            player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.9F, 1.2F);
            return;
        }

        // A target with maximum health of 200 or more is boss tier, costing 3 rings and skipping
        // the two-per-type limit. For example, with 8 rings used a boss needs 8+3=11, which is
        // over 10 and refused, while a normal target makes 9 and is accepted.
        boolean isBossTier = target.getMaxHealth() >= 200.0F;
        int requiredRings = isBossTier ? 3 : 1;
        int totalUsed = getTotalUsedRings(activeRings);
        if (totalUsed + requiredRings > 10) {
            sendTempActionbar(player, Component.literal("§8[Pride]§r §cNot enough free Curse Rings! (" + (10 - totalUsed) + "/10 available, need " + requiredRings + ")"));
            return;
        }

        int usedOfSelected = getUsedRingsOfType(activeRings, ringType);
        // The limit of two per ring type applies only to non-boss targets, so boss bindings can
        // push a type's used count above 2.
        if (!isBossTier && usedOfSelected >= 2) {
            sendTempActionbar(player, Component.literal("§8[Pride]§r §cBoth " + getRingName(ringType) + "s are already bound to targets!"));
            return;
        }

        // Mastery is awarded only after every budget check has passed.
        instance.addMasteryPoint(player);

        // These writes overwrite any earlier owner's values, which takes the target out of that
        // owner's list on their next cleaning.
        CompoundTag tData = target.getPersistentData();
        tData.putBoolean(TAG_CURSED_BY_PRIDE, true);
        tData.putUUID(TAG_CURSE_OWNER, player.getUUID());
        tData.putInt(TAG_CURSE_RING_TYPE, ringType);
        tData.putInt(TAG_CURSE_RING_COUNT, requiredRings);

        // Player targets get the curse flags and ring effects but are never given puppet
        // ownership.
        if (!(target instanceof Player)) {
            enslaveTargetAsPuppet(player, target);
        }

        CompoundTag ringEntry = new CompoundTag();
        ringEntry.putUUID("Target", target.getUUID());
        ringEntry.putInt("RingType", ringType);
        ringEntry.putInt("Count", requiredRings);
        activeRings.add(ringEntry);
        // Stores the list that was cleaned earlier with the new entry appended, so the binding
        // persists across saves.
        player.getPersistentData().put(TAG_PRIDE_RINGS_LIST, activeRings);

        ServerLevel serverLevel = player.serverLevel();
        DustParticleOptions dust = new DustParticleOptions(getRingParticleColor(ringType), 1.6F);
        serverLevel.sendParticles(dust, target.getX(), target.getEyeY(), target.getZ(), 25, 0.35D, 0.35D, 0.35D, 0.02D);
        serverLevel.playSound(null, target.blockPosition(), SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.PLAYERS, 1.0F, 1.25F);

        // Clamped at zero for display only; the budget check above already rules out going below
        // zero.
        int remainingTotal = Math.max(0, 10 - (totalUsed + requiredRings));
        String ringDesc = isBossTier ? (requiredRings + " Curse Rings (" + getRingName(ringType) + ")") : getRingName(ringType);
        sendTempActionbar(player, Component.literal("§8[Pride]§r Bound " + target.getName().getString() + " with " + getRingColorCode(ringType) + ringDesc + "§r (" + remainingTotal + "/10 rings left)"));
    }

    /**
     * Makes target follow owner by several means at once. A tamable target is tamed by a player
     * owner. Owner and OwnerUUID keys are written into its persistent data. Any public single-UUID
     * setter named setOwnerUUID or setSummonerUUID is called through reflection.
     */
    public static void enslaveTargetAsPuppet(LivingEntity owner, LivingEntity target) {
        UUID ownerUuid = owner.getUUID();
        // Taming needs a Player owner; sitting is turned off so the tamed animal keeps following.
        if (owner instanceof Player player && target instanceof TamableAnimal tamable) {
            tamable.tame(player);
            tamable.setOrderedToSit(false);
        }

        target.getPersistentData().putUUID("Owner", ownerUuid);
        target.getPersistentData().putUUID("OwnerUUID", ownerUuid);

        // Scans every public method of the runtime class. An exception from any call leaves the
        // loop silently, so later matching setters are not invoked.
        try {
            for (Method m : target.getClass().getMethods()) {
                if ((m.getName().equals("setOwnerUUID") || m.getName().equals("setSummonerUUID")) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == UUID.class) {
                    m.invoke(target, ownerUuid);
                }
            }
        } catch (Exception ignored) {
        }

        // Persistence stops the mob from despawning; its hostility is cleared only when it is
        // currently targeting the owner.
        if (target instanceof Mob mob) {
            mob.setPersistenceRequired();
            if (mob.getTarget() == owner) {
                GluttonySkillHandler.clearMobHostility(mob);
            }
        }

        // Only player owners are recorded with GreedSkillHandler as having this target as a known
        // subordinate.
        if (owner instanceof ServerPlayer ownerPlayer) {
            GreedSkillHandler.recordKnownSubordinate(ownerPlayer, target.getUUID());
        }
    }

    private static void triggerLastResortOrRecallRings(ManasSkillInstance instance, ServerPlayer player) {
        ServerLevel serverLevel = player.serverLevel();
        // Works only on entries that are still valid, so stale entries cannot trigger or block
        // anything.
        ListTag activeRings = getCleanedActiveRings(player);
        if (activeRings.isEmpty()) {
            sendTempActionbar(player, Component.literal("§8[Pride]§r No active Curse Rings."));
            return;
        }

        instance.addMasteryPoint(player);
        long now = serverLevel.getGameTime();
        // 400 ticks is 20 seconds at the normal 20 ticks per second, and it matches the effect
        // durations in applyLastResortBuffs.
        long endTick = now + 400L; // 20 seconds Last-Resort Technique

        int triggeredCount = 0;
        for (int i = 0; i < activeRings.size(); i++) {
            CompoundTag entry = activeRings.getCompound(i);
            // Every entry here has a Target UUID, because getCleanedActiveRings keeps only such
            // entries.
            Entity ent = serverLevel.getEntity(entry.getUUID("Target"));
            if (ent instanceof LivingEntity target && target.isAlive()) {
                CompoundTag tData = target.getPersistentData();
                // Only targets without a running window are triggered, so a second press never
                // extends a window that has already started.
                if (tData.getLong(TAG_CURSE_LAST_RESORT_END) <= 0L) {
                    tData.putLong(TAG_CURSE_LAST_RESORT_END, endTick);
                    applyLastResortBuffs(target);
                    int ringType = tData.getInt(TAG_CURSE_RING_TYPE);
                    DustParticleOptions dust = new DustParticleOptions(getRingParticleColor(ringType), 2.0F);
                    serverLevel.sendParticles(dust, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 35, 0.45D, 0.55D, 0.45D, 0.05D);
                    triggeredCount++;
                }
            }
        }

        // If nothing was newly triggered, because every puppet is already in its window, the press
        // recalls all rings instead. Clearing the flags also erases the end tick, so onEntityTick
        // will no longer kill those targets.
        if (triggeredCount > 0) {
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.8F, 1.5F);
            sendTempActionbar(player, Component.literal("§8[Pride]§r §cLast-Resort Technique Unleashed on " + triggeredCount + " cursed puppet(s)!"));
        } else {
            clearAllActiveRings(player);
            sendTempActionbar(player, Component.literal("§8[Pride]§r All 10 Curse Rings recalled."));
        }
    }

    private static void applyLastResortBuffs(LivingEntity target) {
        AttributeInstance atk = target.getAttribute(Attributes.ATTACK_DAMAGE);
        // ADD_MULTIPLIED_TOTAL with 2.0 multiplies the final attack by 3, and 0.65 makes speed
        // 1.65 times as high. The hasModifier guard avoids adding an id that is already present,
        // and transient modifiers are not saved with the entity.
        if (atk != null && !atk.hasModifier(LAST_RESORT_ATK_ID)) {
            atk.addTransientModifier(new AttributeModifier(LAST_RESORT_ATK_ID, 2.00D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        AttributeInstance spd = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null && !spd.hasModifier(LAST_RESORT_SPD_ID)) {
            spd.addTransientModifier(new AttributeModifier(LAST_RESORT_SPD_ID, 0.65D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // Effects last 400 ticks to match the window; amplifier 3 is Strength IV and amplifier 2
        // is level III for Speed and Haste.
        target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 400, 3, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 2, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 400, 2, false, true, true));
    }

    public static void removeCurseFromTarget(LivingEntity target) {
        // The key removals here are what detach the target from its owner's list, since
        // getCleanedActiveRings keeps only flagged targets.
        CompoundTag tData = target.getPersistentData();
        tData.remove(TAG_CURSED_BY_PRIDE);
        tData.remove(TAG_CURSE_OWNER);
        tData.remove(TAG_CURSE_RING_TYPE);
        tData.remove(TAG_CURSE_RING_COUNT);
        tData.remove(TAG_CURSE_LAST_RESORT_END);

        AttributeInstance atk = target.getAttribute(Attributes.ATTACK_DAMAGE);
        // removeModifier with an absent id is harmless, so this runs whether or not Last-Resort
        // was ever triggered.
        if (atk != null) atk.removeModifier(LAST_RESORT_ATK_ID);
        AttributeInstance spd = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null) spd.removeModifier(LAST_RESORT_SPD_ID);

        // Clears the three effects that the Scarlet ring applies; any such effect present is
        // removed whatever its source.
        target.removeEffect(MobEffects.WITHER);
        target.removeEffect(MobEffects.WEAKNESS);
        target.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
    }

    // ── Judgment of Sins Mechanics ──────────────────────────────────────────
    public static boolean isEntityGuiltySinner(LivingEntity target, LivingEntity typhon) {
        // A null target, or the judge itself, is always innocent.
        if (target == null || target == typhon) return false;

        // 1) Hardcoded Otherworlders type-paths
        ResourceLocation typeKey = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        // Rules run in order and the first match decides. A listed sinner path is guilty outright,
        // and a listed innocent path returns only its marker flags, skipping every later rule.
        if (typeKey != null) {
            String path = typeKey.getPath();
            if (SINNER_OTHERWORLDER_PATHS.contains(path)) {
                return true;
            }
            if (INNOCENT_OTHERWORLDER_PATHS.contains(path)) {
                // Innocent only while no local sin markers are set
                return target.getPersistentData().getBoolean(TAG_SINNER_MARKED) || target.getPersistentData().getBoolean(TAG_HAS_SINNED);
            }
        }

        // 2) Check class simple names
        String className = target.getClass().getSimpleName();
        // Class simple names catch entity classes whose registry path differs from the lists
        // above; two spellings of one name are both accepted.
        if (className.contains("ShogoTaguchi") || className.contains("KyoyaTachinbana") || className.contains("KyoyaTachibana") || className.contains("KiraraMizutani")) {
            return true;
        }

        // 3) Check Tensura Reputation Karma (Dwarf Racial Karma Hook / Negative Karma)
        try {
            // Any exception while reading reputation data is swallowed, so entities without such
            // data fall through to the later rules.
            ITensuraPlayer playerData = TensuraStorages.getPlayerDataFrom(target);
            if (playerData != null) {
                // Check Dwarf-specific karma or any negative reputation (below 0 = evil/wicked)
                double dwarfRep = playerData.getReputation(DWARF_KARMA_ID);
                // The dwarf reputation is checked first, but any negative value in the full map
                // below would also make the target guilty.
                if (dwarfRep < 0.0D) return true;

                // Scan all reputation points: if any group considers them wicked (< 0), they are a sinner
                Map<ResourceLocation, Double> allReps = playerData.getReputations();
                if (allReps != null) {
                    for (Double rep : allReps.values()) {
                        if (rep != null && rep < 0.0D) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Fallback for non-Tensura entities/mods
        }

        // 4) Crime marks
        if (target.getPersistentData().getBoolean(TAG_SINNER_MARKED) || target.getPersistentData().getBoolean(TAG_HAS_SINNED)) {
            // Either flag counts: one from an earlier guilty judgment, one from attacking
            // anything.
            return true;
        }

        // 5) Hostile dispositions (Hostile mobs, aggressive creatures, boss types)
        if (target instanceof Monster || target instanceof Enemy) {
            // Every Monster is also an Enemy in the platform's class hierarchy, so the second test
            // covers the first.
            return true;
        }
        // These flags are set outside this class; any one of them marks the entity as guilty.
        if (target.getPersistentData().getBoolean("rezero_white_whale") || target.getPersistentData().getBoolean("rezero_great_rabbit") || target.getPersistentData().getBoolean("rezero_black_serpent")) {
            return true;
        }

        // Mobs aggressive towards the typhon or others
        if (target instanceof Mob mob) {
            // A mob with any current target or with the aggressive flag set counts as guilty, even
            // when its target is not the judge.
            if (mob.getTarget() != null || mob.isAggressive()) {
                return true;
            }
        }

        // 6) If the target is a player, scan their player kill and mob kill records
        if (target instanceof ServerPlayer sp) {
            // Statistics are read from the server's copy; a single mob kill is enough. For
            // example, mobKills 1 with playerKills 0 is guilty.
            try {
                int mobKills = sp.getStats().getValue(Stats.CUSTOM.get(Stats.MOB_KILLS));
                int playerKills = sp.getStats().getValue(Stats.CUSTOM.get(Stats.PLAYER_KILLS));
                if (mobKills > 0 || playerKills > 0) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        // An entity that matches no rule is innocent.
        return false;
    }

    private static void activateGuiltPerception(ManasSkillInstance instance, ServerPlayer player) {
        // A looked-at target inside 24 blocks is judged alone; the area scan below runs only when
        // none is found.
        LivingEntity looked = GluttonySkillHandler.raytraceLivingTarget(player, 24.0D);
        if (looked != null) {
            instance.addMasteryPoint(player);
            boolean guilty = isEntityGuiltySinner(looked, player);
            if (guilty) {
                looked.getPersistentData().putBoolean(TAG_SINNER_MARKED, true);
                // GLOWING for 200 ticks, which is 10 seconds, with its particles hidden and its
                // icon shown.
                looked.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false, true));
                sendTempActionbar(player, Component.literal("§c[Witch of Pride] Target is Sinner"));
            } else {
                sendTempActionbar(player, Component.literal("§c[Witch of Pride] Target is Innocent"));
            }
            // A lower pitch signals a sinner, a higher pitch an innocent.
            player.level().playSound(null, looked.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, guilty ? 0.65F : 1.35F);
            return;
        }

        // Area range 20 blocks
        ServerLevel serverLevel = player.serverLevel();
        // The area is a box reaching 20 blocks beyond the player's box on each axis, so the
        // corners reach farther than 20 blocks. Subordinates of the player are excluded before
        // judging.
        List<LivingEntity> nearby = serverLevel.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(20.0D), e -> e != player && e.isAlive() && !GreedSkillHandler.isSubordinateOf(e, player));

        int sinners = 0;
        for (LivingEntity target : nearby) {
            if (isEntityGuiltySinner(target, player)) {
                target.getPersistentData().putBoolean(TAG_SINNER_MARKED, true);
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false, true));
                sinners++;
            }
        }
        // Mastery is given for the area scan even when no sinner is found.
        instance.addMasteryPoint(player);
        sendTempActionbar(player, Component.literal("§c[Witch of Pride] Guilt Perception: " + sinners + " Sinner(s) detected nearby"));
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.9F);
    }

    private static void activateBodyShattering(ManasSkillInstance instance, ServerPlayer player) {
        ServerLevel serverLevel = player.serverLevel();
        LivingEntity looked = GluttonySkillHandler.raytraceLivingTarget(player, 24.0D);

        List<LivingEntity> candidates = new ArrayList<>();
        // The looked-at target is used alone unless shift is held; shift always selects the area
        // mode.
        if (looked != null && !player.isShiftKeyDown()) {
            candidates.add(looked);
        } else {
            // Shift held or no looked target: everyone around (range: 20 blocks, in front by dot > 0.25 or within 6 blocks)
            Vec3 look = player.getLookAngle();
            List<LivingEntity> inArea = serverLevel.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(20.0D), candidate -> candidate != player && candidate.isAlive() && !GreedSkillHandler.isSubordinateOf(candidate, player));
            for (LivingEntity e : inArea) {
                Vec3 dir = e.position().subtract(player.position()).normalize();
                // A dot product above 0.25 is about 75.5 degrees either side of the look
                // direction, and 36 is 6 squared. An entity at exactly the player's position
                // normalizes to a zero vector with a dot of 0, but still passes through the
                // distance test.
                if (look.dot(dir) > 0.25D || player.distanceToSqr(e) <= 36.0D) { // Either in cone or close
                    candidates.add(e);
                }
            }
        }

        if (candidates.isEmpty()) {
            sendTempActionbar(player, Component.literal("§c[Witch of Pride] No targets in range for Judgment."));
            return;
        }

        // Mastery is awarded once per use, not once per target.
        instance.addMasteryPoint(player);
        int shatteredCount = 0;
        int innocentCount = 0;
        // Each candidate is judged again here, so a target marked earlier by Guilt Perception is
        // guilty by its marker flag.
        for (LivingEntity target : candidates) {
            if (isEntityGuiltySinner(target, player)) {
                shatterSinnerBody(serverLevel, player, target);
                shatteredCount++;
            } else {
                // Judgments affecting only sinners; innocents unaffected.
                serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, target.getX(), target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 8, 0.3D, 0.3D, 0.3D, 0.02D);
                innocentCount++;
            }
        }

        // A shatter message takes precedence; the innocent message appears only when nobody was
        // shattered.
        if (shatteredCount > 0) {
            sendTempActionbar(player, Component.literal("§c[Witch of Pride] Shattered " + shatteredCount + " Sinner(s)!"));
        } else if (innocentCount > 0) {
            sendTempActionbar(player, Component.literal("§c[Witch of Pride] Target is Innocent"));
        }
    }

    public static void shatterSinnerBody(ServerLevel serverLevel, LivingEntity typhon, LivingEntity sinner) {
        // The thread-local flag blocks re-entry while a shatter is running, and a dead target is
        // skipped.
        if (IS_CRUSHING_SINNER.get() || !sinner.isAlive()) return;

        // The flag stays set through the hurt call below, so onLivingDamagePost ignores that
        // damage: the judge is not marked as a sinner, and no cross-shatter chain starts from it.
        IS_CRUSHING_SINNER.set(true);
        try {
            BlockParticleOption glassShards = new BlockParticleOption(
                    ParticleTypes.BLOCK,
                    Blocks.TINTED_GLASS.defaultBlockState()
            );
            BlockParticleOption amethystShards = new BlockParticleOption(
                    ParticleTypes.BLOCK,
                    Blocks.AMETHYST_CLUSTER.defaultBlockState()
            );
            BlockParticleOption boneShards = new BlockParticleOption(
                    ParticleTypes.BLOCK,
                    Blocks.BONE_BLOCK.defaultBlockState()
            );

            double cx = sinner.getX();
            double cy = sinner.getY() + sinner.getBbHeight() * 0.5D;
            double cz = sinner.getZ();

            // Spawn structural shards explosion
            serverLevel.sendParticles(glassShards, cx, cy, cz, 45, 0.4D, 0.55D, 0.4D, 0.18D);
            serverLevel.sendParticles(amethystShards, cx, cy, cz, 35, 0.4D, 0.55D, 0.4D, 0.15D);
            serverLevel.sendParticles(boneShards, cx, cy, cz, 25, 0.35D, 0.5D, 0.35D, 0.12D);

            serverLevel.playSound(null, sinner.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.3F, 0.75F);
            serverLevel.playSound(null, sinner.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.3F, 0.65F);

            sinner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 6, false, true, true));
            sinner.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 4, false, true, true));

            // Damage is the larger of 150 and 85 percent of maximum health. For example, maximum
            // health 20 gives 150, and 400 gives 340.
            float shatterDamage = Math.max(150.0F, sinner.getMaxHealth() * 0.85F);

            // Bypass invulnerability frames and apply instant body shatter magic damage
            sinner.invulnerableTime = 0;
            // invulnerableTime is cleared just before this, so recent hits do not absorb the
            // damage.
            sinner.hurt(typhon.damageSources().magic(), shatterDamage);

        } finally {
            // The finally block clears the flag even if hurt throws, or every later shatter and
            // damage event on this thread would be ignored.
            IS_CRUSHING_SINNER.set(false);
        }
    }

    // ── Tick Scanner & Active Minion Domination Tick ────────────────────────
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs only on the server and only for players who hold a Pride skill.
        if (event.getEntity().level().isClientSide() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (!hasAnyPrideSkill(player)) return;
        // Everything below runs once every 20 ticks, that is once per second.
        if (player.tickCount % 20 != 0) return;

        CompoundTag data = player.getPersistentData();

        // 1) Update raid counter reactively
        boolean hasHero = player.hasEffect(MobEffects.HERO_OF_THE_VILLAGE);
        // Hero of the Village is detected by edge: the counter rises only on the first check where
        // the effect is present after a check where it was absent.
        boolean hadHero = data.getBoolean("rezero_pride_had_hero_effect");
        if (hasHero && !hadHero) {
            data.putInt(TAG_PRIDE_RAID_WINS, data.getInt(TAG_PRIDE_RAID_WINS) + 1);
        }
        data.putBoolean("rezero_pride_had_hero_effect", hasHero);

        // Active detection of raid completions in vicinity
        Raid raid = player.serverLevel().getRaidAt(player.blockPosition());
        if (raid != null && raid.isVictory()) {
            int raidId = raid.getId();
            // The last won raid id is stored, so the same victory at this position is counted only
            // once, and not again when its Hero of the Village was counted above in this check.
            if (data.getInt("rezero_pride_last_won_raid_id") != raidId) {
                data.putInt("rezero_pride_last_won_raid_id", raidId);
                // For example, if the effect has just appeared (hasHero true, hadHero false), the
                // win was already counted above, so only the raid id is stored here.
                if (!hasHero || hadHero) data.putInt(TAG_PRIDE_RAID_WINS, data.getInt(TAG_PRIDE_RAID_WINS) + 1);
            }
        }

        // 2) Passive mastery accrual
        ListTag activeRings = getCleanedActiveRings(player);
        // The cleaning call before this also prunes the owner's ring list once per second, whether
        // or not mastery is given.
        long now = player.level().getGameTime();
        // Passive mastery is one point per second while any ring is bound or the evolved skill is
        // toggled, and it is withheld when an action bar message went out within the last 45
        // ticks.
        if ((!activeRings.isEmpty() || SkillUtils.isSkillToggled(player, ModSkills.WITCH_OF_PRIDE.get())) && now - player.getPersistentData().getLong(TAG_PRIDE_LAST_MSG_TICK) > 45L) {
            ManasSkillInstance inst = getAnyPrideInstance(player);
            if (inst != null) {
                inst.addMasteryPoint(player);
            }
        }

        // 3) Attempt base Pride to Witch of Pride Evolution
        if (SkillUtils.hasSkill(player, ModSkills.PRIDE.get())) {
            // Evolution is attempted every second while the base skill is held.
            SkillEvolution.tryEvolve(player, ModSkills.PRIDE.get(), ModSkills.WITCH_OF_PRIDE.get(), "Pride", "Witch of Pride");
        }
    }

    // ── Curse Ring Progressive Effect Handler ────────────────────────────────
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Runs for every living entity each tick on the server, but returns at once unless the
        // entity is cursed.
        if (event.getEntity().level().isClientSide() || !(event.getEntity() instanceof LivingEntity entity)) return;
        if (!entity.isAlive() || !(entity.level() instanceof ServerLevel serverLevel)) return;

        CompoundTag data = entity.getPersistentData();
        if (!data.getBoolean(TAG_CURSED_BY_PRIDE)) return;

        int ringType = data.getInt(TAG_CURSE_RING_TYPE);
        UUID ownerId = data.hasUUID(TAG_CURSE_OWNER) ? data.getUUID(TAG_CURSE_OWNER) : null;
        // Looks for the owner first in the target's own level, then among players anywhere on the
        // server, so a player owner in another dimension still counts as present.
        Entity resolvedOwner = ownerId != null ? serverLevel.getEntity(ownerId) : null;
        if (resolvedOwner == null && ownerId != null && serverLevel.getServer() != null) {
            resolvedOwner = serverLevel.getServer().getPlayerList().getPlayer(ownerId);
        }
        Entity ownerEntity = resolvedOwner;

        // The curse is released when the owner cannot be resolved, is not living, or is dead.
        if (ownerId == null || !(ownerEntity instanceof LivingEntity livingOwner) || !livingOwner.isAlive()) {
            removeCurseFromTarget(entity);
            return;
        }

        // Subordinate enslaved AI / glowing ring visual
        if (entity.tickCount % 8 == 0) {
            // Ring-coloured particles every 8 ticks mark the puppet's eyes.
            DustParticleOptions eyeDust = new DustParticleOptions(getRingParticleColor(ringType), 1.15F);
            serverLevel.sendParticles(eyeDust, entity.getX(), entity.getEyeY(), entity.getZ(), 3, 0.18D, 0.12D, 0.18D, 0.01D);
        }

        // Runs every tick, so a puppet that picks its owner as a target has that hostility cleared
        // right away.
        if (ownerEntity instanceof LivingEntity master && entity instanceof Mob mob && mob.getTarget() == master) {
            GluttonySkillHandler.clearMobHostility(mob);
        }

        // Type-specific Details & Drawbacks
        if (ringType == RING_SCARLET_PINKY) {
            // Drawback: wither, weakness and slowness, and targets lose magicules and aura
            if (entity.tickCount % 20 == 0) {
                // The Scarlet drawbacks hit only player targets, or any target whose owner is a
                // SinArchbishopBossEntity. They repeat every 20 ticks with 50-tick durations, so
                // they never lapse.
                if (entity instanceof Player || ownerEntity instanceof SinArchbishopBossEntity) {
                    entity.addEffect(new MobEffectInstance(MobEffects.WITHER, 50, 1, false, true, true));
                    entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 50, 1, false, true, true));
                    entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 1, false, true, true));

                    try {
                        IExistence ex = TensuraStorages.getExistenceFrom(entity);
                        // Drains the larger of 50 and 15 percent, with a floor of zero. For
                        // example, 1000 becomes 850, 200 becomes 150 and 30 becomes 0. Errors from
                        // entities without this storage are ignored.
                        ex.setMagicule(Math.max(0.0D, ex.getMagicule() - Math.max(50.0D, ex.getMagicule() * 0.15D)));
                        ex.setAura(Math.max(0.0D, ex.getAura() - Math.max(50.0D, ex.getAura() * 0.15D)));
                        ex.markDirty();
                    } catch (Exception ignored) {}
                }
            }
        } else if (ringType == RING_AMETHYST_THUMB) {
            // Drawback: damages nearby allies and itself (6 drowning damage every 15 ticks)
            if (entity.tickCount % 15 == 0) {
                // Allies are entities within 3 blocks, other than the puppet and its owner, that
                // share its entity type, or other players when the puppet is a player.
                List<LivingEntity> nearbyAllies = serverLevel.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(3.0D), other -> other != entity && other.isAlive() && other != ownerEntity && (other.getType() == entity.getType() || (other instanceof Player && entity instanceof Player)));
                if (!nearbyAllies.isEmpty()) {
                    DustParticleOptions darkRedBruise = new DustParticleOptions(new Vector3f(0.55F, 0.02F, 0.08F), 1.5F);
                    for (LivingEntity victim : nearbyAllies) {
                        victim.hurt(serverLevel.damageSources().drown(), 6.0F);
                        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3, false, true, true));
                        victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 2, false, true, true));
                        serverLevel.sendParticles(darkRedBruise, victim.getX(), victim.getEyeY() - 0.15D, victim.getZ(), 10, 0.2D, 0.15D, 0.2D, 0.01D);
                    }
                    // The puppet hurts itself only when at least one ally was hit, with 6 drowning
                    // damage every 15 ticks.
                    entity.hurt(serverLevel.damageSources().drown(), 6.0F);
                    serverLevel.sendParticles(darkRedBruise, entity.getX(), entity.getEyeY() - 0.15D, entity.getZ(), 10, 0.2D, 0.15D, 0.2D, 0.01D);
                }
            }
        }

        // Last-Resort Technique expiry / Destruction
        long lastResortEnd = data.getLong(TAG_CURSE_LAST_RESORT_END);
        // When the window expires, the curse is removed first, so onLivingDeath finds no flag. The
        // target is then killed with 99999 damage from a genericKill source after its
        // invulnerableTime is cleared.
        if (lastResortEnd > 0L && serverLevel.getGameTime() >= lastResortEnd) {
            removeCurseFromTarget(entity);
            serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, entity.getX(), entity.getY() + 0.5D, entity.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
            serverLevel.playSound(null, entity.blockPosition(), SoundEvents.WITHER_BREAK_BLOCK, SoundSource.PLAYERS, 1.0F, 0.8F);

            entity.invulnerableTime = 0;
            entity.hurt(serverLevel.damageSources().genericKill(), 99999.0F);
        }
    }

    // ── Crime Detector & Cross-Shatter ──────────────────────────────────────
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        // LOW priority lets handlers at normal priority react to the damage first.
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || !(victim.level() instanceof ServerLevel serverLevel)) return;

        // Damage dealt inside shatterSinnerBody is ignored, which stops the judge from being
        // marked and stops cross-shatter from recursing.
        if (IS_CRUSHING_SINNER.get()) return;

        Entity sourceEntity = event.getSource().getEntity();
        // Only damage with a living source entity counts, and hurting oneself is ignored.
        if (!(sourceEntity instanceof LivingEntity attacker) || attacker == victim) return;

        // 1) Mark the attacker as having committed a crime!
        attacker.getPersistentData().putBoolean(TAG_HAS_SINNED, true);

        // 2) Cross-Shatter Mechanic (witness and retaliate)
        if (victim instanceof ServerPlayer victimPlayer && SkillUtils.hasSkill(victimPlayer, ModSkills.WITCH_OF_PRIDE.get()) && SkillUtils.isSkillToggled(victimPlayer, ModSkills.WITCH_OF_PRIDE.get())) {
            // A Witch of Pride holder with the skill toggled shatters any attacker without judging
            // it, under the attacker's own damage source context.
            shatterSinnerBody(serverLevel, victimPlayer, attacker);
        }

        // 3) Indicator guilt polling mode feedback
        if (attacker instanceof ServerPlayer typhonPlayer && SkillUtils.hasSkill(typhonPlayer, ModSkills.WITCH_OF_PRIDE.get())) {
            // A stored mode of 0 means Guilt Perception is selected, so each hit the holder lands
            // also judges the victim.
            ManasSkillInstance inst = SkillUtils.getSkillOrNull(typhonPlayer, ModSkills.WITCH_OF_PRIDE.get());
            if (inst != null && inst.getOrCreateTag().getInt("mode") == 0) {
                // The holder has just been marked as a sinner by this same hit, but that affects
                // only judgments of the holder, not of the victim.
                boolean guilty = isEntityGuiltySinner(victim, typhonPlayer);
                if (guilty) {
                    victim.getPersistentData().putBoolean(TAG_SINNER_MARKED, true);
                    sendTempActionbar(typhonPlayer, Component.literal("§c[Witch of Pride] Target is Sinner"));
                } else {
                    sendTempActionbar(typhonPlayer, Component.literal("§c[Witch of Pride] Target is Innocent"));
                }
            }
        }
    }

    /**
     * Clearing the flags on death drops the entry from the owner's list at their next cleaning,
     * freeing the ring.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide()) return;

        if (dead.getPersistentData().getBoolean(TAG_CURSED_BY_PRIDE)) {
            removeCurseFromTarget(dead);
        }
    }
}
