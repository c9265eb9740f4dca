/*
 * Keeps rewindable checkpoints of players and brings the world back to them when a player holding
 * the Envy or Witch of Envy skill dies. Each checkpoint is compressed NBT in the world's rbd_data
 * folder, one file per player UUID. It holds position, inventories, XP, food, overworld time and
 * weather, and the mod's race, skill, energy and ability data. Checkpoints are written for all
 * online players at once, at a weighted random game time, once every player passes isPlayerSafe. A
 * cancelled death leads either to a nine-second first-death cutscene or to a two-tick timer, and
 * both end in executeRewind. Static fields (cutscenePlayer, cutsceneTick, shadowClone,
 * frozenVictims, isRewindInProgress) carry that state between the death, tick and logout handlers.
 */
package net.pririrex.iseng.events;

import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.skills.SkillEvolution;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.Races;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilityStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.pririrex.iseng.config.IsengConfig;
import net.pririrex.iseng.entity.ShadowCloneEntity;
import net.pririrex.iseng.init.ModEntities;
import net.pririrex.iseng.init.ModSounds;
import net.pririrex.iseng.network.GrayScalePacket;
import net.pririrex.iseng.network.WindowPulsePacket;
import net.pririrex.iseng.world.EntityJournal;
import net.pririrex.iseng.world.SharedData;
import net.pririrex.iseng.world.WorldJournal;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class ReturnByDeathHandler {
    private static final String TAG_RBD_DATA = "iseng_rbd_snapshot";
    /**
     * Persistent-data key for the absolute game time, in ticks, of the next checkpoint; when the
     * key is absent, login, dimension change and the player tick schedule a new one.
     */
    private static final String TAG_NEXT_SAVE = "iseng_rbd_next_save";
    /**
     * Ticks left before a normal rewind runs; triggerNormalRewind sets it to 2 and onPlayerTick
     * counts it down once per player tick.
     */
    private static final String TAG_DEATH_TIMER = "iseng_rbd_death_timer";
    /**
     * Chooses between the two death paths in onPlayerDeath: false or absent plays the cutscene,
     * true takes the short timer.
     */
    private static final String TAG_HAS_DIED_ONCE = "iseng_has_died_once";

    /**
     * Deaths cancelled by Envy; executeRewind reads it before the per-player rollback and writes
     * it back afterwards when it is above zero, so the count outlives the snapshot restore.
     */
    public static final String TAG_ENVY_RBD_DEATHS = "rezero_envy_rbd_deaths";

    /**
     * Paired with rewindTimer: onServerTick runs executeRewind for this player on the tick the
     * timer drops from 1 to 0.
     */
    private static ServerPlayer pendingPlayer = null;
    private static int rewindTimer = 0;

    /**
     * Non-null while a cutscene runs; onPlayerTick routes only this player's ticks into
     * handleCutsceneTick.
     */
    private static ServerPlayer cutscenePlayer = null;
    /**
     * Counts down from 180 (nine seconds at 20 ticks per second); handleCutsceneTick keys every
     * effect to its value.
     */
    private static int cutsceneTick = 0;

    /**
     * Set by spawnShadowClone, darkened during the cutscene, and discarded and cleared at teardown
     * or logout.
     */
    private static ShadowCloneEntity shadowClone = null;

    private static final Random RANDOM = new Random();

    private static final int MIN_TIME = 20 * 60;
    private static final int MAX_TIME = 20 * 120;

    /**
     * True from the cutscene start until its teardown or logout, which stops checkpoint checks and
     * the near-death trigger from running in that window; executeRewind lowers it briefly around
     * skill grants and restores it in a finally block.
     */
    public static boolean isRewindInProgress = false;
    /**
     * Each frozen entity with its no-AI, no-gravity and silent flags from before the freeze.
     */
    private static final Map<LivingEntity, boolean[]> frozenVictims = new HashMap<>();
    /**
     * The daylight cycle rule as it was when the cutscene began, put back at its teardown.
     */
    private static boolean daylightBeforeCutscene = true;
    /**
     * When non-null, handleCutsceneTick teleports the cutscene player here each tick and zeroes
     * their motion.
     */
    private static Vec3 lockedPosition;

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled; client copies of the event return here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        boolean hasEnvy = SkillUtils.hasSkill(player, ModSkills.ENVY.get()) ||
                SkillUtils.hasSkill(player, ModSkills.WITCH_OF_ENVY.get());

        CompoundTag data = player.getPersistentData();

        // An existing file on disk is kept, so logging in never overwrites an older checkpoint;
        // only players without a checkpoint file get one at their current state.
        if (hasEnvy && !data.contains(TAG_NEXT_SAVE)) {
            File file = new File(player.server.getWorldPath(LevelResource.ROOT).toFile(), "rbd_data/" + player.getUUID().toString() + ".dat");
            if (!file.exists()) {
                saveSnapshot(player);
            }
            scheduleNextCheckpoint(player);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The rewind fires on the tick the counter goes from 1 to 0; a timer already at 0 does
        // nothing, so pendingPlayer is only acted on once per arming.
        if (rewindTimer > 0) {
            rewindTimer--;

            if (rewindTimer == 0) {
                if (pendingPlayer != null) {
                    executeRewind(pendingPlayer);
                    // Invulnerability is dropped only after the rewind has moved the player.
                    pendingPlayer.setInvulnerable(false);
                    pendingPlayer = null;
                }
            }
        }
    }

    // Weighted random delay until the next checkpoint, from minutes up to a full day.
    public static void scheduleNextCheckpoint(ServerPlayer player) {
        long currentTotalTime = player.level().getGameTime();
        int randomDelay;

        // Roll 0–29 (30%) gives 5 min to 1 h (6,000–72,000 ticks), 30–79 (50%) 1–6 h, 80–94 (15%)
        // 6–12 h, 95–99 (5%) 12–24 h. For example, game time 100,000 with roll 42 and a drawn
        // delay of 90,000 stores 190,000.
        int roll = RANDOM.nextInt(100);

        if (roll < 30) {
            randomDelay = getRandomBetween(20 * 60 * 5, 20 * 60 * 60);
        } else if (roll < 80) {
            randomDelay = getRandomBetween(20 * 60 * 60, 20 * 60 * 60 * 6);
        } else if (roll < 95) {
            randomDelay = getRandomBetween(20 * 60 * 60 * 6, 20 * 60 * 60 * 12);
        } else {
            randomDelay = getRandomBetween(20 * 60 * 60 * 12, 20 * 60 * 60 * 24);
        }

        long nextSaveTime = currentTotalTime + randomDelay;
        player.getPersistentData().putLong(TAG_NEXT_SAVE, nextSaveTime);
    }

    /**
     * Returns a value in [min, max), since nextInt excludes its bound; an empty or inverted range
     * returns min, e.g. (6000, 72000) gives 6000 to 71999.
     */
    private static int getRandomBetween(int min, int max) {
        if (min >= max) return min;
        return min + RANDOM.nextInt(max - min);
    }

    @SubscribeEvent
    public static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Unlike login, this never writes a snapshot; it only schedules a checkpoint time when
        // none is stored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        boolean hasEnvy = SkillUtils.hasSkill(player, ModSkills.ENVY.get()) ||
                SkillUtils.hasSkill(player, ModSkills.WITCH_OF_ENVY.get());
        CompoundTag data = player.getPersistentData();

        if (hasEnvy && !data.contains(TAG_NEXT_SAVE)) {
            scheduleNextCheckpoint(player);
        }
    }

    /**
     * A player passes only when all conditions hold: on the ground, health above 10 (five hearts),
     * not burning or under water, not falling more than 3 blocks, not mid hurt animation, and no
     * mob hit in the last 200 ticks (10 seconds).
     */
    private static boolean isPlayerSafe(ServerPlayer p) {
        int combatTimeout = 200;
        boolean recentlyHitByMob = (p.tickCount - p.getLastHurtByMobTimestamp()) < combatTimeout;
        boolean currentlyHurting = p.hurtTime > 0;
        boolean isFalling = p.fallDistance > 3.0f;

        return p.onGround() &&
                p.getHealth() > 10.0f &&
                !p.isOnFire() &&
                !p.isUnderWater() &&
                !isFalling &&
                !recentlyHitByMob &&
                !currentlyHurting;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player instanceof ServerPlayer) {
            // Runs for every server player on every tick, before the cutscene and timer branches
            // can return early.
            SkillEvolution.tryEvolve((ServerPlayer) player,
                    ModSkills.ENVY.get(), ModSkills.WITCH_OF_ENVY.get(),
                    "Envy", "Witch of Envy");
        }
        if (player instanceof ServerPlayer serverPlayer) {
            CompoundTag data = serverPlayer.getPersistentData();

            // During the cutscene the cutscene player's ticks do nothing but advance it, so that
            // player's death timer and checkpoint checks pause until teardown.
            if (cutscenePlayer != null && cutscenePlayer.getUUID().equals(serverPlayer.getUUID())) {
                handleCutsceneTick(serverPlayer);
                return;
            }

            // A pending death timer also blocks checkpoint checks, so no checkpoint is written
            // between a death and its rewind.
            if (data.contains(TAG_DEATH_TIMER)) {
                int timer = data.getInt(TAG_DEATH_TIMER);
                // With the value 2 from triggerNormalRewind, the first tick stores 1 and the
                // second reaches 0 and rewinds.
                timer--;

                if (timer <= 0) {
                    // The key is removed before the rewind, so neither the rewind nor a snapshot
                    // taken during it sees a live timer; creative players keep their
                    // invulnerability.
                    data.remove(TAG_DEATH_TIMER);
                    if (!serverPlayer.isCreative()) {
                        serverPlayer.setInvulnerable(false);
                    }
                    executeRewind(serverPlayer);

                } else {
                    data.putInt(TAG_DEATH_TIMER, timer);
                }
                return;
            }

            // Checked once every 20 ticks of this player's own tickCount, so each player makes the
            // check at a different moment.
            if (serverPlayer.tickCount % 20 == 0) {
                if (isRewindInProgress) return;

                if (data.contains(TAG_NEXT_SAVE)) {
                    long nextSave = data.getLong(TAG_NEXT_SAVE);
                    long now = serverPlayer.level().getGameTime();

                    // One player's due time checks everyone online; the first player who fails
                    // isPlayerSafe postpones this player's checkpoint by 200 ticks (10 seconds)
                    // and no file is written.
                    if (now >= nextSave) {
                        boolean allPlayersSafe = true;
                        ServerPlayer unsafeCulprit = null;

                        for (ServerPlayer p : serverPlayer.server.getPlayerList().getPlayers()) {
                            if (!isPlayerSafe(p)) {
                                allPlayersSafe = false;
                                unsafeCulprit = p;
                                break;
                            }
                        }

                        if (allPlayersSafe) {
                            // Every online player gets a new file and a fresh independent due
                            // time, so one player's checkpoint resets the schedule of all others.
                            for (ServerPlayer p : serverPlayer.server.getPlayerList().getPlayers()) {
                                saveSnapshot(p);
                                scheduleNextCheckpoint(p);
                            }
                            // The journals are reset only after all snapshots are written, so they
                            // line up with the files just saved.
                            WorldJournal.clearJournal();
                            EntityJournal.captureGlobalEntities(serverPlayer.getServer());

                        } else {
                            data.putLong(TAG_NEXT_SAVE, now + 200);
                        }
                    }
                } else {
                    // Any player without the key gets a due time, Envy holder or not.
                    scheduleNextCheckpoint(serverPlayer);
                }
            }
        }
    }

    /**
     * Entry for a player without Envy who is ready for a first return; it needs no checkpoint on
     * disk, because it writes one when the file is missing.
     */
    public static void triggerFirstEnvyUnlockFromNearDeath(ServerPlayer player) {
        if (isRewindInProgress) return;

        File file = new File(player.server.getWorldPath(LevelResource.ROOT).toFile(),
                "rbd_data/" + player.getUUID().toString() + ".dat");

        if (!file.exists()) {
            saveSnapshot(player);
            scheduleNextCheckpoint(player);
        }

        // Puts the player back on their feet, since the death that led here is cancelled.
        player.setHealth(player.getMaxHealth());
        player.removeAllEffects();
        player.connection.send(new ClientboundStopSoundPacket(null, SoundSource.MUSIC));

        // executeRewind reads and removes this flag, grants Envy, and saves a fresh checkpoint.
        player.getPersistentData().putBoolean("rezero_grant_envy_after_first_rbd", true);

        startFirstDeathCutscene(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            File file = new File(player.server.getWorldPath(LevelResource.ROOT).toFile(), "rbd_data/" + player.getUUID().toString() + ".dat");

            // Both skills are checked separately; Witch of Envy takes the mastery point when a
            // player holds both.
            boolean hasEnvy = SkillUtils.hasSkill(player, ModSkills.ENVY.get());
            boolean hasWitchOfEnvy = SkillUtils.hasSkill(player, ModSkills.WITCH_OF_ENVY.get());

            if (!hasEnvy && !hasWitchOfEnvy) {
                // Only a player holding neither skill reaches this branch, and the near-death path
                // is skipped while a rewind is in progress.
                if (!isRewindInProgress && MelancholyAndVaingloryHandler.isReadyForFirstReturnByDeath(player)) {
                    event.setCanceled(true);
                    triggerFirstEnvyUnlockFromNearDeath(player);
                    return;
                }
            }
            if (hasEnvy || hasWitchOfEnvy) {
                CompoundTag data = player.getPersistentData();
                // Counted for every death of a holder before any cancel, even one where the rewind
                // does not happen.
                data.putInt(TAG_ENVY_RBD_DEATHS, data.getInt(TAG_ENVY_RBD_DEATHS) + 1);
                // With no checkpoint yet, the state at the moment of death becomes the checkpoint,
                // so the check below finds the file and the death is still cancelled.
                if (!file.exists()) {
                    saveSnapshot(player);
                    scheduleNextCheckpoint(player);
                }
            }
            if ((hasEnvy || hasWitchOfEnvy) && file.exists()) {
                event.setCanceled(true);
                player.setHealth(player.getMaxHealth());
                player.removeAllEffects();
                player.connection.send(new ClientboundStopSoundPacket(null, SoundSource.MUSIC));
                // A failed mastery grant is printed and swallowed, so the death is still cancelled
                // and the rewind still starts.
                try {
                    if (hasWitchOfEnvy) {
                        SkillAPI.getSkillsFrom(player).getSkill(ModSkills.WITCH_OF_ENVY.get())
                                .ifPresent(inst -> ModSkills.WITCH_OF_ENVY.get().addMasteryPoint(inst, player, 1));
                    } else {
                        SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ENVY.get())
                                .ifPresent(inst -> ModSkills.ENVY.get().addMasteryPoint(inst, player, 1));
                    }
                } catch (Exception e) { e.printStackTrace(); }

                CompoundTag data = player.getPersistentData();
                boolean hasDiedOnce = data.getBoolean(TAG_HAS_DIED_ONCE);

                if (!hasDiedOnce) {
                    startFirstDeathCutscene(player);
                } else {
                    triggerNormalRewind(player, data);
                }
            }
        }
    }

    /**
     * Slowness amplifier 254 (level 255) lasts 200 ticks, longer than the 180-tick cutscene;
     * blindness lasts 65 ticks. Both are hidden (no particles or icon), and every online player is
     * made invulnerable and has music and ambient sound stopped.
     */
    private static void startFirstDeathCutscene(ServerPlayer player) {
        isRewindInProgress = true;
        cutscenePlayer = player;
        cutsceneTick = 20 * 9;

        // The daylight rule is read before it is switched off, so teardown and logout can restore
        // it.
        daylightBeforeCutscene = player.level().getGameRules().getBoolean(GameRules.RULE_DAYLIGHT);
        player.level().getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, player.level().getServer());

        for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
            p.setInvulnerable(true);
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * 10, 254, false, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 65, 0, false, false, false));
            p.connection.send(new ClientboundStopSoundPacket(null, SoundSource.MUSIC));
            p.connection.send(new ClientboundStopSoundPacket(null, SoundSource.AMBIENT));
        }
        player.level().playSound(null, player.blockPosition(), ModSounds.HORROR_LURKING.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        spawnShadowClone(player);
    }

    /**
     * The clone stands 2 blocks ahead of the player along their yaw at the same Y; yaw 0 faces +Z,
     * so dx is -sin(yaw) and dz is cos(yaw). For example, yaw 90 gives dx -1 and dz about 0, which
     * puts it 2 blocks toward -X, facing the player. If spawning fails, the exception is printed
     * and shadowClone stays null, and every later use checks for null.
     */
    private static void spawnShadowClone(ServerPlayer player) {
        try {
            ServerLevel level = player.serverLevel();
            double dist = 2.0;
            double dx = -Math.sin(Math.toRadians(player.getYRot()));
            double dz = Math.cos(Math.toRadians(player.getYRot()));
            double spawnX = player.getX() + (dx * dist);
            double spawnZ = player.getZ() + (dz * dist);
            double spawnY = player.getY();

            if (ModEntities.SHADOW_CLONE != null && ModEntities.SHADOW_CLONE.get() != null) {
                ShadowCloneEntity shadow = ModEntities.SHADOW_CLONE.get().create(level);
                if (shadow != null) {
                    shadow.setPos(spawnX, spawnY, spawnZ);
                    shadow.setOwner(player.getUUID());
                    shadow.lookAt(EntityAnchorArgument.Anchor.EYES, player.position());
                    level.addFreshEntity(shadow);
                    shadowClone = shadow;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleCutsceneTick(ServerPlayer player) {
        if (player.level().isClientSide()) return;

        if (lockedPosition != null) {
            player.teleportTo(lockedPosition.x, lockedPosition.y, lockedPosition.z);
            player.setDeltaMovement(0, 0, 0);
        }

        // Decremented before any check, so the first call sees 179 and ticks 179 to 126 only hold
        // the position lock.
        cutsceneTick--;

        // This empty title is sent on every pass of tick 120, including ones where the range
        // branch below does not apply.
        if (cutsceneTick == 120) {
            player.connection.send(new ClientboundSetTitleTextPacket(Component.empty()));
        }

        boolean triggerPulse = false;
        boolean triggerRelax = false;
        boolean isPanicMode = false;

        // Calm phase, ticks 125 to 61. Gray screen and time stop begin at 122, blindness and
        // darkness are removed at 120, and pulses fire at 120, 100 and 80, with relaxes at 110, 90
        // and 70.
        if (cutsceneTick <= 125 && cutsceneTick > 60) {
            if (cutsceneTick == 122) {
                PacketDistributor.sendToAllPlayers(new GrayScalePacket(true));
                toggleTimeStop(player, true);
            }
            if (cutsceneTick == 120) {
                player.removeEffect(MobEffects.BLINDNESS);
                player.removeEffect(MobEffects.DARKNESS);
            }

            if (cutsceneTick <= 120) {
                if (cutsceneTick % 20 == 0) triggerPulse = true;
                if (cutsceneTick % 20 == 10) triggerRelax = true;
            }

            if (cutsceneTick <= 120) {
                int ticksPassed = 120 - cutsceneTick;
                // Darkness grows by 1.7 per tick after 120 and is capped at 100: tick 100 gives
                // 34, tick 62 gives 98, and tick 61 gives 100.3, truncated to 100.
                int darkness = (int) (ticksPassed * 1.7f);
                if (darkness > 100) darkness = 100;
                if (shadowClone != null) shadowClone.setDarkness(darkness);
            }

        } else if (cutsceneTick <= 60 && cutsceneTick > 0) {
            isPanicMode = true;

            if (cutsceneTick % 10 == 0) triggerPulse = true;
            if (cutsceneTick % 10 == 5) triggerRelax = true;

            if (shadowClone != null) {
                shadowClone.setDarkness(100);
            }

            if (cutsceneTick == 60) {
                player.connection.send(new ClientboundSetTitleTextPacket(Component.empty()));
                player.connection.send(new ClientboundSetActionBarTextPacket(Component.empty()));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.empty()));
            }
        }

        if (triggerPulse) {
            // Calm pulses play at pitch 1.0 and panic pulses at 1.25; each listener gets the
            // heartbeat at their own position.
            float pitch = isPanicMode ? 1.25f : 1.0f;
            for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
                p.connection.send(new ClientboundSoundPacket(ModSounds.HEARTBEAT, SoundSource.PLAYERS, p.getX(), p.getY(), p.getZ(), 1.0f, pitch, p.getRandom().nextLong()));
                PacketDistributor.sendToPlayer(p, new WindowPulsePacket(1));
            }
        }
        if (triggerRelax) {
            for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(p, new WindowPulsePacket(2));
            }
        }
        // Teardown order: unfreeze, remove the clone, and drop invulnerability except for creative
        // and spectator players. Then daylight is restored, the rewind runs, and every online
        // player is marked as having died once (after the rewind, which puts back older data).
        // isRewindInProgress is cleared last, so no checkpoint can run in the middle of the rewind.
        if (cutsceneTick <= 0) {
            PacketDistributor.sendToAllPlayers(new WindowPulsePacket(3));
            PacketDistributor.sendToAllPlayers(new GrayScalePacket(false));
            toggleTimeStop(player, false);

            if (shadowClone != null) {
                shadowClone.discard();
            }
            cutscenePlayer = null;
            shadowClone = null;

            for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
                if (!p.isCreative() && !p.isSpectator()) {
                    p.setInvulnerable(false);
                }
            }
            player.serverLevel().getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(daylightBeforeCutscene, player.serverLevel().getServer());
            executeRewind(player);
            for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
                p.getPersistentData().putBoolean(TAG_HAS_DIED_ONCE, true);
            }
            isRewindInProgress = false;
        }
    }

    /**
     * Scans a box of 97 by 25 by 97 blocks (235,225 positions) around the dead player. Each
     * non-empty fluid gets a tick scheduled one tick later and a neighbour update on itself, so it
     * works out its flow again on a later tick, after the rollback that executeRewind performs
     * after this call.
     */
    private static void wakeupFluids(ServerLevel level, BlockPos center) {
        int hRadius = 48;
        int vRadius = 12;

        BlockPos.betweenClosedStream(
                center.offset(-hRadius, -vRadius, -hRadius),
                center.offset(hRadius, vRadius, hRadius)
        ).forEach(pos -> {
            FluidState fluid = level.getFluidState(pos);
            if (!fluid.isEmpty()) {
                level.scheduleTick(pos, fluid.getType(), 1);
                level.neighborChanged(pos, level.getBlockState(pos).getBlock(), pos);
            }
        });
    }

    /**
     * Invulnerability covers the two-tick wait; onPlayerTick lifts it again for non-creative
     * players when the timer runs out.
     */
    private static void triggerNormalRewind(ServerPlayer player, CompoundTag data) {
        player.level().playSound(null, player.blockPosition(), com.pelromex.rezerotensura.registry.ModSounds.RETURN_BY_DEATH.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        data.putInt(TAG_DEATH_TIMER, 2);
        player.setInvulnerable(true);
    }

    private static void executeRewind(ServerPlayer deadPlayer) {
        try {
            CompoundTag deadPlayerData = deadPlayer.getPersistentData();
            File file = new File(deadPlayer.server.getWorldPath(LevelResource.ROOT).toFile(),
                    "rbd_data/" + deadPlayer.getUUID().toString() + ".dat");

            // Without the dead player's own file nothing is rolled back; only this file supplies
            // time, weather and the shared inventory.
            if (!file.exists()) return;

            CompoundTag referenceSnapshot = NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
            MinecraftServer server = deadPlayer.getServer();
            ServerLevel serverLevel = deadPlayer.serverLevel();
            ServerLevel targetTimeLevel = server.overworld();
            if (targetTimeLevel != null) {
                // Day time and weather both go to the overworld, where saveSnapshot read them.
                long savedTime = referenceSnapshot.getLong("dayTime");
                targetTimeLevel.setDayTime(savedTime);
            }
            wakeupFluids(deadPlayer.serverLevel(), deadPlayer.blockPosition());
            server.execute(() -> {
                ServerLevel overworld = server.overworld();
                boolean wasRaining = referenceSnapshot.contains("isRaining") && referenceSnapshot.getBoolean("isRaining");
                boolean wasThundering = referenceSnapshot.contains("isThundering") && referenceSnapshot.getBoolean("isThundering");
                // Older snapshots without rainLevel fall back to 1.0 when raining and 0.0 when
                // clear.
                float savedRainLevel = referenceSnapshot.contains("rainLevel") ? referenceSnapshot.getFloat("rainLevel") : (wasRaining ? 1.0f : 0.0f);
                int savedRainTime = referenceSnapshot.getInt("rainTime");
                int savedClearTime = referenceSnapshot.getInt("clearWeatherTime");
                if (wasRaining) {
                    // A stored duration of 0 or less becomes 24,000 ticks; the packets that follow
                    // sync clients to the restored weather.
                    overworld.setWeatherParameters(0, (savedRainTime > 0 ? savedRainTime : 24000), true, wasThundering);
                    overworld.setRainLevel(savedRainLevel);
                    server.getPlayerList().broadcastAll(new ClientboundGameEventPacket(ClientboundGameEventPacket.START_RAINING, 0));
                    server.getPlayerList().broadcastAll(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, savedRainLevel));
                } else {
                    overworld.setWeatherParameters((savedClearTime > 0 ? savedClearTime : 24000), 0, false, false);
                    overworld.setRainLevel(0.0f);
                    overworld.setThunderLevel(0.0f);
                    server.getPlayerList().broadcastAll(new ClientboundGameEventPacket(ClientboundGameEventPacket.STOP_RAINING, 0));
                    server.getPlayerList().broadcastAll(new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, 0.0f));
                }
            });
            WorldJournal.performRollback(server);
            EntityJournal.restoreGlobalEntities(server);
            // With the shared inventory enabled, every shared slot is emptied and then refilled
            // from the dead player's saved inventory list.
            if (IsengConfig.COMMON.enableSharedInventory.get()) {
                SharedData sharedData = SharedData.get(serverLevel);
                ListTag invTag = referenceSnapshot.getList("inventory", Tag.TAG_COMPOUND);
                for (int i = 0; i < sharedData.items.size(); i++) sharedData.items.set(i, ItemStack.EMPTY);
                for (int i = 0; i < invTag.size(); i++) {
                    CompoundTag itemTag = invTag.getCompound(i);
                    // Slot is stored as a signed byte, so & 255 maps it to 0–255: the vanilla
                    // offhand slot 150 is stored as -106 and comes back as 150; slots beyond the
                    // shared list's size are skipped.
                    int slot = itemTag.getByte("Slot") & 255;
                    if (slot < sharedData.items.size()) sharedData.items.set(slot, ItemStack.parseOptional(serverLevel.registryAccess(), itemTag));
                }
                sharedData.setDirty();
            }
            // Taken before the per-player rollback, which can replace the dead player's skills
            // with the snapshot's list.
            boolean hadEnvyBeforeRewind = SkillUtils.hasSkill(deadPlayer, ModSkills.ENVY.get());
            boolean hadWitchOfEnvyBeforeRewind = SkillUtils.hasSkill(deadPlayer, ModSkills.WITCH_OF_ENVY.get());
            int savedRbdDeaths = deadPlayerData.getInt(TAG_ENVY_RBD_DEATHS);
            // -1 marks no Envy instance, so the later comparison can never lower mastery.
            double savedEnvyMastery = -1.0;
            ManasSkillInstance envyInstBefore = SkillUtils.getSkillOrNull(deadPlayer, ModSkills.ENVY.get());
            if (envyInstBefore != null) savedEnvyMastery = envyInstBefore.getMastery();
            // Either the near-death path set the flag or the player held neither skill before the
            // rewind.
            boolean grantEnvyAfterFirstRbd = deadPlayerData.getBoolean("rezero_grant_envy_after_first_rbd")
                    || (!hadEnvyBeforeRewind && !hadWitchOfEnvyBeforeRewind);
            // Each online player is rolled back with their own file, and players without one are
            // skipped. Resistance V and fire resistance are given for 200 ticks after they are
            // moved.
            for (ServerPlayer target : server.getPlayerList().getPlayers()) {
                File targetFile = new File(deadPlayer.server.getWorldPath(LevelResource.ROOT).toFile(),
                        "rbd_data/" + target.getUUID().toString() + ".dat");
                if (!targetFile.exists()) continue;
                CompoundTag targetSnapshot = NbtIo.readCompressed(targetFile.toPath(), NbtAccounter.unlimitedHeap());
                rollbackIndividualPlayer(target, targetSnapshot);
                target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 4, false, false, true));
                target.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 0, false, false, true));
            }
            if (savedRbdDeaths > 0) deadPlayer.getPersistentData().putInt(TAG_ENVY_RBD_DEATHS, savedRbdDeaths);
            deadPlayer.getPersistentData().putBoolean(TAG_HAS_DIED_ONCE, true);
            // A player who held Envy but not Witch of Envy gets Envy back if the snapshot removed
            // it, and gets the mastery from before the rewind if that was higher, e.g. 40 before
            // and 25 in the snapshot leaves 40.
            if (hadEnvyBeforeRewind && !SkillUtils.hasSkill(deadPlayer, ModSkills.WITCH_OF_ENVY.get())) {
                boolean prevRewind = isRewindInProgress;
                isRewindInProgress = false;
                try {
                    if (!SkillUtils.hasSkill(deadPlayer, ModSkills.ENVY.get())) {
                        MelancholyAndVaingloryHandler.grantSkillToPlayer(deadPlayer, ModSkills.ENVY.get());
                    }
                    ManasSkillInstance envyInstAfter = SkillUtils.getSkillOrNull(deadPlayer, ModSkills.ENVY.get());
                    if (envyInstAfter != null && savedEnvyMastery > envyInstAfter.getMastery()) {
                        envyInstAfter.setMastery(savedEnvyMastery);
                        SkillAPI.getSkillsFrom(deadPlayer).markDirty();
                    }
                } finally {
                    isRewindInProgress = prevRewind;
                }
            }
            // First-return grant: the flag is removed, Envy is granted, and a new snapshot is
            // saved, so the checkpoint on disk already holds the new skill.
            if (grantEnvyAfterFirstRbd) {
                deadPlayer.getPersistentData().remove("rezero_grant_envy_after_first_rbd");
                deadPlayer.getPersistentData().putBoolean(TAG_HAS_DIED_ONCE, true);

                boolean prevRewind = isRewindInProgress;
                isRewindInProgress = false;
                try {
                    MelancholyAndVaingloryHandler.grantSkillToPlayer(deadPlayer, ModSkills.ENVY.get());
                } finally {
                    isRewindInProgress = prevRewind;
                }

                saveSnapshot(deadPlayer);
            }
            // Runs after every rewind that got this far; any exception in the steps above is
            // printed and the remaining steps are skipped.
            scheduleNextCheckpoint(deadPlayer);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Writes the player's full checkpoint file, replacing the previous one at the same path.
     */
    public static void saveSnapshot(ServerPlayer player) {
        CompoundTag snapshot = new CompoundTag();
        snapshot.putDouble("x", player.getX());
        snapshot.putDouble("y", player.getY());
        snapshot.putDouble("z", player.getZ());
        snapshot.putFloat("yRot", player.getYRot());
        snapshot.putFloat("xRot", player.getXRot());
        snapshot.putString("dimension", player.level().dimension().location().toString());

        // Time and weather always come from the overworld, whatever dimension the player is in.
        ServerLevel overworld = player.server.overworld();
        snapshot.putLong("dayTime", overworld.getDayTime());
        // Partial tick 1.0 reads the current rain and thunder levels rather than an interpolated
        // value.
        snapshot.putFloat("rainLevel", overworld.getRainLevel(1.0F));
        snapshot.putFloat("thunderLevel", overworld.getThunderLevel(1.0F));
        snapshot.putBoolean("isRaining", overworld.isRaining());
        snapshot.putBoolean("isThundering", overworld.isThundering());

        LevelData levelData = overworld.getLevelData();
        if (levelData instanceof ServerLevelData serverData) {
            snapshot.putInt("rainTime", serverData.getRainTime());
            snapshot.putInt("thunderTime", serverData.getThunderTime());
            snapshot.putInt("clearWeatherTime", serverData.getClearWeatherTime());
        }

        // Only non-empty ender chest slots are written, each with its index as a Slot byte.
        ListTag enderList = new ListTag();
        PlayerEnderChestContainer enderInv = player.getEnderChestInventory();
        for (int i = 0; i < enderInv.getContainerSize(); i++) {
            ItemStack stack = enderInv.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putByte("Slot", (byte) i);
                stack.save(player.registryAccess(), itemTag);
                enderList.add(itemTag);
            }
        }
        snapshot.put("enderChest", enderList);

        ListTag inventoryTag = new ListTag();
        player.getInventory().save(inventoryTag);
        snapshot.put("inventory", inventoryTag);

        snapshot.putInt("foodLevel", player.getFoodData().getFoodLevel());
        snapshot.putFloat("saturation", player.getFoodData().getSaturationLevel());

        snapshot.putInt("xpLevel", player.experienceLevel);
        snapshot.putFloat("xpProgress", player.experienceProgress);
        snapshot.putInt("xpTotal", player.totalExperience);

        // Whole NBT subtrees of the live player are copied, so the rollback can write them back in
        // one load.
        CompoundTag fullNbt = new CompoundTag();
        player.saveWithoutId(fullNbt);

        if (fullNbt.contains("attachments")) snapshot.put("saved_attachments", fullNbt.get("attachments").copy());
        if (fullNbt.contains("Attributes")) snapshot.put("saved_attributes", fullNbt.get("Attributes").copy());
        // A checkpoint never carries the death timer, or each rewind would schedule the next.
        if (fullNbt.contains("ForgeData")) { CompoundTag forgeData = fullNbt.getCompound("ForgeData").copy(); forgeData.remove(TAG_DEATH_TIMER); snapshot.put("saved_forge_data", forgeData); }
        if (fullNbt.contains("ForgeCaps")) snapshot.put("saved_forge_caps", fullNbt.get("ForgeCaps").copy());
        if (fullNbt.contains("ManasCoreStorage")) snapshot.put("saved_manascore_storage", fullNbt.get("ManasCoreStorage").copy());

        // The race is stored both as an id and as full instance NBT; the rollback prefers the NBT
        // when it is present.
        Races races = RaceAPI.getRaceFrom(player);
        if (races != null && races.getRace().isPresent()) {
            ManasRaceInstance raceInst = races.getRace().get();
            snapshot.putString("saved_race_id", raceInst.getRaceId().toString());
            snapshot.put("saved_race_nbt", raceInst.toNBT());
        }
        snapshot.putDouble("saved_max_ep", EnergyHelper.getMaxEP(player));
        snapshot.putDouble("saved_max_aura", EnergyHelper.getMaxAura(player));
        snapshot.putDouble("saved_max_magicule", EnergyHelper.getMaxMagicule(player));


        // Without an existence storage none of these keys are written, and the rollback's key
        // checks then skip restoring them.
        IExistence ex = TensuraStorages.getExistenceFrom(player);
        if (ex != null) {
            snapshot.putDouble("saved_current_aura", ex.getAura());
            snapshot.putDouble("saved_current_magicule", ex.getMagicule());
            snapshot.putDouble("saved_gained_ep", ex.getGainedEP());
            snapshot.putDouble("saved_spiritual_health", ex.getSpiritualHealth());

            snapshot.putBoolean("saved_demon_lord_seed", ex.isDemonLordSeed());
            snapshot.putBoolean("saved_true_demon_lord", ex.isTrueDemonLord());
            snapshot.putBoolean("saved_hero_egg", ex.isHeroEgg());
            snapshot.putBoolean("saved_true_hero", ex.isTrueHero());
            snapshot.putBoolean("saved_blessed", ex.isBlessed());

            snapshot.putInt("saved_soul_points", ex.getSoulPoints());
            snapshot.putInt("saved_human_kill", ex.getHumanKill());
            snapshot.putBoolean("saved_spiritual_form", ex.isSpiritualForm());
        }

        io.github.manasmods.tensura.storage.ability.IAbility ability = TensuraStorages.getAbilityFrom(player);
        if (ability instanceof io.github.manasmods.tensura.storage.ability.AbilityStorage abilityStorage) {
            CompoundTag abilityTag = new CompoundTag();
            abilityStorage.save(abilityTag);
            snapshot.put("saved_ability_presets", abilityTag);
        }

        // Every learned skill instance is saved, and the rollback treats this list as the full
        // skill set.
        Skills skills = SkillAPI.getSkillsFrom(player);
        if (skills != null) {
            ListTag skillList = new ListTag();
            for (ManasSkillInstance inst : skills.getLearnedSkills()) {
                skillList.add(inst.toNBT());
            }
            snapshot.put("saved_skills", skillList);
        }
        try {
            File dir = new File(player.server.getWorldPath(LevelResource.ROOT).toFile(), "rbd_data");
            // Creates rbd_data on first use; a failed write is printed and swallowed.
            dir.mkdirs();
            File file = new File(dir, player.getUUID().toString() + ".dat");
            NbtIo.writeCompressed(snapshot, file.toPath());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * If the cutscene player logs out, the cutscene is cancelled without the rewind: the gray
     * screen (once shown), the time stop, invulnerability and the daylight rule are undone as at
     * its end, the cutscene state is cleared and the clone removed. Any other player leaving
     * mid-scene loses the scene's invulnerability and freeze.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (cutscenePlayer != null && cutscenePlayer.getUUID().equals(player.getUUID())) {
                if (cutsceneTick <= 122) PacketDistributor.sendToAllPlayers(new GrayScalePacket(false));
                toggleTimeStop(player, false);
                for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
                    if (!p.isCreative() && !p.isSpectator()) {
                        p.setInvulnerable(false);
                    }
                }
                player.serverLevel().getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(daylightBeforeCutscene, player.serverLevel().getServer());
                isRewindInProgress = false;
                cutscenePlayer = null;
                cutsceneTick = 0;
                if (shadowClone != null) {
                    shadowClone.discard();
                    shadowClone = null;
                }
            } else if (cutscenePlayer != null) {
                // Another player leaving mid-scene is saved as the teardown would leave them.
                if (!player.isCreative() && !player.isSpectator()) player.setInvulnerable(false);
                boolean[] was = frozenVictims.remove(player);
                if (was != null) { player.setNoGravity(was[1]); player.setSilent(was[2]); }
            }
        }
    }

    private static void rollbackIndividualPlayer(ServerPlayer target, CompoundTag snapshot) {
        // Clears riding, sleeping, open containers, effects, fire and arrows, and fills health and
        // air, before the player is moved.
        target.stopRiding(); target.stopSleeping(); target.closeContainer();
        target.setHealth(target.getMaxHealth());
        target.removeAllEffects();
        target.setAirSupply(target.getMaxAirSupply());
        target.setRemainingFireTicks(0); target.setArrowCount(0);

        double x = snapshot.getDouble("x"); double y = snapshot.getDouble("y"); double z = snapshot.getDouble("z");
        float yRot = snapshot.contains("yRot") ? snapshot.getFloat("yRot") : target.getYRot();
        float xRot = snapshot.contains("xRot") ? snapshot.getFloat("xRot") : target.getXRot();
        String dimString = snapshot.getString("dimension");
        ResourceKey<Level> dimKey = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimString));
        ServerLevel targetLevel = target.server.getLevel(dimKey);

        // An unknown dimension key leaves the player in their current level, moved only to the
        // saved coordinates.
        if (targetLevel != null) target.teleportTo(targetLevel, x, y, z, yRot, xRot);
        else target.connection.teleport(x, y, z, yRot, xRot);

        target.getInventory().clearContent();
        target.getInventory().load(snapshot.getList("inventory", Tag.TAG_COMPOUND));

        // The ender chest is emptied even when the snapshot has no enderChest list.
        target.getEnderChestInventory().clearContent();
        if (snapshot.contains("enderChest")) {
            ListTag enderList = snapshot.getList("enderChest", Tag.TAG_COMPOUND);
            PlayerEnderChestContainer enderInv = target.getEnderChestInventory();
            for (int i = 0; i < enderList.size(); i++) {
                CompoundTag itemTag = enderList.getCompound(i);
                int slot = itemTag.getByte("Slot") & 255;
                if (slot < enderInv.getContainerSize()) {
                    enderInv.setItem(slot, ItemStack.parseOptional(target.registryAccess(), itemTag));
                }
            }
        }

        // The inventory and XP are synced to the client explicitly, since the direct writes above
        // do not send updates.
        target.inventoryMenu.broadcastChanges();
        target.inventoryMenu.sendAllDataToRemote();
        target.getInventory().setChanged();
        target.experienceLevel = snapshot.getInt("xpLevel");
        target.experienceProgress = snapshot.getFloat("xpProgress");
        target.totalExperience = snapshot.getInt("xpTotal");
        target.connection.send(new ClientboundSetExperiencePacket(target.experienceProgress, target.totalExperience, target.experienceLevel));

        if (snapshot.contains("foodLevel")) {
            target.getFoodData().setFoodLevel(snapshot.getInt("foodLevel"));
            target.getFoodData().setSaturation(snapshot.getFloat("saturation"));
        }

        boolean hasWitchOfEnvy = SkillUtils.hasSkill(target, ModSkills.WITCH_OF_ENVY.get());
        boolean hasRegularEnvy = SkillUtils.hasSkill(target, ModSkills.ENVY.get());
        // Only regular Envy holders without Witch of Envy get their stats, race, skills and
        // abilities reset. Witch holders and players without either skill still get their
        // position, inventories, XP, food and forge data put back. The check uses the skills held
        // before the restore.
        boolean shouldResetStats = hasRegularEnvy && !hasWitchOfEnvy;
        // The live NBT is edited in memory and loaded once at the end, and only when a subtree was
        // replaced.
        CompoundTag currentNBT = new CompoundTag();
        target.saveWithoutId(currentNBT);
        boolean modified = false;
        if (shouldResetStats) {
            if (snapshot.contains("saved_attachments")) { currentNBT.put("attachments", snapshot.get("saved_attachments").copy()); modified = true; }
            if (snapshot.contains("saved_attributes")) { currentNBT.put("Attributes", snapshot.get("saved_attributes").copy()); modified = true; }
            if (snapshot.contains("saved_manascore_storage")) { currentNBT.put("ManasCoreStorage", snapshot.get("saved_manascore_storage").copy()); modified = true; }
            // Both maximum energy bases are restored only when saved_max_aura exists, and each is
            // skipped if the attribute is missing.
            if (snapshot.contains("saved_max_aura")) {
                AttributeInstance auraAttr = target.getAttribute(TensuraAttributes.MAX_AURA);
                if (auraAttr != null) auraAttr.setBaseValue(snapshot.getDouble("saved_max_aura"));

                AttributeInstance magAttr = target.getAttribute(TensuraAttributes.MAX_MAGICULE);
                if (magAttr != null) magAttr.setBaseValue(snapshot.getDouble("saved_max_magicule"));
            }

            IExistence exTarget = TensuraStorages.getExistenceFrom(target);
            if (exTarget != null) {
                // Each group needs one marker key, so snapshots written without existence data
                // leave those values untouched.
                if (snapshot.contains("saved_current_magicule")) {
                    exTarget.setAura(snapshot.getDouble("saved_current_aura"));
                    exTarget.setMagicule(snapshot.getDouble("saved_current_magicule"));
                    exTarget.setGainedEP(snapshot.getDouble("saved_gained_ep"));
                    exTarget.setSpiritualHealth(snapshot.getDouble("saved_spiritual_health"));
                }
                if (snapshot.contains("saved_true_demon_lord")) {
                    exTarget.setDemonLordSeed(snapshot.getBoolean("saved_demon_lord_seed"));
                    exTarget.setTrueDemonLord(snapshot.getBoolean("saved_true_demon_lord"));
                    exTarget.setHeroEgg(snapshot.getBoolean("saved_hero_egg"));
                    exTarget.setTrueHero(snapshot.getBoolean("saved_true_hero"));
                    exTarget.setBlessed(snapshot.getBoolean("saved_blessed"));

                    exTarget.setSoulPoints(snapshot.getInt("saved_soul_points"));
                    exTarget.setHumanKill(snapshot.getInt("saved_human_kill"));
                    exTarget.setSpiritualForm(snapshot.getBoolean("saved_spiritual_form"));
                }
                exTarget.markDirty();
            }

            if (snapshot.contains("saved_race_id")) {
                try {
                    Races targetRaces = RaceAPI.getRaceFrom(target);
                    if (targetRaces != null) {
                        // A full instance is restored when its NBT was saved; otherwise the race
                        // is set from the id alone. Tracked evolution is cleared in both cases.
                        if (snapshot.contains("saved_race_nbt")) {
                            ManasRaceInstance restoredInstance = ManasRaceInstance.fromNBT(snapshot.getCompound("saved_race_nbt"));
                            targetRaces.setRace(restoredInstance, false, false, null);
                        } else {
                            ResourceLocation raceId = ResourceLocation.parse(snapshot.getString("saved_race_id"));
                            targetRaces.setRace(raceId, false, null);
                        }
                        targetRaces.markDirty();
                    }
                    ITensuraPlayer playerData = TensuraStorages.getPlayerDataFrom(target);
                    if (playerData != null) {
                        playerData.setTrackedEvolution(null);
                        playerData.markDirty();
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }

            if (snapshot.contains("saved_skills")) {
                try {
                    Skills targetSkills = SkillAPI.getSkillsFrom(target);
                    if (targetSkills != null) {
                        ListTag savedSkillList = snapshot.getList("saved_skills", Tag.TAG_COMPOUND);

                        // First pass collects the saved skill ids; entries that fail to parse are
                        // skipped silently.
                        Set<ResourceLocation> savedSkillIds = new HashSet<>();
                        for (int i = 0; i < savedSkillList.size(); i++) {
                            CompoundTag skillTag = savedSkillList.getCompound(i);
                            try {
                                ManasSkillInstance inst = ManasSkillInstance.fromNBT(skillTag);
                                savedSkillIds.add(inst.getSkillId());
                            } catch (Exception e) {}
                        }
                        // The copy lets forgetSkill change the learned set while the loop runs.
                        // For example, current {A, B, C} against saved {A, B} forgets C, then A
                        // and B are relearned with their saved state.
                        List<ManasSkillInstance> currentLearned = new ArrayList<>(targetSkills.getLearnedSkills());
                        for (ManasSkillInstance cur : currentLearned) {
                            if (!savedSkillIds.contains(cur.getSkillId())) {
                                targetSkills.forgetSkill(cur.getSkillId(), null);
                            }
                        }

                        for (int i = 0; i < savedSkillList.size(); i++) {
                            CompoundTag skillTag = savedSkillList.getCompound(i);
                            try {
                                ManasSkillInstance inst = ManasSkillInstance.fromNBT(skillTag);
                                targetSkills.learnSkill(inst, null);
                                targetSkills.updateSkill(inst, true);
                            } catch (Exception e) {}
                        }
                        targetSkills.markDirty();
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            if (snapshot.contains("saved_ability_presets")) {
                try {
                    io.github.manasmods.tensura.storage.ability.IAbility targetAbility = TensuraStorages.getAbilityFrom(target);
                    if (targetAbility instanceof AbilityStorage abilityStorage) {
                        abilityStorage.load(snapshot.getCompound("saved_ability_presets"));
                        targetAbility.markDirty();
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            // Discards armor stands within 64 blocks of the player's new position whose persistent
            // data names this player under that key.
            List<ArmorStand> hands = target.level().getEntitiesOfClass(ArmorStand.class, target.getBoundingBox().inflate(64.0),
                    stand -> stand.getPersistentData().contains("rezero_sloth_passive_hand_owner") &&
                            stand.getPersistentData().getUUID("rezero_sloth_passive_hand_owner").equals(target.getUUID()));

            for (ArmorStand h : hands) {
                h.discard();
            }
        }
        // Forge data and caps are restored for every rolled-back player, whatever skills they
        // hold.
        if (snapshot.contains("saved_forge_data")) { currentNBT.put("ForgeData", snapshot.get("saved_forge_data").copy()); modified = true; }
        if (snapshot.contains("saved_forge_caps")) { currentNBT.put("ForgeCaps", snapshot.get("saved_forge_caps").copy()); modified = true; }
        if (modified) target.load(currentNBT);

        if (targetLevel != null) {
            targetLevel.playSound(null, x, y, z, com.pelromex.rezerotensura.registry.ModSounds.RETURN_BY_DEATH.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        }
    }

    /**
     * Freezes living entities within 50 blocks, except the player and shadow clones. Mobs also
     * lose AI, and other entities only lose gravity and sound. Unfreezing puts back the flags each
     * had before, and touches only entities that are still alive.
     */
    private static void toggleTimeStop(ServerPlayer player, boolean freeze) {
        if (freeze) {
            // A new freeze drops any earlier entries, so only the latest freeze can be undone.
            frozenVictims.clear();
            List<LivingEntity> entities = player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(50.0));
            for (LivingEntity entity : entities) {
                if (entity == player || entity instanceof ShadowCloneEntity) continue;
                // Array layout: index 0 is the AI-off flag (false for non-mobs), 1 is no-gravity,
                // 2 is silent.
                frozenVictims.put(entity, new boolean[]{entity instanceof Mob mob && mob.isNoAi(), entity.isNoGravity(), entity.isSilent()});
                if (entity instanceof Mob mob) mob.setNoAi(true);
                entity.setNoGravity(true); entity.setSilent(true);
            }
        } else {
            for (LivingEntity entity : frozenVictims.keySet()) {
                boolean[] was = frozenVictims.get(entity);
                if (entity != null && entity.isAlive()) {
                    if (entity instanceof Mob mob) mob.setNoAi(was[0]);
                    entity.setNoGravity(was[1]); entity.setSilent(was[2]);
                }
            }
            // Dead or removed entities are skipped but still cleared from the map.
            frozenVictims.clear();
        }
    }

    /**
     * Whole seconds only, by integer division, and at most two units: 74,500 ticks is 3,725 s,
     * shown as "1 hour 2 minutes" with seconds dropped; under 20 ticks gives "0 seconds".
     */
    private static String formatTime(long ticks) {
        long totalSeconds = ticks / 20;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(" hour").append(hours != 1 ? "s" : "");
            if (minutes > 0) sb.append(" ").append(minutes).append(" minute").append(minutes != 1 ? "s" : "");
        } else if (minutes > 0) {
            sb.append(minutes).append(" minute").append(minutes != 1 ? "s" : "");
            if (seconds > 0) sb.append(" ").append(seconds).append(" second").append(seconds != 1 ? "s" : "");
        } else {
            sb.append(seconds).append(" second").append(seconds != 1 ? "s" : "");
        }
        return sb.toString();
    }
}
