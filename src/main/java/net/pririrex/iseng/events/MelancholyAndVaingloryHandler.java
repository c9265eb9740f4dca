/*
 * Tracks unlock progress for the Envy, Melancholy and Vainglory skills in entity persistent data,
 * grants those skills, and runs the Melancholy force field and the Vainglory powers on the server.
 * The event hooks (totem use, incoming damage, post-damage, death, clone, target change and ticks)
 * update counters and flags and then call the tryCheck methods, and the player tick re-runs those
 * checks once every 20 ticks. The public use methods write owner UUIDs and expiry ticks into mob
 * persistent data. The targeting, entity-tick and damage hooks read those tags back to suppress
 * hostility toward the owner. Two ThreadLocal flags stop damage this class deals itself from being
 * caught again by its own damage hook.
 */
package net.pririrex.iseng.events;

import com.pelromex.rezerotensura.entity.SinArchbishopBossEntity;
import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.skills.SkillEvolution;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.pririrex.iseng.init.ModEntities;
import net.pririrex.iseng.network.GluttonyEclipseSyncPacket;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Holds only static members and keeps no instance state. Lasting state lives in player or mob
 * persistent data under the tag keys below, and the two ThreadLocal flags hold per-thread state
 * only while a damage call is running.
 */
public class MelancholyAndVaingloryHandler {
    // --- Unlock Criteria Tag Strings (ENVY) ---
    public static final String TAG_ENVY_SURVIVED_ONE_HEART = "rezero_envy_survived_one_heart";
    /**
     * Counter that onUseTotem raises by one per totem. Readers take the larger of this value and
     * the vanilla totem-used statistic, and at least 5 is one half of the Return by Death
     * readiness test.
     */
    public static final String TAG_ENVY_TOTEMS_USED = "rezero_envy_totems_used";
    /**
     * Set when the player kills a White Whale, Great Rabbit or Black Serpent, either from
     * onLivingDeath or from the kill statistics. It is the other half of the readiness test.
     */
    public static final String TAG_ENVY_KILLED_GREAT_BEAST = "rezero_envy_killed_great_beast";
    /**
     * Cached readiness flag. Once it is true, isReadyForFirstReturnByDeath returns true at once
     * without checking totems or kills again.
     */
    public static final String TAG_ENVY_READY_FOR_RBD = "rezero_envy_ready_for_rbd";
    /**
     * Raised by one on every player death in onLivingDeath. A value of 1000 or more grants Envy;
     * tryCheckEnvyUnlock and onPlayerClone read the same key through its string literal.
     */
    public static final String TAG_ENVY_DEATH_COUNT = "rezero_envy_death_count";

    // --- Unlock Criteria Tag Strings (MELANCHOLY) ---
    public static final String TAG_MELANCHOLY_TAMED_KILLS = "rezero_melancholy_tamed_kills";

    // --- Hector / Witch Force Field ---
    public static final String TAG_HECTOR_FIELD_ACTIVE = "rezero_hector_field_active";
    /**
     * Float radius in blocks chosen by scrolling. Reads clamp it to 3 to 40, and when it is absent
     * the default is 16 for the Witch skill and 12 otherwise.
     */
    public static final String TAG_HECTOR_FIELD_RADIUS = "rezero_hector_field_radius";

    // --- Vainglory Data Tags ---
    public static final String TAG_VAINGLORY_RESURRECTION = "rezero_vainglory_resurrection";
    /**
     * Game-time tick up to which the entity ignores the player stored under
     * TAG_VAINGLORY_FORGOT_OWNER. It is written as the current time plus 6000 ticks, and every
     * reader compares it with the current game time.
     */
    public static final String TAG_VAINGLORY_FORGOT_PANDORA_UNTIL = "rezero_vainglory_forgot_until";
    /**
     * UUID of the player to be forgotten. It only has an effect together with an unexpired
     * TAG_VAINGLORY_FORGOT_PANDORA_UNTIL.
     */
    public static final String TAG_VAINGLORY_FORGOT_OWNER = "rezero_vainglory_forgot_owner";
    /**
     * UUID of the player the entity serves. There is no expiry tick, and nothing in this class
     * removes the tag, so the entity never targets that player and counts as that player's ally in
     * isAllied.
     */
    public static final String TAG_VAINGLORY_DEVOTED_OWNER = "rezero_vainglory_devoted_owner";
    /**
     * Expiry tick for sense manipulation, written as the current time plus 700 ticks. Until it
     * passes, attacks and targeting aimed at the stored owner are turned toward other entities.
     */
    public static final String TAG_VAINGLORY_SENSE_SWAPPED_UNTIL = "rezero_vainglory_sense_swapped_until";
    public static final String TAG_VAINGLORY_SENSE_OWNER = "rezero_vainglory_sense_owner";
    /**
     * UUID of the player who controls this beast. Like devotion it has no expiry, and isAllied
     * treats the tagged mob as an ally of that player.
     */
    public static final String TAG_VAINGLORY_CONTROLLED_BEAST_OWNER = "rezero_vainglory_beast_owner";
    public static final String TAG_DISSIPATION_ERASE = "rezero_dissipation_erase";

    // --- ThreadLocals to prevent recursion in damage hooks ---
    private static final ThreadLocal<Boolean> IS_REDIRECTING_VAINGLORY = ThreadLocal.withInitial(() -> false);
    /**
     * True while the force-field methods are dealing crush damage. The Melancholy amplification
     * branch checks it so the field's own hits do not get the flat bonus, slowness and mastery
     * point on top.
     */
    private static final ThreadLocal<Boolean> IS_DEALING_CRUSH_DAMAGE = ThreadLocal.withInitial(() -> false);

    // ==========================================
    // --- SECTION 1: CORE UNLOCK LOGIC ---
    // ==========================================

    public static boolean hasEnvyOrWitch(ServerPlayer player) {
        // Serves as the "Envy already unlocked" gate. Holding either the base skill or its Witch
        // form counts, with or without mastery.
        return SkillUtils.hasSkill(player, ModSkills.ENVY.get())
                || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_ENVY.get());
    }

    public static boolean hasAnyMelancholyOrWitch(LivingEntity entity) {
        // True if the entity holds any one of the three Melancholy variants or the Witch of
        // Melancholy. It gates the unlock check and the force field.
        return SkillUtils.hasSkill(entity, ModSkills.MELANCHOLY_HECTOR.get())
                || SkillUtils.hasSkill(entity, ModSkills.MELANCHOLY_CLIND.get())
                || SkillUtils.hasSkill(entity, ModSkills.MELANCHOLY_PETRA.get())
                || SkillUtils.hasSkill(entity, ModSkills.WITCH_OF_MELANCHOLY.get());
    }

    public static ManasSkillInstance getAnyMelancholyInstance(LivingEntity entity) {
        // Looks up the skills in a fixed priority order: Witch, then Hector, Clind and Petra.
        // Callers that award mastery therefore credit the Witch skill first when an entity holds
        // more than one. It returns null when none is held.
        ManasSkillInstance witch = SkillUtils.getSkillOrNull(entity, ModSkills.WITCH_OF_MELANCHOLY.get());
        if (witch != null) return witch;
        ManasSkillInstance hector = SkillUtils.getSkillOrNull(entity, ModSkills.MELANCHOLY_HECTOR.get());
        if (hector != null) return hector;
        ManasSkillInstance clind = SkillUtils.getSkillOrNull(entity, ModSkills.MELANCHOLY_CLIND.get());
        if (clind != null) return clind;
        return SkillUtils.getSkillOrNull(entity, ModSkills.MELANCHOLY_PETRA.get());
    }

    public static boolean isSkillMastered(LivingEntity entity, ManasSkill skill) {
        // Not holding the skill counts as not mastered. Otherwise either the instance's own
        // isMastered verdict or mastery at or above the skill's maximum counts.
        ManasSkillInstance inst = SkillUtils.getSkillOrNull(entity, skill);
        return inst != null && (inst.isMastered(entity) || inst.getMastery() >= inst.getSkill().getMaxMastery());
    }

    /**
     * Scans the learned skills linearly and matches them by registry id path. A null namespace
     * matches any namespace. Any exception from the skill API gives false instead of being passed
     * on.
     */
    public static boolean hasMasteredSkillByPath(LivingEntity entity, String namespace, String path) {
        try {
            Iterator iterator = SkillAPI.getSkillsFrom(entity).getLearnedSkills().iterator();
            ManasSkillInstance inst;
            ResourceLocation id;
            // The do-while keeps going past skills whose id is null, whose path or namespace
            // differs, or that are not mastered. It returns true at the first match that passes,
            // so with namespace "tensura" and path "envy" only a mastered tensura:envy qualifies.
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
                inst = (ManasSkillInstance) iterator.next();
                id = inst.getSkillId();
            } while (id == null || !path.equals(id.getPath())
                    || namespace != null && !namespace.equals(id.getNamespace())
                    || !(inst.getMastery() >= inst.getSkill().getMaxMastery()) && !inst.isMastered(entity));

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasMasteredRangedBarrier(LivingEntity entity) {
        // The first test passes when ranged_barrier, multilayer_barrier or barrier from any
        // namespace is mastered. Only if none of the three passes does the looser scan in the
        // else-less branch below run.
        if (!hasMasteredSkillByPath(entity, null, "ranged_barrier")
                && !hasMasteredSkillByPath(entity, null, "multilayer_barrier")
                && !hasMasteredSkillByPath(entity, null, "barrier")) {
            try {
                Iterator iterator = SkillAPI.getSkillsFrom(entity).getLearnedSkills().iterator();

                while (iterator.hasNext()) {
                    ManasSkillInstance inst = (ManasSkillInstance) iterator.next();
                    ResourceLocation id = inst.getSkillId();
                    if (id != null) {
                        String path = id.getPath();
                        // In this fallback scan, holding multilayer_barrier or defensive_barrier
                        // is enough even without mastery.
                        if ("multilayer_barrier".equals(path) || "defensive_barrier".equals(path)) {
                            return true;
                        }

                        // Any path that merely contains "ranged_barrier" also qualifies here, but
                        // only once it is mastered, so a mastered skill with a path like
                        // "greater_ranged_barrier" would pass.
                        if (path.contains("ranged_barrier")
                                && (inst.isMastered(entity) || inst.getMastery() >= inst.getSkill().getMaxMastery())) {
                            return true;
                        }
                    }
                }

                return false;
            } catch (Exception e) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Counts sin groups from 0 to 7, each group at most once. A group counts when its base skill
     * is mastered or its Witch form is held at all, and Greed also accepts the Lion Heart and Cor
     * Leonis forms. Melancholy is not among the groups.
     */
    public static int countMasteredReZeroSins(ServerPlayer player) {
        int count = 0;
        if (isSkillMastered(player, ModSkills.ENVY.get()) || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_ENVY.get()))
            count++;
        if (isSkillMastered(player, ModSkills.SLOTH.get()) || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_SLOTH.get()))
            count++;
        if (isSkillMastered(player, ModSkills.GREED.get())
                || isSkillMastered(player, ModSkills.GREED_LION_HEART.get())
                || isSkillMastered(player, ModSkills.GREED_COR_LEONIS.get())
                || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_GREED.get()))
            count++;
        if (isSkillMastered(player, ModSkills.GLUTTONY.get())
                || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_GLUTTONY.get()))
            count++;
        if (isSkillMastered(player, ModSkills.LUST.get()) || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_LUST.get()))
            count++;
        if (isSkillMastered(player, ModSkills.WRATH.get()) || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_WRATH.get()))
            count++;
        if (isSkillMastered(player, ModSkills.PRIDE.get()) || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_PRIDE.get()))
            count++;
        return count;
    }

    public static boolean hasMasteredAllEightWitchSkills(ServerPlayer player) {
        // Unlike the sin count, this needs every one of the eight Witch skills, Melancholy
        // included, to be mastered and not merely held.
        return isSkillMastered(player, ModSkills.WITCH_OF_ENVY.get())
                && isSkillMastered(player, ModSkills.WITCH_OF_SLOTH.get())
                && isSkillMastered(player, ModSkills.WITCH_OF_GREED.get())
                && isSkillMastered(player, ModSkills.WITCH_OF_GLUTTONY.get())
                && isSkillMastered(player, ModSkills.WITCH_OF_LUST.get())
                && isSkillMastered(player, ModSkills.WITCH_OF_WRATH.get())
                && isSkillMastered(player, ModSkills.WITCH_OF_PRIDE.get())
                && isSkillMastered(player, ModSkills.WITCH_OF_MELANCHOLY.get());
    }

    public static void grantSkillToPlayer(ServerPlayer player, ManasSkill skill) {
        // Returns early when the skill is already held, so calling this again does nothing.
        // Otherwise the skill is learned and the storage is marked dirty so the change is
        // recorded.
        if (SkillUtils.hasSkill(player, skill)) return;
        SkillAPI.getSkillsFrom(player).learnSkill(skill);
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    public static boolean isReadyForFirstReturnByDeath(ServerPlayer player) {
        // Players who already have Envy are never ready, so the first Return by Death path only
        // runs for those without it.
        if (hasEnvyOrWitch(player)) {
            return false;
        }
        CompoundTag data = player.getPersistentData();
        if (data.getBoolean(TAG_ENVY_READY_FOR_RBD)) {
            return true;
        }

        // Takes the larger of the NBT counter and the vanilla totem-used statistic. For example,
        // NBT 3 and statistic 6 give 6, which meets the threshold of 5.
        int totemsUsed = data.getInt(TAG_ENVY_TOTEMS_USED);
        try {
            int statTotems = player.getStats().getValue(Stats.ITEM_USED.get(Items.TOTEM_OF_UNDYING));
            // If the statistics lookup throws, the exception is ignored and the NBT count stands
            // alone.
            totemsUsed = Math.max(totemsUsed, statTotems);
        } catch (Exception ignored) {
        }

        boolean killedGreatBeast = data.getBoolean(TAG_ENVY_KILLED_GREAT_BEAST);
        if (!killedGreatBeast) {
            try {
                // Any kill of the three great beast types recorded in the statistics counts. The
                // flag is then cached so later calls skip these lookups.
                int whaleKills = player.getStats().getValue(Stats.ENTITY_KILLED.get(ModEntities.WHITE_WHALE.get()));
                int rabbitKills = player.getStats().getValue(Stats.ENTITY_KILLED.get(ModEntities.GREAT_RABBIT.get()));
                int serpentKills = player.getStats().getValue(Stats.ENTITY_KILLED.get(ModEntities.BLACK_SERPENT.get()));
                if (whaleKills > 0 || rabbitKills > 0 || serpentKills > 0) {
                    killedGreatBeast = true;
                    data.putBoolean(TAG_ENVY_KILLED_GREAT_BEAST, true);
                }
            } catch (Exception ignored) {
            }
        }

        // The readiness flag itself is not written here; tryCheckEnvyUnlock stores it when this
        // returns true.
        return totemsUsed >= 5 && killedGreatBeast;
    }

    /**
     * Offers two routes to Envy. Readiness prepares Return by Death without granting the skill,
     * while 1000 or more deaths grants it directly. The readiness branch returns early, so a ready
     * player is never granted Envy through the death route in this method.
     */
    public static void tryCheckEnvyUnlock(ServerPlayer player) {
        if (hasEnvyOrWitch(player)) return;
        CompoundTag data = player.getPersistentData();
        if (isReadyForFirstReturnByDeath(player)) {
            if (!data.getBoolean(TAG_ENVY_READY_FOR_RBD)) {
                data.putBoolean(TAG_ENVY_READY_FOR_RBD, true);
            }

            // The per-player file lives at rbd_data/<uuid>.dat under the world root. When it is
            // absent, ReturnByDeathHandler.saveSnapshot and scheduleNextCheckpoint are called;
            // because this method runs every 20 ticks, the existence check keeps those calls from
            // repeating once the file is present.
            File file = new File(player.server.getWorldPath(LevelResource.ROOT).toFile(),
                    "rbd_data/" + player.getUUID().toString() + ".dat");
            if (!file.exists()) {
                ReturnByDeathHandler.saveSnapshot(player);
                ReturnByDeathHandler.scheduleNextCheckpoint(player);
            }

            return;
        }

        // Uses the larger of the NBT death counter and the vanilla death statistic. A player with
        // 40 recorded here but 1000 in the statistic is still granted Envy.
        int deaths = data.getInt("rezero_envy_death_count");

        try {
            int statDeaths = player.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS));
            deaths = Math.max(deaths, statDeaths);
        } catch (Exception ignored) {
        }

        if (deaths >= 1000) {
            grantSkillToPlayer(player, ModSkills.ENVY.get());
        }
    }

    public static void tryCheckMelancholyUnlock(ServerPlayer player) {
        // Three conditions must hold: no Melancholy form is held yet, at least three sin groups
        // are counted, and a qualifying barrier skill is known.
        if (hasAnyMelancholyOrWitch(player)) return;
        if (countMasteredReZeroSins(player) < 3) return;
        if (!hasMasteredRangedBarrier(player)) return;
        ManasSkill[] variants = {ModSkills.MELANCHOLY_HECTOR.get(), ModSkills.MELANCHOLY_CLIND.get(), ModSkills.MELANCHOLY_PETRA.get()};
        // nextInt(3) returns 0, 1 or 2 with equal chance, so each Melancholy variant is granted
        // one time in three.
        ManasSkill chosen = variants[player.getRandom().nextInt(variants.length)];
        grantSkillToPlayer(player, chosen);
    }

    public static void tryCheckVaingloryUnlock(ServerPlayer player) {
        // Returns early once Vainglory is held, which matters because the player tick calls this
        // every second.
        if (SkillUtils.hasSkill(player, ModSkills.VAINGLORY.get())) return;

        if (hasMasteredAllEightWitchSkills(player)) {
            grantSkillToPlayer(player, ModSkills.VAINGLORY.get());
        }
    }

    // ==========================================
    // --- SECTION 2: TRIGGERS & HELPERS ---
    // ==========================================

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Runs when the player entity is replaced, for example on respawn. Only ServerPlayer
        // instances go on, since the persistent data being copied lives on the server.
        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) {
            return;
        }

        if (!(event.getOriginal() instanceof ServerPlayer oldPlayer)) {
            return;
        }

        CompoundTag oldData = oldPlayer.getPersistentData();
        CompoundTag newData = newPlayer.getPersistentData();

        // Only these keys move to the new entity. The list includes two counters that have no
        // constant in this class, and it leaves out the sphere-sync flag, so the new entity starts
        // with that flag false.
        String[] preserveTags = {
                "rezero_envy_survived_one_heart",
                "rezero_envy_totems_used",
                "rezero_envy_killed_great_beast",
                "rezero_envy_ready_for_rbd",
                "rezero_envy_death_count",
                "rezero_envy_rbd_deaths",
                "rezero_pride_raid_wins",
                "rezero_melancholy_tamed_kills",
                "rezero_hector_field_active",
                "rezero_hector_field_radius",
                "rezero_vainglory_resurrection"
        };

        for (String key : preserveTags) {
            if (oldData.contains(key)) {
                // copy() gives the new player its own tag, so later changes are not shared with
                // the discarded entity's data.
                newData.put(key, oldData.get(key).copy());
            }
        }

        // Re-checks the death threshold right away after copying, so a player whose counter
        // reached 1000 on this death is granted Envy on respawn.
        if (newData.getInt("rezero_envy_death_count") >= 1000 && !hasEnvyOrWitch(newPlayer)) {
            grantSkillToPlayer(newPlayer, ModSkills.ENVY.get());
        }
    }

    @SubscribeEvent
    public static void onUseTotem(LivingUseTotemEvent event) {
        // Only runs on the server, because client-side counts would never be saved.
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        // A missing key reads as 0, so the first totem stores 1.
        int nextTotems = data.getInt("rezero_envy_totems_used") + 1;
        data.putInt("rezero_envy_totems_used", nextTotems);
        // Health is read while the event is firing. At 2.0 or below (one heart), the
        // survived-one-heart flag is also set.
        if (player.getHealth() <= 2.0F) {
            data.putBoolean("rezero_envy_survived_one_heart", true);
        }

        // The unlock check runs immediately, so the fifth totem can make the player ready at once.
        tryCheckEnvyUnlock(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        if (!(event.getEntity().level() instanceof ServerLevel serverLevel)) {
            return;
        }

        LivingEntity target = event.getEntity();
        Entity sourceEntity = event.getSource().getEntity();
        if (sourceEntity == null) {
            // Falls back to the direct entity, such as a projectile, when the source has no
            // causing entity.
            sourceEntity = event.getSource().getDirectEntity();
        }

        if (target instanceof ServerPlayer dyingPlayer) {
            // Fires only on a hit that would be lethal: the amount is at least the current health.
            // A totem in either hand leaves the vanilla totem path alone, so that use still counts
            // toward the totem total.
            if (!hasEnvyOrWitch(dyingPlayer) && isReadyForFirstReturnByDeath(dyingPlayer)
                    && event.getAmount() >= dyingPlayer.getHealth() && !dyingPlayer.getMainHandItem().is(Items.TOTEM_OF_UNDYING) && !dyingPlayer.getOffhandItem().is(Items.TOTEM_OF_UNDYING)) {
                // The hit is cancelled before the Return by Death unlock is triggered, so the
                // player does not die from this hit.
                event.setCanceled(true);
                ReturnByDeathHandler.triggerFirstEnvyUnlockFromNearDeath(dyingPlayer);
                return;
            }
        }

        // A Vainglory holder ignores hits from an entity that has forgotten them, is devoted to
        // them, is a beast they control, or had its senses swapped by them. The redirect flag
        // stops the redirected hit below from entering this branch again when it comes back
        // through this handler.
        if (target instanceof ServerPlayer pandora && SkillUtils.hasSkill(pandora, ModSkills.VAINGLORY.get())
                && sourceEntity != null && sourceEntity != pandora && !IS_REDIRECTING_VAINGLORY.get()) {
            // Game time is the clock that all the expiry tags are compared against. The tags are
            // read from the attacker, not from the Vainglory holder.
            long now = serverLevel.getGameTime();
            CompoundTag aData = sourceEntity.getPersistentData();
            // Devotion and control carry no expiry tick, so any devoted or controlled attacker is
            // always ignored. Forgetting only counts while its expiry tick is still ahead of now.
            boolean forgotOrControlled = (aData.getLong(TAG_VAINGLORY_FORGOT_PANDORA_UNTIL) > now
                    && aData.hasUUID(TAG_VAINGLORY_FORGOT_OWNER) && pandora.getUUID().equals(aData.getUUID(TAG_VAINGLORY_FORGOT_OWNER)))
                    || (aData.hasUUID(TAG_VAINGLORY_DEVOTED_OWNER)
                    && pandora.getUUID().equals(aData.getUUID(TAG_VAINGLORY_DEVOTED_OWNER)))
                    || (aData.hasUUID(TAG_VAINGLORY_CONTROLLED_BEAST_OWNER)
                    && pandora.getUUID().equals(aData.getUUID(TAG_VAINGLORY_CONTROLLED_BEAST_OWNER)));
            boolean senseSwapped = aData.getLong(TAG_VAINGLORY_SENSE_SWAPPED_UNTIL) > now
                    && aData.hasUUID(TAG_VAINGLORY_SENSE_OWNER) && pandora.getUUID().equals(aData.getUUID(TAG_VAINGLORY_SENSE_OWNER));
            if (forgotOrControlled || senseSwapped) {
                event.setCanceled(true);
                if (sourceEntity instanceof Mob mob) {
                    // Clears the hostility of a mob attacker as well as cancelling the hit.
                    GluttonySkillHandler.clearMobHostility(mob);
                }

                if (senseSwapped && sourceEntity instanceof LivingEntity attackerLiving) {
                    // Collects non-allied living entities within 18 blocks of the holder. The
                    // first entry in the returned list is used, and that is not necessarily the
                    // nearest one.
                    List<LivingEntity> otherEnemies = serverLevel.getEntitiesOfClass(LivingEntity.class, pandora.getBoundingBox().inflate(18.0), e ->
                            e != pandora && e != attackerLiving && e.isAlive() && !isAllied(pandora, e));
                    if (!otherEnemies.isEmpty()) {
                        LivingEntity victim = otherEnemies.get(0);
                        IS_REDIRECTING_VAINGLORY.set(true);

                        try {
                            // The damage is dealt as a mob attack by the original attacker, so the
                            // victim credits that attacker. If the victim is itself a Vainglory
                            // holder, the redirect flag keeps this branch from intercepting the
                            // hit again.
                            victim.hurt(serverLevel.damageSources().mobAttack(attackerLiving), event.getAmount());
                        } finally {
                            IS_REDIRECTING_VAINGLORY.set(false);
                        }
                    }
                }

                return;
            }
        }

        if (target instanceof ServerPlayer vainPlayer && SkillUtils.hasSkill(vainPlayer, ModSkills.VAINGLORY.get())) {
            ManasSkillInstance vainInst = SkillUtils.getSkillOrNull(vainPlayer, ModSkills.VAINGLORY.get());
            // Resurrection is armed either by the persistent flag or by the skill being toggled
            // on.
            boolean resActive = vainPlayer.getPersistentData().getBoolean(TAG_VAINGLORY_RESURRECTION) || vainInst != null && vainInst.isToggled();
            // Only hits that would be lethal, at or above current health, are turned into a
            // resurrection.
            if (resActive && event.getAmount() >= vainPlayer.getHealth()) {
                event.setCanceled(true);
                triggerVainglorySelfResurrection(serverLevel, vainPlayer, vainInst);
                return;
            }
        }

        // --- Melancholy Field Damage Amplification ---
        if (sourceEntity instanceof ServerPlayer attacker && target != attacker && !IS_DEALING_CRUSH_DAMAGE.get()
                && isHectorFieldActive(attacker)) {
            boolean isWitch = SkillUtils.hasSkill(attacker, ModSkills.WITCH_OF_MELANCHOLY.get());
            float bonusDamage = isWitch ? 24.0F : 14.0F;
            event.setAmount(event.getAmount() + bonusDamage);
            // Amplifier 4 is Slowness V and amplifier 2 is Weakness III, each for 100 ticks.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 4));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 2));
            serverLevel.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState()),
                    target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    18, 0.3, 0.3, 0.3, 0.08);
            serverLevel.playSound(null, target.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.7F, 0.6F);
            // Every amplified hit adds one mastery point to the highest-priority Melancholy skill
            // held.
            ManasSkillInstance melInst = getAnyMelancholyInstance(attacker);
            if (melInst != null) {
                melInst.addMasteryPoint(attacker);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        // Runs after damage has been applied, so health here is the value left after the hit.
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Only a player who survived at above 0 and at most 2.0 health is flagged; the unlock
        // check then runs at once.
        if (player.isAlive() && player.getHealth() > 0.0F && player.getHealth() <= 2.0F) {
            player.getPersistentData().putBoolean("rezero_envy_survived_one_heart", true);
            tryCheckEnvyUnlock(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        if (!(event.getEntity().level() instanceof ServerLevel serverLevel)) {
            return;
        }

        LivingEntity victim = event.getEntity();
        if (victim instanceof ServerPlayer pandora && SkillUtils.hasSkill(pandora, ModSkills.VAINGLORY.get())) {
            ManasSkillInstance vainInst = SkillUtils.getSkillOrNull(pandora, ModSkills.VAINGLORY.get());
            boolean resActive = pandora.getPersistentData().getBoolean(TAG_VAINGLORY_RESURRECTION)
                    || vainInst != null && vainInst.isToggled();
            // Uses the same arming rule as the incoming-damage branch, and catches deaths whose
            // damage never passed through that branch.
            if (resActive) {
                event.setCanceled(true);
                triggerVainglorySelfResurrection(serverLevel, pandora, vainInst);
                return;
            }
        }

        ServerPlayer killer;
        if (victim instanceof ServerPlayer dyingPlayer) {
            // Counts every player death that was not cancelled above, and grants Envy on reaching
            // 1000 if the player does not yet have it.
            int nextDeaths = dyingPlayer.getPersistentData().getInt(TAG_ENVY_DEATH_COUNT) + 1;
            dyingPlayer.getPersistentData().putInt(TAG_ENVY_DEATH_COUNT, nextDeaths);
            if (nextDeaths >= 1000 && !hasEnvyOrWitch(dyingPlayer)) {
                grantSkillToPlayer(dyingPlayer, ModSkills.ENVY.get());
            }
        }

        // Every living death is checked for a responsible player. The fallback chain can name a
        // player who did not strike the final blow.
        killer = resolveKillerPlayer(serverLevel, event.getSource(), victim);
        if (killer != null) {
            CompoundTag vData = victim.getPersistentData();
            String customName = victim.hasCustomName() && victim.getCustomName() != null ? victim.getCustomName().getString() : "";
            // A great beast is recognised three ways: by persistent flags, by entity type, or by
            // custom name substrings. This way renamed or tagged mobs of other types also count.
            boolean isGreatBeast = vData.getBoolean("rezero_white_whale")
                    || vData.getBoolean("rezero_great_rabbit") || vData.getBoolean("rezero_black_serpent")
                    || victim.getType() == ModEntities.WHITE_WHALE.get()
                    || victim.getType() == ModEntities.GREAT_RABBIT.get()
                    || victim.getType() == ModEntities.BLACK_SERPENT.get()
                    || customName.contains("White Whale") || customName.contains("Great Rabbit")
                    || customName.contains("Black Serpent");
            if (isGreatBeast) {
                killer.getPersistentData().putBoolean(TAG_ENVY_KILLED_GREAT_BEAST, true);
                tryCheckEnvyUnlock(killer);
            }

            // Killing a Sin Archbishop boss grants this mod's Envy, but only when the killer has
            // mastered tensura:envy.
            if (victim instanceof SinArchbishopBossEntity && !hasEnvyOrWitch(killer)
                    && hasMasteredSkillByPath(killer, "tensura", "envy")) {
                grantSkillToPlayer(killer, ModSkills.ENVY.get());
            }

            // Raises the tamed-kill counter by one and then runs the Melancholy unlock check.
            if (isTamedAnimal(victim)) {
                int kills = killer.getPersistentData().getInt(TAG_MELANCHOLY_TAMED_KILLS) + 1;
                killer.getPersistentData().putInt(TAG_MELANCHOLY_TAMED_KILLS, kills);
                tryCheckMelancholyUnlock(killer);
            }
        }
    }

    /**
     * Tries each option in turn and returns the first ServerPlayer found. The order is: the
     * causing entity, the direct entity, the owner of the causing entity (subordinate owner, then
     * ownable owner), the victim's kill credit, its last attacker, its own tamer or owner, and
     * finally the nearest player within 32 blocks. It returns null if all of these fail.
     */
    private static ServerPlayer resolveKillerPlayer(ServerLevel serverLevel, DamageSource source, LivingEntity victim) {
        if (source != null) {
            if (source.getEntity() instanceof ServerPlayer sourcePlayer) {
                return sourcePlayer;
            }

            if (source.getDirectEntity() instanceof ServerPlayer directPlayer) {
                return directPlayer;
            }

            if (source.getEntity() instanceof LivingEntity le) {
                UUID subOwner = SubordinateHelper.getSubordinateOwnerUUID(le);
                if (subOwner != null && serverLevel.getServer() != null) {
                    // The subordinate owner is only used when that player is online, because the
                    // player list lookup returns null otherwise.
                    ServerPlayer owner = serverLevel.getServer().getPlayerList().getPlayer(subOwner);
                    if (owner != null) return owner;
                }

                if (le instanceof OwnableEntity ownable
                        && ownable.getOwner() instanceof ServerPlayer ownablePlayer) {
                    return ownablePlayer;
                }
            }
        }

        if (victim.getKillCredit() instanceof ServerPlayer creditPlayer) {
            return creditPlayer;
        }

        if (victim.getLastHurtByMob() instanceof ServerPlayer hurtByPlayer) {
            return hurtByPlayer;
        }

        if (victim instanceof TamableAnimal tamable && tamable.getOwner() instanceof ServerPlayer tamedOwner) {
            return tamedOwner;
        }

        if (victim instanceof OwnableEntity ownable
                && ownable.getOwner() instanceof ServerPlayer ownerPlayer) {
            return ownerPlayer;
        }

        // Any player within 32 blocks is credited as a last resort, whether or not they took part
        // in the fight.
        Player nearest = serverLevel.getNearestPlayer(victim, 32.0);
        return nearest instanceof ServerPlayer nearestServerPlayer ? nearestServerPlayer : null;
    }

    /**
     * A tamed tamable animal or a tamed horse always counts. Any other owned entity, or one with a
     * subordinate owner, counts only when it is not a Monster.
     */
    private static boolean isTamedAnimal(LivingEntity entity) {
        if (entity instanceof TamableAnimal tamable && tamable.isTame()) {
            return true;
        }

        if (entity instanceof AbstractHorse horse && horse.isTamed()) {
            return true;
        }

        if (entity instanceof OwnableEntity ownable
                && ownable.getOwnerUUID() != null && !(entity instanceof Monster)) {
            return true;
        }

        return SubordinateHelper.getSubordinateOwnerUUID(entity) != null && !(entity instanceof Monster);
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        if (!(event.getEntity().level() instanceof ServerLevel serverLevel)) {
            return;
        }

        LivingEntity mob = event.getEntity();
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        // A null new target means the mob is dropping its target, and that is always allowed.
        if (newTarget == null) return;

        long now = serverLevel.getGameTime();
        CompoundTag mData = mob.getPersistentData();
        if (mData.getLong(TAG_VAINGLORY_FORGOT_PANDORA_UNTIL) > now
                && mData.hasUUID(TAG_VAINGLORY_FORGOT_OWNER)
                && newTarget.getUUID().equals(mData.getUUID(TAG_VAINGLORY_FORGOT_OWNER))) {
            event.setNewAboutToBeSetTarget(null);
            return;
        }

        if (mData.hasUUID(TAG_VAINGLORY_DEVOTED_OWNER)
                && newTarget.getUUID().equals(mData.getUUID(TAG_VAINGLORY_DEVOTED_OWNER))) {
            event.setNewAboutToBeSetTarget(null);
            return;
        }

        if ((mData.hasUUID(TAG_VAINGLORY_CONTROLLED_BEAST_OWNER)
                && newTarget.getUUID().equals(mData.getUUID(TAG_VAINGLORY_CONTROLLED_BEAST_OWNER)))) {
            event.setNewAboutToBeSetTarget(null);
            return;
        }

        if (mData.getLong(TAG_VAINGLORY_SENSE_SWAPPED_UNTIL) > now
                && mData.hasUUID(TAG_VAINGLORY_SENSE_OWNER)
                && newTarget.getUUID().equals(mData.getUUID(TAG_VAINGLORY_SENSE_OWNER))) {
            // Looks within 24 blocks for any other living entity, skipping the owner player. The
            // first one found becomes the target, or the target is cleared when the list is empty.
            List<LivingEntity> otherEnemies = serverLevel.getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(24.0), e ->
                    e != mob && e != newTarget && e.isAlive() && (!(e instanceof Player p) || !p.getUUID().equals(mData.getUUID(TAG_VAINGLORY_SENSE_OWNER))));
            event.setNewAboutToBeSetTarget(otherEnemies.isEmpty() ? null : otherEnemies.get(0));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        if (!(event.getEntity().level() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!(event.getEntity() instanceof Mob mob) || !mob.isAlive()) {
            return;
        }

        CompoundTag mData = mob.getPersistentData();
        long now = serverLevel.getGameTime();
        if (mData.getLong(TAG_VAINGLORY_FORGOT_PANDORA_UNTIL) > now
                && mData.hasUUID(TAG_VAINGLORY_FORGOT_OWNER)) {
            UUID pandoraId = mData.getUUID(TAG_VAINGLORY_FORGOT_OWNER);
            // A forgetting mob has its hostility cleared whenever it targets the owner or was last
            // hurt by them, and also whenever it is aggressive at all, whoever its target is.
            if (mob.getTarget() != null && mob.getTarget().getUUID().equals(pandoraId) || mob.getLastHurtByMob() != null && mob.getLastHurtByMob().getUUID().equals(pandoraId) || mob.isAggressive()) {
                GluttonySkillHandler.clearMobHostility(mob);
            }
        }

        if (mData.getLong(TAG_VAINGLORY_SENSE_SWAPPED_UNTIL) > now
                && mData.hasUUID(TAG_VAINGLORY_SENSE_OWNER)) {
            UUID pandoraId = mData.getUUID(TAG_VAINGLORY_SENSE_OWNER);
            if (mob.getTarget() != null && mob.getTarget().getUUID().equals(pandoraId)) {
                GluttonySkillHandler.clearMobHostility(mob);
            }

            // The mob's own tickCount is used, so every tenth tick differs from mob to mob. A mob
            // with no live target, or one aimed at the owner, is sent after the first other Mob
            // within 24 blocks.
            if (mob.tickCount % 10 == 0) {
                if (mob.getTarget() == null || !mob.getTarget().isAlive() || mob.getTarget().getUUID().equals(pandoraId)) {
                    List<Mob> otherMobs = serverLevel.getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(24.0), other ->
                            other != mob && other.isAlive() && !other.getUUID().equals(pandoraId));
                    if (!otherMobs.isEmpty()) {
                        mob.setTarget(otherMobs.get(0));
                    }
                }
            }
        }

        UUID ownerId = null;
        // Devotion is checked before control, so when a mob has both tags the devoted owner is the
        // one used.
        if (mData.hasUUID(TAG_VAINGLORY_DEVOTED_OWNER)) {
            ownerId = mData.getUUID(TAG_VAINGLORY_DEVOTED_OWNER);
        } else if (mData.hasUUID(TAG_VAINGLORY_CONTROLLED_BEAST_OWNER)) {
            ownerId = mData.getUUID(TAG_VAINGLORY_CONTROLLED_BEAST_OWNER);
        }

        if (ownerId != null) {
            if (mob.getTarget() != null && mob.getTarget().getUUID().equals(ownerId)
                    || mob.getLastHurtByMob() != null && mob.getLastHurtByMob().getUUID().equals(ownerId)) {
                GluttonySkillHandler.clearMobHostility(mob);
            }

            // Every tenth tick, an idle mob takes on the owner's most recent victim, or failing
            // that the owner's last attacker. Itself and the owner are never chosen, and nothing
            // happens if the owner is not loaded in this level.
            if (mob.tickCount % 10 == 0 && (mob.getTarget() == null || !mob.getTarget().isAlive())) {
                Entity ownerEnt = serverLevel.getEntity(ownerId);
                if (ownerEnt instanceof ServerPlayer pandora) {
                    LivingEntity pandoraTarget = pandora.getLastHurtMob();
                    if (pandoraTarget == null || !pandoraTarget.isAlive() || pandoraTarget == mob) {
                        pandoraTarget = pandora.getLastHurtByMob();
                    }

                    if (pandoraTarget != null && pandoraTarget.isAlive()
                            && pandoraTarget != mob && pandoraTarget != pandora) {
                        mob.setTarget(pandoraTarget);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ServerLevel serverLevel = player.serverLevel();
        if (player.tickCount % 20 == 0) {
            tryCheckEnvyUnlock(player);
            tryCheckMelancholyUnlock(player);

            if (!SkillUtils.hasSkill(player, ModSkills.WITCH_OF_MELANCHOLY.get())) {
                // Players who already hold the Witch of Melancholy skip this. Otherwise the first
                // mastered variant, in Hector, Clind, Petra order, is offered for evolution, and
                // break limits it to one tryEvolve call per check.
                for (ManasSkill melSkill : new ManasSkill[]{
                        ModSkills.MELANCHOLY_HECTOR.get(),
                        ModSkills.MELANCHOLY_CLIND.get(),
                        ModSkills.MELANCHOLY_PETRA.get()}) {
                    ManasSkillInstance inst = SkillUtils.getSkillOrNull(player, melSkill);
                    if (inst != null && (inst.isMastered(player)
                            || inst.getMastery() >= inst.getSkill().getMaxMastery())) {
                        SkillEvolution.tryEvolve(player, melSkill,
                                ModSkills.WITCH_OF_MELANCHOLY.get(), "Melancholy", "Witch of Melancholy");
                        break;
                    }
                }
            }
            tryCheckVaingloryUnlock(player);
        }

        boolean fieldActive = isHectorFieldActive(player);
        if (fieldActive) {
            tickHectorCrushingForceField(serverLevel, player);
            // While the field is on, clients get a radius and state update every 10 ticks.
            if (player.tickCount % 10 == 0) {
                syncMelancholySphere(player);
            }
        } else if (player.getPersistentData().getBoolean("rezero_hector_sphere_was_synced")) {
            player.getPersistentData().putBoolean("rezero_hector_sphere_was_synced", false);
            syncMelancholySphere(player);
        }
    }

    public static boolean isHectorFieldActive(ServerPlayer player) {
        // A player with no Melancholy skill is never active, even if the persistent flag is still
        // set.
        if (!hasAnyMelancholyOrWitch(player)) return false;
        if (SkillUtils.isSkillToggled(player, ModSkills.MELANCHOLY_HECTOR.get())
                || SkillUtils.isSkillToggled(player, ModSkills.MELANCHOLY_CLIND.get())
                || SkillUtils.isSkillToggled(player, ModSkills.MELANCHOLY_PETRA.get())
                || SkillUtils.isSkillToggled(player, ModSkills.WITCH_OF_MELANCHOLY.get())) {
            return true;
        }

        // With no skill toggled on, the persistent flag alone can still keep the field active.
        return player.getPersistentData().getBoolean(TAG_HECTOR_FIELD_ACTIVE);
    }

    public static float getHectorFieldRadius(LivingEntity player) {
        CompoundTag data = player.getPersistentData();
        if (data.contains(TAG_HECTOR_FIELD_RADIUS)) {
            // Stored values are clamped on read, so a stored 50 acts as 40 and a stored 1 acts as
            // 3.
            return Mth.clamp(data.getFloat(TAG_HECTOR_FIELD_RADIUS), 3.0F, 40.0F);
        }

        return SkillUtils.hasSkill(player, ModSkills.WITCH_OF_MELANCHOLY.get()) ? 16.0F : 12.0F;
    }

    /**
     * Each call moves the radius by exactly 2 blocks. A positive delta grows it, and zero or a
     * negative delta shrinks it. For example, 12 goes to 14, while 3 stays at 3 after the clamp.
     */
    public static void adjustHectorFieldRadius(ServerPlayer player, int scrollDelta) {
        if (!hasAnyMelancholyOrWitch(player)) return;

        float current = getHectorFieldRadius(player);
        float next = Mth.clamp(current + (scrollDelta > 0 ? 2.0F : -2.0F), 3.0F, 40.0F);
        // The clamped value is stored, so the radius persists and is copied across respawns by
        // onPlayerClone.
        player.getPersistentData().putFloat(TAG_HECTOR_FIELD_RADIUS, next);
        syncMelancholySphere(player);
        boolean isWitch = SkillUtils.hasSkill(player, ModSkills.WITCH_OF_MELANCHOLY.get());
        sendActionBar(player, "Melancholy Force Field Radius: " + (int) next + "m",
                isWitch ? ChatFormatting.RED : ChatFormatting.DARK_PURPLE);
    }

    public static void syncMelancholySphere(ServerPlayer player) {
        boolean active = isHectorFieldActive(player);
        // Storing the active state here is what lets onPlayerTick notice the field turning off and
        // send a single final update.
        player.getPersistentData().putBoolean("rezero_hector_sphere_was_synced", active);
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Radius", getHectorFieldRadius(player));
        // Reuses GluttonyEclipseSyncPacket with the "__melancholy_sphere__" key and a tag holding
        // Radius. It is sent to the player and every player tracking them.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new GluttonyEclipseSyncPacket(player.getId(), active, "__melancholy_sphere__", tag)
        );
    }

    /**
     * Runs every tick while the field is on. Projectiles are handled every tick, and living
     * targets only every tenth tick. The inflated box is a cube, and the distance check in the
     * loop trims the targets down to a sphere.
     */
    private static void tickHectorCrushingForceField(ServerLevel serverLevel, ServerPlayer player) {
        boolean isWitch = SkillUtils.hasSkill(player, ModSkills.WITCH_OF_MELANCHOLY.get());
        double radius = getHectorFieldRadius(player);
        AABB area = player.getBoundingBox().inflate(radius);

        // 1. Crush incoming projectiles close by into the ground
        List<Projectile> projectiles = serverLevel.getEntitiesOfClass(Projectile.class, area, p ->
                p.isAlive() && p.getOwner() != player);
        for (Projectile proj : projectiles) {
            // The motion is replaced with a straight 1.8-per-tick drop. hurtMarked makes the
            // server push the new velocity to clients, and a projectile that has landed is
            // removed.
            proj.setDeltaMovement(0.0, -1.8, 0.0);
            proj.hurtMarked = true;
            if (proj.onGround()) {
                proj.discard();
            }
        }

        // 2. Heavy gravity force applied to non-allied living entities within the radius
        if (player.tickCount % 10 == 0) {
            // Dust particles spread over 45% of the radius on each horizontal axis, to show the
            // field's extent.
            DustParticleOptions gravityDust = new DustParticleOptions(new Vector3f(0.38F, 0.12F, 0.55F), 1.4F);
            serverLevel.sendParticles(gravityDust, player.getX(), player.getY() + 1.0, player.getZ(),
                    16, radius * 0.45, 1.0, radius * 0.45, 0.02);

            List<LivingEntity> targets = serverLevel.getEntitiesOfClass(LivingEntity.class, area, e ->
                    e != player && e.isAlive() && !isAllied(player, e));
            boolean hitAny = false;
            // The flag is cleared in finally, so an exception from hurt cannot leave amplification
            // turned off for later hits.
            IS_DEALING_CRUSH_DAMAGE.set(true);

            try {
                for (LivingEntity target : targets) {
                    // Distance is floored at 0.5. proximityFactor goes from 1 at the centre to 0
                    // at the edge. For example, with radius 12 and distance 3 the factor is 0.75,
                    // giving 4 + 0.75 × 10 = 11.5 damage, or 4 + 0.75 × 18 = 17.5 for the Witch
                    // skill.
                    double dist = Math.max(0.5, player.distanceTo(target));
                    if (dist > radius) continue;

                    double proximityFactor = 1.0 - (dist / radius);
                    float baseDamage = isWitch ? 18.0F : 10.0F;
                    float crushDamage = (float) (4.0 + proximityFactor * baseDamage);
                    target.hurt(serverLevel.damageSources().flyIntoWall(), crushDamage);
                    // Keeps 20% of horizontal speed and forces a 1.2 downward velocity. Targets in
                    // the inner half of the radius get Slowness IV instead of III.
                    target.setDeltaMovement(target.getDeltaMovement().x * 0.2, -1.2, target.getDeltaMovement().z * 0.2);
                    target.hurtMarked = true;
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, proximityFactor > 0.5 ? 3 : 2, false, false));
                    serverLevel.sendParticles(
                            new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE.defaultBlockState()),
                            target.getX(), target.getY() + 0.2, target.getZ(),
                            8, 0.3, 0.1, 0.3, 0.05);

                    hitAny = true;
                }
            } finally {
                IS_DEALING_CRUSH_DAMAGE.set(false);
            }

            // This block only runs on multiples of 10, so the % 40 test awards a mastery point on
            // every fourth pass, and only when something was hit.
            if (hitAny && player.tickCount % 40 == 0) {
                ManasSkillInstance inst = getAnyMelancholyInstance(player);
                if (inst != null) {
                    inst.addMasteryPoint(player);
                }
            }
        }
    }

    // ==========================================
    // --- SECTION 3: MELANCHOLY SKILL EFFECTS ---
    // ==========================================

    public static void useLongRangeForceField(ManasSkillInstance instance, ServerPlayer player, boolean isWitch) {
        ServerLevel serverLevel = player.serverLevel();
        double maxRange = isWitch ? 60.0 : 45.0;
        double blastRadius = isWitch ? 11.0 : 8.0;
        // Aims at the first living entity on the view line, falling back to the first block hit
        // and then to the ray's end point.
        Vec3 targetPos = raytraceTargetPosition(player, maxRange);

        AABB crushBox = new AABB(
                targetPos.x - blastRadius, targetPos.y - blastRadius, targetPos.z - blastRadius,
                targetPos.x + blastRadius, targetPos.y + blastRadius, targetPos.z + blastRadius
        );

        DustParticleOptions gravityDust = new DustParticleOptions(new Vector3f(0.35F, 0.08F, 0.52F), 2.0F);
        serverLevel.sendParticles(gravityDust, targetPos.x, targetPos.y + 1.0, targetPos.z,
                65, blastRadius * 0.45, 1.5, blastRadius * 0.45, 0.05);
        serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, targetPos.x, targetPos.y + 0.5, targetPos.z, 2, 1.0, 0.5, 1.0, 0.0);
        serverLevel.playSound(null, BlockPos.containing(targetPos), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.4F, 0.55F);
        serverLevel.playSound(null, BlockPos.containing(targetPos), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.0F, 0.5F);
        List<LivingEntity> victims = serverLevel.getEntitiesOfClass(LivingEntity.class, crushBox, e ->
                e != player && e.isAlive() && !isAllied(player, e));
        IS_DEALING_CRUSH_DAMAGE.set(true);

        try {
            for (LivingEntity victim : victims) {
                // Flat damage with no falloff: 45 with the Witch skill, 28 without.
                float dmg = isWitch ? 45.0F : 28.0F;
                // Resetting invulnerableTime lets the hit land even on a target that was damaged
                // within its invulnerability window.
                victim.invulnerableTime = 0;
                victim.hurt(serverLevel.damageSources().flyIntoWall(), dmg);
                victim.setDeltaMovement(0.0, -2.5, 0.0);
                victim.hurtMarked = true;
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 4));
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 2));
                serverLevel.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OBSIDIAN.defaultBlockState()),
                        victim.getX(), victim.getY() + 0.5, victim.getZ(),
                        16, 0.4, 0.4, 0.4, 0.08);
            }
        } finally {
            IS_DEALING_CRUSH_DAMAGE.set(false);
        }

        // Sneaking also destroys the terrain around the impact point
        if (player.isShiftKeyDown()) {
            BlockPos center = BlockPos.containing(targetPos);
            int r = isWitch ? 5 : 3;
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -1; dy <= 3; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Keeps only columns inside the circle. For r = 3 that is 29 of the 49
                        // columns in the square.
                        if (dx * dx + dz * dz <= r * r) {
                            BlockPos pos = center.offset(dx, dy, dz);
                            BlockState state = serverLevel.getBlockState(pos);
                            // A destroy speed of -1 marks unbreakable blocks, so the lower bound
                            // spares them and the upper bound caps hardness at 50. The dy test
                            // skips the layer below the centre, and destroyBlock with false breaks
                            // the block without drops.
                            if (!state.isAir() && state.getDestroySpeed(serverLevel, pos) >= 0.0F
                                    && state.getDestroySpeed(serverLevel, pos) <= 50.0F && dy >= 0) {
                                serverLevel.destroyBlock(pos, false);
                            }
                        }
                    }
                }
            }
        }

        // One mastery point per use, with no magicule cost for this skill.
        instance.addMasteryPoint(player);
        sendActionBar(player, "Long-Range Force Field", isWitch ? ChatFormatting.RED : ChatFormatting.GOLD);
    }

    /**
     * Sneaking while looking at an entity within 16 blocks moves that entity to the aimed spot.
     * Otherwise the user and allies within 5 blocks are moved there. In both cases the destination
     * comes from the safe-standing raytrace up to maxDistance.
     */
    public static void useInstantTeleportation(ManasSkillInstance instance, ServerPlayer player, double maxDistance, boolean isWitch) {
        ServerLevel serverLevel = player.serverLevel();
        LivingEntity lookedTarget = raytraceLivingTarget(player, 16.0);
        Vec3 dest = raytraceSafeTeleportDestination(player, maxDistance);

        if (player.isShiftKeyDown() && lookedTarget != null) {
            // Sneaking moves the looked-at target to the destination
            boolean isWaryBoss = (lookedTarget instanceof SinArchbishopBossEntity || lookedTarget.getMaxHealth() >= 300.0F)
                    && lookedTarget instanceof Mob mob && mob.getTarget() != null;
            // A wary target resists non-Witch users. The early return skips the magicule cost and
            // the mastery point.
            if (isWaryBoss && !isWitch) {
                sendActionBar(player, "Target is on guard and resisted spatial compression!", ChatFormatting.RED);
                return;
            }

            serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, lookedTarget.getX(), lookedTarget.getY() + 1.0, lookedTarget.getZ(), 30, 0.4, 0.6, 0.4, 0.05);
            lookedTarget.teleportTo(dest.x, dest.y, dest.z);
            // Fall distance is reset after each teleport, so height gained or lost by teleporting
            // does not turn into fall damage.
            lookedTarget.resetFallDistance();
            serverLevel.sendParticles(ParticleTypes.PORTAL, dest.x, dest.y + 1.0, dest.z, 35, 0.4, 0.6, 0.4, 0.05);
            serverLevel.playSound(null, BlockPos.containing(dest), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.15F);
        } else {
            // Otherwise the user and nearby allies are transported to the looked-at destination
            List<LivingEntity> companions = serverLevel.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(5.0), e -> e != player && e.isAlive() && isAllied(player, e));
            serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1.0, player.getZ(), 35, 0.4, 0.7, 0.4, 0.05);
            player.teleportTo(serverLevel, dest.x, dest.y, dest.z, player.getYRot(), player.getXRot());
            player.resetFallDistance();

            for (LivingEntity ally : companions) {
                ally.teleportTo(dest.x, dest.y, dest.z);
                ally.resetFallDistance();
            }

            serverLevel.sendParticles(ParticleTypes.PORTAL, dest.x, dest.y + 1.0, dest.z, 40, 0.5, 0.8, 0.5, 0.05);
            serverLevel.playSound(null, BlockPos.containing(dest), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.2F);
        }

        // Only non-Witch users pay the 50-magicule cost.
        if (!isWitch) applyOdLagnaCompensation(player);
        instance.addMasteryPoint(player);
        sendActionBar(player, "Compression: Instant Teleportation", isWitch ? ChatFormatting.RED : ChatFormatting.GOLD);
    }

    /**
     * Damage goes through the out-of-world source at 55 or 32, with Slowness V and Wither III for
     * 100 ticks. With no living entity in range the method returns before any cost or mastery.
     */
    public static void useDissipationAndCrushing(ManasSkillInstance instance, ServerPlayer player, boolean isWitch) {
        ServerLevel serverLevel = player.serverLevel();
        double range = isWitch ? 36.0 : 24.0;
        LivingEntity target = raytraceLivingTarget(player, range);
        if (target == null) {
            sendActionBar(player, "No target in sight for Dissipation and Crushing.", ChatFormatting.GRAY);
            return;
        }

        float damage = isWitch ? 55.0F : 32.0F;
        DustParticleOptions voidDust = new DustParticleOptions(new Vector3f(0.15F, 0.02F, 0.25F), 1.8F);
        serverLevel.sendParticles(voidDust, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                40, 0.35, 0.5, 0.35, 0.04);
        serverLevel.sendParticles(ParticleTypes.SONIC_BOOM, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        serverLevel.playSound(null, target.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.9F, 1.35F);

        target.invulnerableTime = 0;
        target.hurt(serverLevel.damageSources().fellOutOfWorld(), damage);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 4));
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 2));

        // A killed minor entity is dissipated completely
        if (!target.isAlive() && !(target instanceof Player) && !(target instanceof SinArchbishopBossEntity) && target.getMaxHealth() < 250.0F) {
            serverLevel.sendParticles(ParticleTypes.SMOKE, target.getX(), target.getY() + 0.5, target.getZ(), 25, 0.3, 0.3, 0.3, 0.02);
            target.discard();
        }

        if (!isWitch) applyOdLagnaCompensation(player);
        instance.addMasteryPoint(player);
        sendActionBar(player, "Dissipation and Crushing", isWitch ? ChatFormatting.RED : ChatFormatting.GOLD);
    }

    // ==========================================
    // --- SECTION 4: COMPRESS AGONY SKILLS ---
    // ==========================================

    public static void useProcessCompression(ManasSkillInstance instance, ServerPlayer player, boolean isWitch) {
        ServerLevel serverLevel = player.serverLevel();
        LivingEntity lookedTarget = raytraceLivingTarget(player, 24.0);
        if (!player.isShiftKeyDown() && lookedTarget != null && !isAllied(player, lookedTarget)) {
            // Applies mental damage, confusion and blindness to the looked-at enemy
            float mentalDamage = isWitch ? 38.0F : 22.0F;
            lookedTarget.invulnerableTime = 0;
            lookedTarget.hurt(serverLevel.damageSources().magic(), mentalDamage);
            // Spiritual damage is 1.5 times the magic damage: 22 gives 33, and 38 gives 57.
            damageSpiritualHealth(lookedTarget, mentalDamage * 1.5);
            lookedTarget.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 5));
            lookedTarget.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 140, 1));
            lookedTarget.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0));
            lookedTarget.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 2));

            // Against a boss or a target with 300+ max health, a non-Witch user has a 15% chance
            // to give the target Speed II for 60 ticks.
            if (!isWitch && (lookedTarget instanceof SinArchbishopBossEntity || lookedTarget.getMaxHealth() >= 300.0F) && player.getRandom().nextFloat() < 0.15F) {
                lookedTarget.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1));
            }

            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, lookedTarget.getX(), lookedTarget.getEyeY(), lookedTarget.getZ(), 35, 0.35, 0.35, 0.35, 0.08);
            serverLevel.playSound(null, lookedTarget.blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.4F);
        } else {
            // Otherwise increases the strength, speed, etc. of the user and nearby allies
            List<LivingEntity> allies = serverLevel.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(12.0), e -> e.isAlive() && (e == player || isAllied(player, e)));
            // Durations are 600 or 400 ticks, which is 30 or 20 seconds at normal tick speed.
            int duration = isWitch ? 600 : 400;

            for (LivingEntity ally : allies) {
                ally.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, 2));
                ally.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, duration, 2));
                ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, duration, 1));
                ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration, 1));
                ally.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, duration, 0));
                serverLevel.sendParticles(ParticleTypes.ENCHANT, ally.getX(), ally.getY() + 1.2, ally.getZ(), 25, 0.4, 0.5, 0.4, 0.1);
            }

            serverLevel.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.9F, 1.5F);
        }

        if (!isWitch) applyOdLagnaCompensation(player);
        instance.addMasteryPoint(player);
        sendActionBar(player, "Compress Agony: Process Compression", isWitch ? ChatFormatting.RED : ChatFormatting.GOLD);
    }

    /**
     * Uses the same branching as process compression: not sneaking and aimed at an enemy attacks
     * it, and otherwise the user heals the group within 12 blocks.
     */
    public static void useSensationCompression(ManasSkillInstance instance, ServerPlayer player, boolean isWitch) {
        ServerLevel serverLevel = player.serverLevel();
        LivingEntity lookedTarget = raytraceLivingTarget(player, 24.0);
        if (!player.isShiftKeyDown() && lookedTarget != null && !isAllied(player, lookedTarget)) {
            // Inflicts agony damage on the looked-at enemy
            float agonyDamage = isWitch ? 45.0F : 26.0F;
            lookedTarget.invulnerableTime = 0;
            lookedTarget.hurt(serverLevel.damageSources().magic(), agonyDamage);
            // Spiritual damage is 1.8 times the magic damage: 26 gives 46.8, and 45 gives 81.
            damageSpiritualHealth(lookedTarget, agonyDamage * 1.8);
            lookedTarget.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 140, 2));
            lookedTarget.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 3));
            serverLevel.sendParticles(ParticleTypes.SOUL, lookedTarget.getX(), lookedTarget.getY() + 1.0, lookedTarget.getZ(), 28, 0.4, 0.5, 0.4, 0.05);
            serverLevel.sendParticles(ParticleTypes.DAMAGE_INDICATOR, lookedTarget.getX(), lookedTarget.getY() + 1.0, lookedTarget.getZ(), 15, 0.35, 0.4, 0.35, 0.1);
            serverLevel.playSound(null, lookedTarget.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.2F, 0.8F);
        } else {
            // Otherwise revitalizes the user and nearby allies, removes negative states, restores health
            List<LivingEntity> allies = serverLevel.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(12.0), e -> e.isAlive() && (e == player || isAllied(player, e)));
            int duration = isWitch ? 450 : 300;
            for (LivingEntity ally : allies) {
                // Sets three persistent flags to false on each ally, and turns AI back on for any
                // mob that has it switched off.
                ally.getPersistentData().putBoolean("rezero_memories_eaten", false);
                ally.getPersistentData().putBoolean("rezero_name_eaten", false);
                ally.getPersistentData().putBoolean("rezero_frozen", false);
                if (ally instanceof Mob mob && mob.isNoAi()) {
                    mob.setNoAi(false);
                }

                clearHarmfulEffects(ally);
                // Heals 20 or 35 health and restores 100 or 200 spiritual health, capped by
                // restoreSpiritualHealth. Resistance III and Absorption IV follow.
                ally.heal(isWitch ? 35.0F : 20.0F);
                restoreSpiritualHealth(ally, isWitch ? 200.0 : 100.0);
                ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration, 2));
                ally.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, duration, 3));
                serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, ally.getX(), ally.getY() + 1.0, ally.getZ(), 25, 0.4, 0.5, 0.4, 0.08);
            }

            serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 1.2F);
        }

        if (!isWitch) applyOdLagnaCompensation(player);
        instance.addMasteryPoint(player);
        sendActionBar(player, "Compress Agony: Sensation Compression", isWitch ? ChatFormatting.RED : ChatFormatting.GOLD);
    }

    // Non-witch users pay 50 magicules per use when they have enough
    private static void applyOdLagnaCompensation(ServerPlayer player) {
        // Below 50 magicules nothing is charged, but the skill has already taken effect. Any
        // exception from the storage lookup is ignored.
        try {
            IExistence ex = TensuraStorages.getExistenceFrom(player);
            double mp = ex.getMagicule();
            if (mp >= 50.0) {
                ex.setMagicule(mp - 50.0);
                ex.markDirty();
            }
        } catch (Exception ignored) {
        }
    }

    // ==========================================
    // --- SECTION 5: VAINGLORY DIVINE SKILLS ---
    // ==========================================

    private static void triggerVainglorySelfResurrection(ServerLevel serverLevel, ServerPlayer pandora, ManasSkillInstance vainInst) {
        pandora.setHealth(pandora.getMaxHealth());
        pandora.clearFire();
        pandora.resetFallDistance();
        clearHarmfulEffects(pandora);
        restoreSpiritualHealth(pandora, 1000000.0);
        serverLevel.sendParticles(ParticleTypes.END_ROD, pandora.getX(), pandora.getY() + 1.0, pandora.getZ(), 45, 0.5, 0.8, 0.5, 0.08);
        serverLevel.sendParticles(ParticleTypes.CLOUD, pandora.getX(), pandora.getY() + 0.8, pandora.getZ(), 25, 0.45, 0.5, 0.45, 0.03);
        serverLevel.playSound(null, pandora.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.8F, 1.45F);
        serverLevel.playSound(null, pandora.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 1.1F);
        if (vainInst != null) {
            vainInst.addMasteryPoint(pandora);
        }
        sendActionBar(pandora, "Your death was rewritten by Vainglory.", ChatFormatting.RED);
    }

    /**
     * Range is 40 blocks. Sneaking buries the aimed target and fails with a message if nothing is
     * aimed at. Otherwise allies within 16 blocks are fully restored, projectiles within 24 blocks
     * are removed, and an aimed non-ally is sent 48 blocks away.
     */
    public static void usePhenomenonManipulation(ManasSkillInstance instance, ServerPlayer pandora) {
        ServerLevel serverLevel = pandora.serverLevel();
        LivingEntity target = raytraceLivingTarget(pandora, 40.0);
        if (pandora.isShiftKeyDown()) {
            // Sneaking buries the looked-at target into the ground
            if (target == null) {
                sendActionBar(pandora, "Look at a target to bury them into the ground.", ChatFormatting.RED);
                return;
            }

            // The target is moved four blocks straight down, keeping its x and z, and then takes
            // 35 in-wall damage with heavy slowness and weakness.
            BlockPos buryPos = target.blockPosition().below(4);
            serverLevel.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState()), target.getX(), target.getY() + 0.5, target.getZ(), 45, 0.5, 0.5, 0.5, 0.1);
            target.teleportTo(target.getX(), buryPos.getY(), target.getZ());
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 140, 6));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 140, 3));
            target.invulnerableTime = 0;
            target.hurt(serverLevel.damageSources().inWall(), 35.0F);
            serverLevel.playSound(null, target.blockPosition(), SoundEvents.WARDEN_DIG, SoundSource.PLAYERS, 1.2F, 0.9F);
            instance.addMasteryPoint(pandora);
            sendActionBar(pandora, "Phenomenon Manipulation: Buried into the Earth", ChatFormatting.RED);
            return;
        }

        // Fully heals the user and nearby allies and clears fire and harmful effects
        List<LivingEntity> allies = serverLevel.getEntitiesOfClass(LivingEntity.class, pandora.getBoundingBox().inflate(16.0), e ->
                e.isAlive() && (e == pandora || isAllied(pandora, e)));
        for (LivingEntity ally : allies) {
            ally.setHealth(ally.getMaxHealth());
            ally.clearFire();
            clearHarmfulEffects(ally);
            restoreSpiritualHealth(ally, 1000000.0);
            serverLevel.sendParticles(ParticleTypes.END_ROD, ally.getX(), ally.getY() + 1.0, ally.getZ(), 25, 0.4, 0.6, 0.4, 0.05);
        }

        // Removes all nearby projectiles
        for (Projectile proj : serverLevel.getEntitiesOfClass(Projectile.class, pandora.getBoundingBox().inflate(24.0))) {
            serverLevel.sendParticles(ParticleTypes.POOF, proj.getX(), proj.getY(), proj.getZ(), 5, 0.1, 0.1, 0.1, 0.02);
            proj.discard();
        }

        if (target != null && !isAllied(pandora, target)) {
            serverLevel.sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY() + 1.0, target.getZ(), 40, 0.5, 0.7, 0.5, 0.05);
            // Points away from the user. If the two stand almost at the same spot, the near-zero
            // vector is replaced with the user's view direction. For example, a target 10 blocks
            // east gives (1,0,0) and lands 48 blocks further east.
            Vec3 awayDir = target.position().subtract(pandora.position()).normalize();
            if (awayDir.lengthSqr() < 0.01) awayDir = pandora.getViewVector(1.0F);
            double bx = target.getX() + awayDir.x * 48.0;
            double bz = target.getZ() + awayDir.z * 48.0;
            // The heightmap finds the surface at the truncated x and z. The result is kept at
            // least 5 blocks above the minimum build height.
            int by = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) bx, (int) bz);
            target.teleportTo(bx, Math.max(by, serverLevel.getMinBuildHeight() + 5), bz);
            if (target instanceof Mob mob) {
                mob.setTarget(null);
            }
        }

        serverLevel.playSound(null, pandora.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.1F, 1.35F);
        instance.addMasteryPoint(pandora);
        sendActionBar(pandora, "Phenomenon Manipulation: Reality Rewritten", ChatFormatting.RED);
    }

    public static void useMemoryManipulation(ManasSkillInstance instance, ServerPlayer pandora) {
        ServerLevel serverLevel = pandora.serverLevel();
        LivingEntity target = raytraceLivingTarget(pandora, 28.0);
        // 6000 ticks from now is five minutes at normal tick speed.
        long expireTick = serverLevel.getGameTime() + 6000L;
        if (pandora.isShiftKeyDown() && target != null) {
            // Sneaking implants fabricated devotion so the target serves the user
            if (target instanceof SinArchbishopBossEntity || target instanceof Player) {
                sendActionBar(pandora, "Target's Soul resisted full memory fabrication; erasing their memory of you instead.", ChatFormatting.RED);
            } else {
                CompoundTag tData = target.getPersistentData();
                // Devotion has no expiry, and the method returns here, so nearby enemies are not
                // made to forget.
                tData.putUUID(TAG_VAINGLORY_DEVOTED_OWNER, pandora.getUUID());
                if (target instanceof Mob mob) {
                    mob.setTarget(null);
                }

                serverLevel.sendParticles(ParticleTypes.ENCHANT, target.getX(), target.getEyeY(), target.getZ(), 35, 0.4, 0.4, 0.4, 0.08);
                serverLevel.playSound(null, target.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.3F);
                instance.addMasteryPoint(pandora);
                sendActionBar(pandora, "Memory Manipulation: Fabricated Devotion Implanted", ChatFormatting.RED);
                return;
            }
        }

        // The target and all nearby enemies forget about the user's existence
        List<LivingEntity> affected = new ArrayList<>();
        // The aimed target comes first, followed by every non-ally within 32 blocks. The contains
        // check keeps the aimed target from being added twice.
        if (target != null) affected.add(target);
        for (LivingEntity nearby : serverLevel.getEntitiesOfClass(LivingEntity.class, pandora.getBoundingBox()
                .inflate(32.0), e -> e != pandora && e.isAlive() && !isAllied(pandora, e))) {
            if (!affected.contains(nearby)) {
                affected.add(nearby);
            }
        }

        for (LivingEntity victim : affected) {
            CompoundTag vData = victim.getPersistentData();
            // Writing both tags arms the forgetting effect for the damage, target-change and tick
            // hooks until the expiry tick.
            vData.putLong(TAG_VAINGLORY_FORGOT_PANDORA_UNTIL, expireTick);
            vData.putUUID(TAG_VAINGLORY_FORGOT_OWNER, pandora.getUUID());
            if (victim instanceof Mob mob) {
                GluttonySkillHandler.clearMobHostility(mob);
            }

            serverLevel.sendParticles(ParticleTypes.END_ROD, victim.getX(), victim.getEyeY(), victim.getZ(), 20, 0.3, 0.3, 0.3, 0.04);
        }

        serverLevel.playSound(null, pandora.blockPosition(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 1.25F);
        instance.addMasteryPoint(pandora);
        sendActionBar(pandora, "Memory Manipulation: Existence Erased from Memory", ChatFormatting.RED);
    }

    public static void useSenseManipulation(ManasSkillInstance instance, ServerPlayer pandora) {
        ServerLevel serverLevel = pandora.serverLevel();
        // Lasts 700 ticks, which is 35 seconds at normal tick speed, and affects every non-ally
        // within 24 blocks.
        long expireTick = serverLevel.getGameTime() + 700L;
        List<LivingEntity> enemies = serverLevel.getEntitiesOfClass(LivingEntity.class, pandora.getBoundingBox().inflate(24.0), e ->
                e != pandora && e.isAlive() && !isAllied(pandora, e));

        for (LivingEntity enemy : enemies) {
            CompoundTag eData = enemy.getPersistentData();
            eData.putLong(TAG_VAINGLORY_SENSE_SWAPPED_UNTIL, expireTick);
            eData.putUUID(TAG_VAINGLORY_SENSE_OWNER, pandora.getUUID());
            if (enemy instanceof Mob mob) {
                // Each mob is aimed at the first other enemy in the same list. With a single enemy
                // nothing is assigned here, and the hooks take over.
                for (LivingEntity other : enemies) {
                    if (other != enemy) {
                        mob.setTarget(other);
                        break;
                    }
                }
            }

            serverLevel.sendParticles(ParticleTypes.WITCH, enemy.getX(), enemy.getEyeY(), enemy.getZ(), 22, 0.35, 0.35, 0.35, 0.04);
        }

        serverLevel.playSound(null, pandora.blockPosition(),
                SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, SoundSource.PLAYERS, 1.1F, 1.2F);
        instance.addMasteryPoint(pandora);
        sendActionBar(pandora, "Sense Manipulation: Perception Swapped", ChatFormatting.RED);
    }

    /**
     * Sneaking brings a great beast to the aimed spot, or spawns beasts when none exists.
     * Otherwise nearby monsters and great beasts are marked as controlled and aimed.
     */
    public static void useWitchbeastManipulation(ManasSkillInstance instance, ServerPlayer pandora) {
        ServerLevel serverLevel = pandora.serverLevel();
        LivingEntity lookedTarget = raytraceLivingTarget(pandora, 48.0);
        Vec3 lookedPos = raytraceTargetPosition(pandora, 40.0);
        if (pandora.isShiftKeyDown()) {
            // Sneaking brings the first living great beast to the looked-at spot, or summons three Great Rabbits
            LivingEntity greatBeast = null;
            // Scans every entity in the level and takes the first living great beast found,
            // however far away it is.
            for (Entity ent : serverLevel.getAllEntities()) {
                if (ent instanceof LivingEntity le && le.isAlive()) {
                    CompoundTag d = le.getPersistentData();
                    if (d.getBoolean("rezero_black_serpent") || d.getBoolean("rezero_white_whale")
                            || d.getBoolean("rezero_great_rabbit")
                            || le.getType() == ModEntities.BLACK_SERPENT.get()
                            || le.getType() == ModEntities.WHITE_WHALE.get()
                            || le.getType() == ModEntities.GREAT_RABBIT.get()) {
                        greatBeast = le;
                        break;
                    }
                }
            }

            if (greatBeast != null) {
                greatBeast.teleportTo(lookedPos.x, lookedPos.y + 0.5, lookedPos.z);
                greatBeast.getPersistentData().putUUID(TAG_VAINGLORY_CONTROLLED_BEAST_OWNER, pandora.getUUID());
                if (greatBeast instanceof Mob mob && lookedTarget != null && lookedTarget != pandora && lookedTarget != greatBeast) {
                    mob.setTarget(lookedTarget);
                }

                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, lookedPos.x, lookedPos.y + 1.0, lookedPos.z, 40, 0.8, 0.8, 0.8, 0.05);
            } else {
                // Spawns three Great Rabbits at x offsets of -1.5, 0 and +1.5 from the aimed spot.
                // Each is tagged and given its target before addFreshEntity puts it in the world.
                for (int i = 0; i < 3; i++) {
                    Entity summoned = ModEntities.GREAT_RABBIT.get().create(serverLevel);
                    if (summoned instanceof Mob beast) {
                        beast.moveTo(lookedPos.x + (i - 1) * 1.5, lookedPos.y, lookedPos.z, pandora.getYRot(), 0.0F);
                        beast.getPersistentData().putUUID(TAG_VAINGLORY_CONTROLLED_BEAST_OWNER, pandora.getUUID());
                        if (lookedTarget != null && lookedTarget != pandora) {
                            beast.setTarget(lookedTarget);
                        }

                        serverLevel.addFreshEntity(beast);
                    }
                }

                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, lookedPos.x, lookedPos.y + 0.5, lookedPos.z, 30, 0.6, 0.5, 0.6, 0.04);
            }

            serverLevel.playSound(null, BlockPos.containing(lookedPos), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 1.2F, 0.85F);
            instance.addMasteryPoint(pandora);
            sendActionBar(pandora, "Witchbeast Manipulation: Witchbeasts Brought Forth", ChatFormatting.RED);
            return;
        }

        // Directs all nearby witchbeasts and monsters toward wherever the user is looking
        List<Mob> beasts = serverLevel.getEntitiesOfClass(Mob.class, pandora.getBoundingBox().inflate(48.0), m ->
                m.isAlive() && !(m instanceof SinArchbishopBossEntity)
                        && (m instanceof Monster
                        || m.getPersistentData().getBoolean("rezero_black_serpent")
                        || m.getPersistentData().getBoolean("rezero_white_whale")
                        || m.getPersistentData().getBoolean("rezero_great_rabbit")
                        || m.getType() == ModEntities.BLACK_SERPENT.get()
                        || m.getType() == ModEntities.WHITE_WHALE.get()
                        || m.getType() == ModEntities.GREAT_RABBIT.get()));

        for (Mob beast : beasts) {
            beast.getPersistentData().putUUID(TAG_VAINGLORY_CONTROLLED_BEAST_OWNER, pandora.getUUID());
            // With a valid aimed entity the beast attacks it. Otherwise its target is cleared and
            // it walks to the aimed spot at 1.35 speed.
            if (lookedTarget != null && lookedTarget != beast && lookedTarget != pandora) {
                beast.setTarget(lookedTarget);
            } else {
                beast.setTarget(null);
                beast.getNavigation().moveTo(lookedPos.x, lookedPos.y, lookedPos.z, 1.35);
            }

            serverLevel.sendParticles(ParticleTypes.CRIT, beast.getX(), beast.getEyeY(), beast.getZ(), 10, 0.3, 0.3, 0.3, 0.04);
        }

        serverLevel.playSound(null, pandora.blockPosition(), SoundEvents.WOLF_HOWL, SoundSource.PLAYERS, 1.0F, 0.7F);
        instance.addMasteryPoint(pandora);
        sendActionBar(pandora, "Witchbeast Manipulation: Directed " + beasts.size() + " Witchbeasts", ChatFormatting.RED);
    }

    // ==========================================
    // --- SECTION 6: RAYTRACE & UTILS ---
    // ==========================================

    private static boolean isAllied(ServerPlayer player, LivingEntity other) {
        // The user counts as their own ally. After that come subordinates, tamed animals, owned
        // entities, and then Vainglory devotion or control by this player.
        if (other == player) return true;
        if (SubordinateHelper.isSubordinate(player, other)) return true;
        if (other instanceof TamableAnimal tamable && tamable.isOwnedBy(player)) return true;
        if (other instanceof OwnableEntity ownable && player.getUUID().equals(ownable.getOwnerUUID())) return true;
        CompoundTag data = other.getPersistentData();
        return data.hasUUID(TAG_VAINGLORY_DEVOTED_OWNER) && player.getUUID().equals(data.getUUID(TAG_VAINGLORY_DEVOTED_OWNER))
                || data.hasUUID(TAG_VAINGLORY_CONTROLLED_BEAST_OWNER) && player.getUUID().equals(data.getUUID(TAG_VAINGLORY_CONTROLLED_BEAST_OWNER));
    }

    private static LivingEntity raytraceLivingTarget(ServerPlayer player, double maxRange) {
        Vec3 eyePos = player.getEyePosition(1.0F);
        Vec3 lookVec = player.getViewVector(1.0F);
        Vec3 endPos = eyePos.add(lookVec.scale(maxRange));
        // The search box is the player's box stretched along the view line and padded by 1.5
        // blocks. Only entities are tested; the ray ignores blocks.
        AABB searchBox = player.getBoundingBox().expandTowards(lookVec.scale(maxRange)).inflate(1.5);
        EntityHitResult hitResult = ProjectileUtil.getEntityHitResult(player.level(), player, eyePos,
                endPos, searchBox, e -> e instanceof LivingEntity le && le.isAlive() && e != player && !e.isSpectator());
        if (hitResult != null && hitResult.getEntity() instanceof LivingEntity target) {
            return target;
        }
        return null;
    }

    /**
     * Tries the first living entity along the line first, returning its feet position. Failing
     * that it uses the first block surface hit, and failing that the point at full range.
     */
    private static Vec3 raytraceTargetPosition(ServerPlayer player, double maxRange) {
        LivingEntity entityTarget = raytraceLivingTarget(player, maxRange);
        if (entityTarget != null) {
            return entityTarget.position();
        }

        Vec3 eyePos = player.getEyePosition(1.0F);
        Vec3 lookVec = player.getViewVector(1.0F);
        Vec3 endPos = eyePos.add(lookVec.scale(maxRange));
        BlockHitResult blockHit = player.level().clip(new ClipContext(
                eyePos, endPos, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (blockHit.getType() != HitResult.Type.MISS) {
            return blockHit.getLocation();
        }
        return endPos;
    }

    private static Vec3 raytraceSafeTeleportDestination(ServerPlayer player, double maxRange) {
        Vec3 eyePos = player.getEyePosition(1.0F);
        Vec3 lookVec = player.getViewVector(1.0F);
        Vec3 endPos = eyePos.add(lookVec.scale(maxRange));
        BlockHitResult blockHit = player.level().clip(new ClipContext(
                eyePos, endPos, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // Backs off one block along the view direction from the hit surface, so the destination
        // starts on the near side of the wall.
        Vec3 targetPos = blockHit.getType() != HitResult.Type.MISS
                ? blockHit.getLocation().subtract(lookVec.scale(1.0)) : endPos;
        BlockPos bp = BlockPos.containing(targetPos);
        ServerLevel level = player.serverLevel();
        // Move up until there is two blocks of air to stand in
        while (bp.getY() < level.getMaxBuildHeight() - 2 && (!level.getBlockState(bp).isAir() || !level.getBlockState(bp.above()).isAir())) {
            bp = bp.above();
        }
        return new Vec3(bp.getX() + 0.5, bp.getY(), bp.getZ() + 0.5);
    }

    private static void clearHarmfulEffects(LivingEntity entity) {
        // Harmful effects are collected first and removed afterwards, because removing entries
        // while iterating the active-effects collection would break the iteration.
        List<Holder<MobEffect>> toRemove = new ArrayList<>();
        for (MobEffectInstance effect : entity.getActiveEffects()) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                toRemove.add(effect.getEffect());
            }
        }

        for (Holder<MobEffect> holder : toRemove) {
            entity.removeEffect(holder);
        }
    }

    private static void damageSpiritualHealth(LivingEntity target, double amount) {
        try {
            IExistence ex = TensuraStorages.getExistenceFrom(target);
            // Spiritual health is clamped at zero, and storage errors are ignored.
            ex.setSpiritualHealth(Math.max(0.0, ex.getSpiritualHealth() - amount));
            ex.markDirty();
        } catch (Exception ignored) {
        }
    }

    private static void restoreSpiritualHealth(LivingEntity target, double amount) {
        try {
            IExistence ex = TensuraStorages.getExistenceFrom(target);
            double maxShp = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
            // When the attribute reads 0 or less, the cap falls back to twice the max health: 20
            // health gives a cap of 40.
            if (maxShp <= 0.0) maxShp = target.getMaxHealth() * 2.0;
            ex.setSpiritualHealth(Math.min(maxShp, ex.getSpiritualHealth() + amount));
            ex.markDirty();
        } catch (Exception ignored) {
        }
    }

    private static void sendActionBar(ServerPlayer player, String text, ChatFormatting color) {
        // Shows the text in the player's action bar in the given colour, without writing anything
        // to chat.
        player.connection.send(new ClientboundSetActionBarTextPacket(Component.literal(text).withStyle(color)));
    }
}
