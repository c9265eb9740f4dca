/*
 * Implements a wrath skill set through NeoForge event subscribers plus one Architectury
 * spiritual-hurt listener, which registerArchitecturyEvents must add once. A toggled wrath skill
 * mirrors damage its holder takes onto nearby entities within a selectable range. A toggled Witch
 * of Wrath holder cannot hurt others: their hits instead heal and knock back the victim and, at
 * most once per 20 ticks, call down a random disaster nearby. Key presses cycle the range or a
 * SoulWashing emotion; while SoulWashing is on, each player tick stamps nearby mobs with an
 * expiry, emotion and caster UUID, and the mob tick, targeting and damage handlers read that stamp
 * to make mobs flee, fight other mobs or stay passive. Two thread-local flags mark damage this
 * class deals itself so its own handlers do not redirect it again, and credited villager deaths
 * raise a counter before retrying evolution.
 */
package net.pririrex.iseng.events;

import com.pelromex.rezerotensura.entity.SinArchbishopBossEntity;
import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.skills.SkillEvolution;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class WrathSkillHandler {

    /**
     * Keys in the player's persistent data: the toggle, the index into RANGES, the chosen emotion,
     * whether SoulWashing is on, the villager kill count, the tick of the last action-bar message
     * and the tick of the last disaster.
     */
    public static final String TAG_WRATH_TOGGLE = "rezero_wrath_toggle";
    public static final String TAG_WRATH_RANGE_INDEX = "rezero_wrath_range_idx";
    public static final String TAG_WRATH_EMOTION = "rezero_wrath_emotion";
    public static final String TAG_WRATH_SOULWASH_ACTIVE = "rezero_wrath_soulwash_active";
    public static final String TAG_WRATH_VILLAGER_KILLS = "rezero_wrath_villager_kills";
    public static final String TAG_WRATH_LAST_MSG_TICK = "rezero_wrath_last_msg_tick";
    public static final String TAG_LAST_DISASTER_TICK = "rezero_wrath_last_disaster";

    /**
     * Keys written on each affected mob: the game tick the effect ends, the emotion it follows and
     * the UUID of the player who applied it.
     */
    public static final String TAG_SOULWASH_UNTIL = "rezero_wrath_soulwash_until";
    public static final String TAG_SOULWASH_EMOTION = "rezero_wrath_soulwash_emotion";
    public static final String TAG_SOULWASH_CASTER = "rezero_wrath_soulwash_caster";

    /**
     * Selectable radii in blocks; the saved index cycles through these six values, and any saved
     * index outside them falls back to the first, 5.
     */
    public static final int[] RANGES = {5, 10, 20, 30, 40, 50};
    /**
     * Emotion codes run 0 to 2; handleSkillPressed cycles them with modulo 3, so the values must
     * stay contiguous from zero.
     */
    public static final int EMOTION_FEAR = 0;
    public static final int EMOTION_ANGER = 1;
    public static final int EMOTION_HAPPINESS = 2;

    // Re-entrancy guards so shared and disaster damage is not redirected again
    private static final ThreadLocal<Boolean> IS_SHARING_WRATH_DAMAGE = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> IS_NATURAL_DISASTER_DAMAGE = ThreadLocal.withInitial(() -> false);

    /**
     * Set on the first registerArchitecturyEvents call so repeated calls do not add the listener
     * twice; it is a plain static field, not synchronised.
     */
    private static boolean architecturyRegistered = false;

    public static void registerArchitecturyEvents() {
        if (architecturyRegistered) return;
        architecturyRegistered = true;

        // Runs for each spiritual hurt; returning pass lets the damage go ahead unchanged.
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((target, attacker, originalMagnitude, magnitude, ratio, damageSource) -> {
            if (target.level().isClientSide() || !(target.level() instanceof ServerLevel serverLevel)) {
                return EventResult.pass();
            }

            // A toggled Witch of Wrath holder deals no spiritual damage: interrupting with false
            // ends the event here, except while this class is sharing damage or applying a
            // disaster.
            if (attacker instanceof ServerPlayer player &&
                    SkillUtils.hasSkill(player, ModSkills.WITCH_OF_WRATH.get()) &&
                    SkillUtils.isSkillToggled(player, ModSkills.WITCH_OF_WRATH.get()) &&
                    !IS_SHARING_WRATH_DAMAGE.get() &&
                    !IS_NATURAL_DISASTER_DAMAGE.get()) {
                return EventResult.interruptFalse();
            }

            // A toggled wrath holder who takes spiritual damage passes the same amount on to
            // others; the sharing-flag check keeps a nested call from spreading it again.
            if (target instanceof ServerPlayer player && isWrathToggled(player) && !IS_SHARING_WRATH_DAMAGE.get()) {
                int range = getSelectedRange(player);
                double maxEP = EnergyHelper.getMaxEP(player);
                // Damage is the flat part plus a share of the holder's own maximum EP; e.g.
                // magnitude 10, max EP 1000 and ratio 0.02 give 10 + 20 = 30.
                double totalDamage = magnitude.get() + (maxEP * ratio.get());

                if (totalDamage > 0) {
                    IS_SHARING_WRATH_DAMAGE.set(true);
                    try {
                        // The box grows by range on every side of the holder, so range 10 reaches
                        // 10 blocks in each direction; the holder and their subordinates are
                        // excluded.
                        List<LivingEntity> targets = serverLevel.getEntitiesOfClass(LivingEntity.class,
                                player.getBoundingBox().inflate(range),
                                e -> e != player && e.isAlive() && !GreedSkillHandler.isSubordinateOf(e, player));

                        for (LivingEntity e : targets) {
                            try {
                                IExistence existence = TensuraStorages.getExistenceFrom(e);
                                // Spiritual health is lowered directly and floored at zero rather
                                // than through another hurt call; a failure for one entity is
                                // swallowed so the rest are still hit.
                                existence.setSpiritualHealth(Math.max(0, existence.getSpiritualHealth() - totalDamage));
                                existence.markDirty();
                            } catch (Exception ignored) {}
                        }
                    } finally {
                        // Cleared in finally so an exception cannot leave the flag set and block
                        // all later sharing on this thread.
                        IS_SHARING_WRATH_DAMAGE.set(false);
                    }
                }
            }

            return EventResult.pass();
        });
    }


    /**
     * True for either the base skill or its evolved form.
     */
    public static boolean hasAnyWrathSkill(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, ModSkills.WRATH.get())
                || SkillUtils.hasSkill(entity, ModSkills.WITCH_OF_WRATH.get());
    }

    /**
     * Prefers the evolved Witch of Wrath instance and falls back to Wrath; null when the entity
     * has neither.
     */
    public static ManasSkillInstance getAnyWrathInstance(LivingEntity entity) {
        ManasSkillInstance inst = SkillUtils.getSkillOrNull(entity, ModSkills.WITCH_OF_WRATH.get());
        if (inst != null) return inst;
        return SkillUtils.getSkillOrNull(entity, ModSkills.WRATH.get());
    }

    /**
     * Either form being toggled counts as wrath being on.
     */
    public static boolean isWrathToggled(LivingEntity entity) {
        return SkillUtils.isSkillToggled(entity, ModSkills.WRATH.get())
                || SkillUtils.isSkillToggled(entity, ModSkills.WITCH_OF_WRATH.get());
    }

    /**
     * Reads the saved index (0 when absent) and maps it to a radius; e.g. a stored 7 is out of
     * bounds and yields RANGES[0] = 5.
     */
    public static int getSelectedRange(Player player) {
        var data = player.getPersistentData();
        int idx = data.getInt(TAG_WRATH_RANGE_INDEX);
        if (idx < 0 || idx >= RANGES.length) idx = 0;
        return RANGES[idx];
    }

    /**
     * Anything outside 0 to 2 is treated as Fear; an absent key reads as 0, which is also Fear.
     */
    public static int getSelectedEmotion(Player player) {
        var data = player.getPersistentData();
        int emotion = data.getInt(TAG_WRATH_EMOTION);
        if (emotion < 0 || emotion > EMOTION_HAPPINESS) emotion = EMOTION_FEAR;
        return emotion;
    }

    /**
     * Unknown codes read as Fear, matching the fallback in getSelectedEmotion.
     */
    public static String getEmotionName(int emotion) {
        return switch (emotion) {
            case EMOTION_FEAR -> "Fear";
            case EMOTION_ANGER -> "Anger";
            case EMOTION_HAPPINESS -> "Happiness";
            default -> "Fear";
        };
    }

    /**
     * Unknown codes get gold, a colour none of the three emotions use.
     */
    public static ChatFormatting getEmotionColor(int emotion) {
        return switch (emotion) {
            case EMOTION_FEAR -> ChatFormatting.DARK_PURPLE;
            case EMOTION_ANGER -> ChatFormatting.RED;
            case EMOTION_HAPPINESS -> ChatFormatting.GREEN;
            default -> ChatFormatting.GOLD;
        };
    }

    /**
     * A mob stays washed while its stored expiry tick is ahead of the world's game time; a missing
     * key reads as 0, so an unmarked entity is never washed.
     */
    public static boolean isSoulWashed(LivingEntity entity) {
        long until = entity.getPersistentData().getLong(TAG_SOULWASH_UNTIL);
        return until > entity.level().getGameTime();
    }

    /**
     * Records the game tick of each message, and onPlayerTick withholds passive mastery for 45
     * ticks after it. The text is shown as an action-bar overlay and is also sent as an action-bar
     * packet when a connection exists.
     */
    private static void sendTempActionbar(ServerPlayer player, Component msg) {
        player.getPersistentData().putLong(TAG_WRATH_LAST_MSG_TICK, player.level().getGameTime());
        player.displayClientMessage(msg, true);
        if (player.connection != null) {
            player.connection.send(new ClientboundSetActionBarTextPacket(msg));
        }
    }

    // 0 = range cycle, 1 = SoulWashing emotion cycle (sneak disables)
    public static void handleSkillPressed(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // Mode 0 changes the range and mode 1 controls SoulWashing; any other mode does nothing.
        CompoundTag data = player.getPersistentData();

        if (mode == 0) {
            int idx = data.getInt(TAG_WRATH_RANGE_INDEX);
            // Sneaking steps backwards; adding the length before the modulo keeps the result
            // non-negative, e.g. index 0 goes to (0 - 1 + 6) % 6 = 5, radius 50, while stepping
            // forwards from 5 wraps to 0.
            if (player.isShiftKeyDown()) idx = (idx - 1 + RANGES.length) % RANGES.length;
            else idx = (idx + 1) % RANGES.length;

            data.putInt(TAG_WRATH_RANGE_INDEX, idx);
            int range = RANGES[idx];
            sendTempActionbar(player, Component.literal("§8[Wrath]§r Range: " + range + "x" + range));
            player.level().playSound(null, player.blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.7f, 1.2f);
        } else if (mode == 1) {
            // Sneaking turns SoulWashing off and releases the mobs this player marked within 55
            // blocks, a little beyond the largest radius of 50; marked mobs farther away keep
            // their mark until its expiry passes.
            if (player.isShiftKeyDown()) {
                data.putBoolean(TAG_WRATH_SOULWASH_ACTIVE, false);
                ServerLevel serverLevel = player.serverLevel();
                List<Mob> affected = serverLevel.getEntitiesOfClass(Mob.class,
                                player.getBoundingBox().inflate(55.0),
                                m -> m.isAlive() && m.getPersistentData().hasUUID(TAG_SOULWASH_CASTER) && player.getUUID().equals(m.getPersistentData().getUUID(TAG_SOULWASH_CASTER)));
                for (Mob mob : affected) {
                    // Removing the expiry makes isSoulWashed false at once; the emotion and caster
                    // keys stay but are then ignored.
                    mob.getPersistentData().remove(TAG_SOULWASH_UNTIL);
                    GluttonySkillHandler.clearMobHostility(mob);
                }
                sendTempActionbar(player, Component.literal("§8[Wrath]§r SoulWashing: Disabled"));
                player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 1.0f);
                return;
            }

            // Mastery is granted for each press that enables or switches, not for one that
            // disables.
            instance.addMasteryPoint(player);

            // The first press after being off keeps the saved emotion, and later presses advance
            // it; e.g. Happiness (2) becomes (2 + 1) % 3 = 0, Fear.
            boolean wasActive = data.getBoolean(TAG_WRATH_SOULWASH_ACTIVE);
            data.putBoolean(TAG_WRATH_SOULWASH_ACTIVE, true);
            int emotion;
            if (!wasActive) {
                emotion = getSelectedEmotion(player); // preserve the configured selected emotion when first activating
            } else {
                emotion = (getSelectedEmotion(player) + 1) % 3;
            }
            data.putInt(TAG_WRATH_EMOTION, emotion);
            String emotionName = getEmotionName(emotion);
            // Section-sign codes tint the name in the same palette as getEmotionColor.
            String colorCode = switch (emotion) {
                case EMOTION_FEAR -> "§5";
                case EMOTION_ANGER -> "§c";
                case EMOTION_HAPPINESS -> "§a";
                default -> "§6";
            };
            sendTempActionbar(player, Component.literal("§8[Wrath]§r Switched to " + colorCode + emotionName));
            player.level().playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8f, 1.15f);
        }
    }


    /**
     * Runs after each server player tick, and only for holders of either wrath form.
     */
    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!hasAnyWrathSkill(player)) return;

        ServerLevel serverLevel = player.serverLevel();
        CompoundTag data = player.getPersistentData();
        int range = getSelectedRange(player);

        // Stays empty when SoulWashing is off, so then only the toggle can earn mastery below.
        List<Mob> mobsInRange = java.util.List.of();

        // While SoulWashing is on, each living non-subordinate mob in range gets an expiry 15
        // ticks ahead. Because it is refreshed every tick, the mark lapses about 15 ticks after
        // the mob leaves range or the effect stops.
        if (data.getBoolean(TAG_WRATH_SOULWASH_ACTIVE)) {
            int emotion = getSelectedEmotion(player);
            long expireAt = serverLevel.getGameTime() + 15L;
            mobsInRange = serverLevel.getEntitiesOfClass(Mob.class,
                    player.getBoundingBox().inflate(range),
                    m -> m.isAlive() && !GreedSkillHandler.isSubordinateOf(m, player));

            for (Mob mob : mobsInRange) {
                CompoundTag mData = mob.getPersistentData();
                // -1 marks a mob with no previous emotion, so a first stamp counts as a change.
                int prevEmotion = mData.contains(TAG_SOULWASH_EMOTION) ? mData.getInt(TAG_SOULWASH_EMOTION) : -1;

                mData.putLong(TAG_SOULWASH_UNTIL, expireAt);
                mData.putInt(TAG_SOULWASH_EMOTION, emotion);
                mData.putUUID(TAG_SOULWASH_CASTER, player.getUUID());

                // On a change into Fear or Happiness the mob's current hostility is cleared once;
                // Anger keeps any existing target.
                if (prevEmotion != emotion && emotion != EMOTION_ANGER) {
                    GluttonySkillHandler.clearMobHostility(mob);
                }
            }
        }

        // Once every 20 ticks of the player's own tick count.
        if (player.tickCount % 20 == 0) {
            long now = serverLevel.getGameTime();
            boolean shouldGiveMastery = (isWrathToggled(player) || !mobsInRange.isEmpty());
            // Mastery needs the skill toggled or at least one mob in range, and more than 45 ticks
            // since the last action-bar message; e.g. a message at tick 1000 blocks the check at
            // 1040 but not at 1060.
            if (shouldGiveMastery && now - data.getLong(TAG_WRATH_LAST_MSG_TICK) > 45L) {

                ManasSkillInstance wrathInst = getAnyWrathInstance(player);
                if (wrathInst != null) {
                    wrathInst.addMasteryPoint(player);
                }
            }

            // Only the base Wrath form attempts evolution, and the outcome is left to
            // SkillEvolution.tryEvolve.
            if (SkillUtils.hasSkill(player, ModSkills.WRATH.get())) {
                SkillEvolution.tryEvolve(player, ModSkills.WRATH.get(), ModSkills.WITCH_OF_WRATH.get(),
                        "Wrath", "Witch of Wrath");
            }
        }
    }


    /**
     * Counts villager deaths credited to a server player and then retries the Wrath evolution for
     * that player.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity().level() instanceof ServerLevel serverLevel)) return;

        LivingEntity victim = event.getEntity();
        if (!(victim instanceof Villager)) return;

        // Credit goes to the first server player found among the damage source's entity, the
        // victim's kill credit and its last attacker. Failing those, the nearest player within 24
        // blocks gets credit, but only if they hold a wrath skill.
        ServerPlayer killer = null;

        if (event.getSource().getEntity() instanceof ServerPlayer p) {
            killer = p;
        } else if (victim.getKillCredit() instanceof ServerPlayer p) {
            killer = p;
        } else if (victim.getLastHurtByMob() instanceof ServerPlayer p) {
            killer = p;
        } else {
            Player near = serverLevel.getNearestPlayer(victim, 24.0);
            if (near instanceof ServerPlayer p && hasAnyWrathSkill(p)) {
                killer = p;
            }
        }

        if (killer != null) {
            int total = killer.getPersistentData().getInt(TAG_WRATH_VILLAGER_KILLS) + 1;
            killer.getPersistentData().putInt(TAG_WRATH_VILLAGER_KILLS, total);

            if (SkillUtils.hasSkill(killer, ModSkills.WRATH.get())) {
                SkillEvolution.tryEvolve(killer, ModSkills.WRATH.get(), ModSkills.WITCH_OF_WRATH.get(),
                        "Wrath", "Witch of Wrath");
            }
        }
    }


    /**
     * Drives SoulWashed mobs on every server tick at high priority, in the pre-tick phase.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!mob.isAlive()) return;
        if (!(mob.level() instanceof ServerLevel serverLevel)) return;
        if (!isSoulWashed(mob)) return;

        CompoundTag data = mob.getPersistentData();
        int emotion = data.getInt(TAG_SOULWASH_EMOTION);

        // The caster is null when the UUID is missing or that player is not in this level, and the
        // checks below then skip the subordinate tests.
        java.util.UUID casterId = data.hasUUID(TAG_SOULWASH_CASTER) ? data.getUUID(TAG_SOULWASH_CASTER) : null;
        Player caster = (casterId != null) ? serverLevel.getPlayerByUUID(casterId) : null;
        // A mob that has become the caster's subordinate loses its mark at once.
        if (caster != null && GreedSkillHandler.isSubordinateOf(mob, caster)) {
            data.remove(TAG_SOULWASH_UNTIL);
            return;
        }

        // Fear drops hostility every tick. Every 5 ticks the mob also runs from the nearest living
        // entity within 16 blocks, whatever kind it is.
        if (emotion == EMOTION_FEAR) {
            if (mob.getTarget() != null || mob.isAggressive()) {
                GluttonySkillHandler.clearMobHostility(mob);
            }

            if (mob.tickCount % 5 == 0) {
                List<LivingEntity> nearby = serverLevel.getEntitiesOfClass(LivingEntity.class,
                        mob.getBoundingBox().inflate(16.0),
                        e -> e != mob && e.isAlive());

                LivingEntity closest = null;
                double bestDist = Double.MAX_VALUE;
                for (LivingEntity e : nearby) {
                    double d = mob.distanceToSqr(e);
                    if (d < bestDist) {
                        bestDist = d;
                        closest = e;
                    }
                }

                if (closest != null) {
                    Vec3 away = mob.position().subtract(closest.position());
                    Vec3 horiz = new Vec3(away.x, 0.0, away.z);
                    // When both stand at almost the same spot the away vector is near zero, so a
                    // random horizontal direction is used instead.
                    if (horiz.lengthSqr() < 1.0E-3) {
                        horiz = new Vec3(mob.getRandom().nextDouble() - 0.5, 0.0, mob.getRandom().nextDouble() - 0.5);
                    }
                    Vec3 fleeDir = horiz.normalize();
                    // Navigates toward a point 10 blocks out along the flee direction at speed
                    // 1.45.
                    Vec3 fleeTarget = mob.position().add(fleeDir.scale(10.0));
                    mob.getNavigation().moveTo(fleeTarget.x, fleeTarget.y, fleeTarget.z, 1.45);

                    // Within 6 blocks (squared distance under 36), a grounded mob also gets a
                    // direct 0.32 horizontal push that keeps its vertical speed.
                    if (mob.onGround() && bestDist < 36.0) {
                        mob.setDeltaMovement(fleeDir.x * 0.32, mob.getDeltaMovement().y, fleeDir.z * 0.32);
                    }
                }
            }

            if (mob.tickCount % 20 == 0) {
                serverLevel.sendParticles(ParticleTypes.SMOKE,
                        mob.getX(), mob.getY() + mob.getBbHeight() + 0.2, mob.getZ(),
                        2, 0.2, 0.1, 0.2, 0.01);
            }
        } else if (emotion == EMOTION_ANGER) {
            // Anger keeps a target only if it is another living mob that is not the caster's
            // subordinate, so a player target is never kept here.
            LivingEntity target = mob.getTarget();
            boolean validTarget = (target instanceof Mob m)
                    && m != mob
                    && m.isAlive()
                    && (caster == null || !GreedSkillHandler.isSubordinateOf(m, caster));

            // Checked every 10 ticks: the nearest eligible mob within 24 blocks becomes the target
            // through the target, last attacker, aggression flag and brain memory together.
            if (!validTarget && mob.tickCount % 10 == 0) {
                List<Mob> nearbyMobs = serverLevel.getEntitiesOfClass(Mob.class,
                        mob.getBoundingBox().inflate(24.0),
                        m -> m != mob && m.isAlive()
                                && (caster == null || !GreedSkillHandler.isSubordinateOf(m, caster)));

                Mob nearest = null;
                double nearestDist = Double.MAX_VALUE;
                for (Mob other : nearbyMobs) {
                    double d = mob.distanceToSqr(other);
                    if (d < nearestDist) {
                        nearestDist = d;
                        nearest = other;
                    }
                }

                if (nearest != null) {
                    target = nearest;
                    mob.setTarget(nearest);
                    mob.setLastHurtByMob(nearest);
                    mob.setAggressive(true);
                    // Any failure while setting the brain memory is ignored, which leaves the
                    // plain target set just above.
                    try {
                        mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, nearest);
                    } catch (Exception ignored) {
                    }
                } else if (target != null) {
                    // With no eligible mob nearby, a target that does not qualify, such as a
                    // player, is dropped.
                    GluttonySkillHandler.clearMobHostility(mob);
                    target = null;
                }
            }

            if (target instanceof Mob targetMob && targetMob.isAlive()) {
                if (mob.tickCount % 10 == 0) {
                    mob.getNavigation().moveTo(targetMob, 1.25);
                }

                // Melee reach is both widths plus 1.5, compared squared; two mobs 0.6 wide give
                // 2.7, or 7.29 squared.
                double reach = mob.getBbWidth() + targetMob.getBbWidth() + 1.5;
                if (mob.distanceToSqr(targetMob) <= reach * reach && mob.tickCount % 15 == 0) {
                    mob.swing(InteractionHand.MAIN_HAND);
                    // Mobs with an attack damage attribute use their normal attack, and others
                    // deal a flat 4 mob-attack damage; either way at most once per 15 ticks.
                    if (mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
                        mob.doHurtTarget(targetMob);
                    } else {
                        targetMob.hurt(mob.damageSources().mobAttack(mob), 4.0f);
                    }
                }
            }

            if (mob.tickCount % 20 == 0) {
                serverLevel.sendParticles(ParticleTypes.ANGRY_VILLAGER,
                        mob.getX(), mob.getY() + mob.getBbHeight() + 0.2, mob.getZ(),
                        1, 0.2, 0.1, 0.2, 0.01);
            }
        } else if (emotion == EMOTION_HAPPINESS) {
            // Happiness allows no hostility and only adds particles every 25 ticks.
            if (mob.getTarget() != null || mob.isAggressive()) {
                GluttonySkillHandler.clearMobHostility(mob);
            }

            if (mob.tickCount % 25 == 0) {
                serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        mob.getX(), mob.getY() + mob.getBbHeight() + 0.2, mob.getZ(),
                        2, 0.25, 0.15, 0.25, 0.01);
            }
        }
    }

    /**
     * Filters the target changes of washed entities, working with the tick handler so that Anger
     * mobs fight only other mobs.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isSoulWashed(entity)) return;

        int emotion = entity.getPersistentData().getInt(TAG_SOULWASH_EMOTION);
        // Fear and Happiness refuse every new target; the null left uncancelled also clears the
        // old one.
        if (emotion == EMOTION_FEAR || emotion == EMOTION_HAPPINESS) {
            event.setNewAboutToBeSetTarget(null);
        } else if (emotion == EMOTION_ANGER) {
            LivingEntity newTarget = event.getNewAboutToBeSetTarget();
            // Anger never accepts a player target, and cancelling the event keeps the current
            // target in place.
            if (newTarget instanceof Player) {
                event.setNewAboutToBeSetTarget(null);
                event.setCanceled(true);
            } else if (newTarget != null && entity.getPersistentData().hasUUID(TAG_SOULWASH_CASTER)
                    && entity.level() instanceof ServerLevel serverLevel) {
                // The caster's subordinates are refused too, while the caster is in this level.
                Player caster = serverLevel.getPlayerByUUID(entity.getPersistentData().getUUID(TAG_SOULWASH_CASTER));
                if (caster != null && GreedSkillHandler.isSubordinateOf(newTarget, caster)) {
                    event.setNewAboutToBeSetTarget(null);
                    event.setCanceled(true);
                }
            }
        }
    }


    /**
     * Runs first among incoming-damage listeners and handles three cases in order: hits from
     * washed attackers in Fear or Happiness, hits from a toggled Witch of Wrath player, and damage
     * shared by a wrath holder or wrath boss.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || !(victim.level() instanceof ServerLevel serverLevel)) return;


        Entity sourceEntity = event.getSource().getEntity();

        // A washed attacker in Fear or Happiness deals no damage and, if it is a mob, loses its
        // hostility.
        if (sourceEntity instanceof LivingEntity attacker && isSoulWashed(attacker)) {
            int emotion = attacker.getPersistentData().getInt(TAG_SOULWASH_EMOTION);
            if (emotion == EMOTION_FEAR || emotion == EMOTION_HAPPINESS) {
                event.setCanceled(true);
                if (attacker instanceof Mob mob) {
                    GluttonySkillHandler.clearMobHostility(mob);
                }

                return;
            }
        }

        // A toggled Witch of Wrath player's hit never hurts: it is cancelled and turned into
        // healing, except for damage this class deals while sharing or during a disaster.
        if (sourceEntity instanceof ServerPlayer attackerPlayer &&
                attackerPlayer != victim &&
                SkillUtils.hasSkill(attackerPlayer, ModSkills.WITCH_OF_WRATH.get()) &&
                SkillUtils.isSkillToggled(attackerPlayer, ModSkills.WITCH_OF_WRATH.get()) &&
                !IS_SHARING_WRATH_DAMAGE.get() &&
                !IS_NATURAL_DISASTER_DAMAGE.get()) {
            float amount = event.getAmount();
            event.setCanceled(true);

            Entity direct = event.getSource().getDirectEntity();
            // Projectiles other than tridents are removed after the blocked hit.
            if (direct instanceof Projectile && !(direct instanceof net.minecraft.world.entity.projectile.ThrownTrident)) {
                direct.discard();
            }

            // Heals at least 12, otherwise 2.5 times the blocked amount; e.g. 4 damage heals 12
            // and 10 damage heals 25.
            float healAmount = Math.max(12.0f, amount * 2.5f);
            victim.heal(healAmount);

            Vec3 look = attackerPlayer.getViewVector(1.0f);
            // Negating the view vector pushes the victim along the attacker's facing, away from
            // them; hurtMarked sends the new velocity to clients.
            victim.knockback(0.9f, -look.x, -look.z);
            victim.hurtMarked = true;

            serverLevel.sendParticles(ParticleTypes.HEART,
                    victim.getX(), victim.getY() + victim.getBbHeight() * 0.65, victim.getZ(),
                    10, 0.35, 0.35, 0.35, 0.04);
            serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(),
                    12, 0.4, 0.4, 0.4, 0.04);
            serverLevel.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.0f, 0.9f);
            serverLevel.playSound(null, victim.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.3f);

            long now = serverLevel.getGameTime();
            long last = attackerPlayer.getPersistentData().getLong(TAG_LAST_DISASTER_TICK);
            // Disasters are limited to one per 20 game ticks per player, and the tick is stored
            // before the disaster runs.
            if (now - last >= 20L) {
                attackerPlayer.getPersistentData().putLong(TAG_LAST_DISASTER_TICK, now);
                triggerWorldManaNaturalDisaster(serverLevel, attackerPlayer, victim);
            }
            return;
        }


        // Damage dealt during sharing must not be shared again, or two nearby wrath holders would
        // keep passing it back and forth.
        if (IS_SHARING_WRATH_DAMAGE.get()) return;


        // A toggled wrath player who takes damage deals the same amount as magic damage to each
        // living entity in range apart from themselves and their subordinates. The player's own
        // damage is not reduced.
        if (victim instanceof ServerPlayer player && isWrathToggled(player)) {
            float amount = event.getAmount();
            if (amount <= 0.0f) return;

            int range = getSelectedRange(player);

            IS_SHARING_WRATH_DAMAGE.set(true);
            try {
                List<LivingEntity> targets = serverLevel.getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(range),
                        e -> e != player && e.isAlive() && !GreedSkillHandler.isSubordinateOf(e, player));

                for (LivingEntity e : targets) {
                    e.hurt(player.damageSources().magic(), amount);
                    serverLevel.sendParticles(ParticleTypes.FLAME,
                            e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                            6, 0.25, 0.3, 0.25, 0.02);
                }
            } finally {
                IS_SHARING_WRATH_DAMAGE.set(false);
            }
        }
        else if (victim instanceof SinArchbishopBossEntity boss && "wrath".equals(boss.getAuthorityType())) {
            // A wrath-authority boss does the same within a fixed 15 blocks, with no subordinate
            // exclusion.
            float amount = event.getAmount();
            if (amount <= 0.0f) return;

            IS_SHARING_WRATH_DAMAGE.set(true);
            try {
                List<LivingEntity> targets = serverLevel.getEntitiesOfClass(LivingEntity.class,
                        boss.getBoundingBox().inflate(15.0),
                        e -> e != boss && e.isAlive());

                for (LivingEntity e : targets) {
                    e.hurt(boss.damageSources().magic(), amount);
                    serverLevel.sendParticles(ParticleTypes.FLAME,
                            e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                            5, 0.25, 0.3, 0.25, 0.02);
                }
            } finally {
                IS_SHARING_WRATH_DAMAGE.set(false);
            }
        }
    }


    /**
     * Second layer for the Witch of Wrath rule: damage from a toggled holder that reaches this
     * stage is set to zero, again except during sharing and disaster damage.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        Entity sourceEntity = event.getSource().getEntity();
        if (sourceEntity instanceof ServerPlayer attackerPlayer &&
                attackerPlayer != event.getEntity() &&
                SkillUtils.hasSkill(attackerPlayer, ModSkills.WITCH_OF_WRATH.get()) &&
                SkillUtils.isSkillToggled(attackerPlayer, ModSkills.WITCH_OF_WRATH.get()) &&
                !IS_SHARING_WRATH_DAMAGE.get() &&
                !IS_NATURAL_DISASTER_DAMAGE.get()) {
            event.setNewDamage(0.0f);
        }
    }

    /**
     * Picks a spot 12 to 36 blocks from the player in a random direction, at surface height
     * ignoring leaves. It then applies one of four random effects to living entities within 6
     * blocks of that spot.
     */
    private static void triggerWorldManaNaturalDisaster(ServerLevel level, ServerPlayer minerva, LivingEntity healedTarget) {
        double angle = level.random.nextDouble() * Math.PI * 2;
        double dist = 12.0 + level.random.nextDouble() * 24.0;
        int dx = (int) Math.round(minerva.getX() + Math.cos(angle) * dist);
        int dz = (int) Math.round(minerva.getZ() + Math.sin(angle) * dist);
        int dy = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, dx, dz);

        BlockPos disasterPos = new BlockPos(dx, dy, dz);
        Vec3 center = Vec3.atBottomCenterOf(disasterPos);
        int disasterType = level.random.nextInt(4);

        // While set, the Witch of Wrath checks in the other handlers let this damage through;
        // finally clears it even if a hurt call throws.
        IS_NATURAL_DISASTER_DAMAGE.set(true);
        try {
            AABB disasterBox = new AABB(disasterPos).inflate(6.0);
            // The player and the entity just healed are spared.
            List<LivingEntity> victims = level.getEntitiesOfClass(LivingEntity.class, disasterBox,
                    e -> e != minerva && e != healedTarget && e.isAlive());

            switch (disasterType) {
                case 0 -> {
                    // Case 0 spawns two lightning bolts, each jittered up to 2 blocks from the
                    // centre on both horizontal axes.
                    for (int i = 0; i < 2; i++) {
                        net.minecraft.world.entity.LightningBolt bolt = net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
                        if (bolt != null) {
                            bolt.moveTo(center.x + (level.random.nextDouble() - 0.5) * 4.0, center.y, center.z + (level.random.nextDouble() - 0.5) * 4.0);
                            level.addFreshEntity(bolt);
                        }
                    }
                }
                case 1 -> {
                    level.sendParticles(ParticleTypes.LAVA, center.x, center.y + 0.5, center.z, 35, 2.0, 1.5, 2.0, 0.1);
                    level.sendParticles(ParticleTypes.FLAME, center.x, center.y + 1.0, center.z, 50, 2.5, 1.5, 2.5, 0.08);
                    level.playSound(null, disasterPos, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), net.minecraft.sounds.SoundSource.WEATHER, 1.2f, 0.7f);
                    // Case 1 sets each victim burning for 8 seconds and deals 14 lava damage.
                    for (LivingEntity v : victims) {
                        v.igniteForSeconds(8.0f);
                        v.hurt(level.damageSources().lava(), 14.0f);
                    }
                }
                case 2 -> {
                    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 0.5, center.z, 2, 1.5, 0.5, 1.5, 0.0);
                    level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, center.x, center.y + 0.5, center.z, 25, 2.5, 0.8, 2.5, 0.04);
                    level.playSound(null, disasterPos, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, net.minecraft.sounds.SoundSource.WEATHER, 1.2f, 0.6f);
                    for (LivingEntity v : victims) {
                        v.hurt(level.damageSources().flyIntoWall(), 14.0f);
                        // Case 2 deals 14 damage and adds 0.85 of upward velocity, which
                        // hurtMarked sends to clients.
                        v.setDeltaMovement(v.getDeltaMovement().add(0.0, 0.85, 0.0));
                        v.hurtMarked = true;
                    }
                }
                case 3 -> {
                    level.sendParticles(ParticleTypes.SNOWFLAKE, center.x, center.y + 2.0, center.z, 60, 2.5, 2.0, 2.5, 0.06);
                    level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 2.5, center.z, 30, 2.5, 1.0, 2.5, 0.03);
                    level.playSound(null, disasterPos, net.minecraft.sounds.SoundEvents.GLASS_BREAK, net.minecraft.sounds.SoundSource.WEATHER, 1.2f, 0.65f);
                    for (LivingEntity v : victims) {
                        // Case 3 sets the frozen ticks 100 past the freeze threshold and deals 12
                        // freeze damage.
                        v.setTicksFrozen(v.getTicksRequiredToFreeze() + 100);
                        v.hurt(level.damageSources().freeze(), 12.0f);
                    }
                }
            }
        } finally {
            IS_NATURAL_DISASTER_DAMAGE.set(false);
        }
    }
}
