/*
 * Runs an invisible armor-stand "hand" system for a skill holder on every server player tick, and
 * turns that player's melee attacks into hand strikes. Each tick it tracks how long a mastered
 * holder has stayed still, retries two skill evolutions, and spawns or discards hands to match a
 * stored hand count. With more than seven hands it gives idle hands random nearby targets. It then
 * moves each hand to grab, strike or idle poses, applies crushing damage and pulls the player
 * toward a grapple anchor. State lives under string keys in the player's persistent NBT (some as
 * TAG_ constants) and in each hand's NBT: owner, target, grab height and angle, and strike fields.
 * onAttack arms idle hands with a ten-tick strike, and onPlayerTick animates and resolves it;
 * calculateGrabDamage converts hands-per-target into damage for both crushing paths.
 */
package net.pririrex.iseng.events;

import com.pelromex.rezerotensura.ReZeroTensura;
import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.skills.SkillEvolution;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.Rotations;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "rezero_tensura", bus = EventBusSubscriber.Bus.GAME)
public class SlothSkillHandler {

    /**
     * Player-data key for the UUID of a single hand entity kept apart from the passive hands. It
     * is discarded when the caught entity is gone or a grapple ends.
     */
    public static final String TAG_HAND_UUID = "rezero_sloth_hand_uuid";
    /**
     * Player-data key for the caught entity's UUID. While it is present, the desired passive hand
     * count is at least 1, and newly spawned hands take it as their target.
     */
    public static final String TAG_CAUGHT_ENTITY = "rezero_sloth_caught_entity";
    public static final String TAG_HELD_TICKS = "rezero_sloth_held_ticks";
    /**
     * While this flag is true, onPlayerTick pulls the player toward the point stored under the
     * three coordinate keys below. This class only ever clears the flag.
     */
    public static final String TAG_IS_GRAPPLING = "rezero_sloth_grappling";
    public static final String TAG_GRAPPLE_X = "rezero_sloth_grapple_x";
    public static final String TAG_GRAPPLE_Y = "rezero_sloth_grapple_y";
    public static final String TAG_GRAPPLE_Z = "rezero_sloth_grapple_z";

    /**
     * Crushing damage formula for multi-hand grabbing:
     * 1 hand: 4.0f
     * 2 hands: 5.0f
     * 3 hands: 6.0f
     * 4 hands: 7.0f
     * 5 hands: 8.0f
     * 6 hands: 9.0f
     * 7 hands: 10.0f
     * 8+ hands: 10.0f + (N - 7) * 2.0f
     */
    public static float calculateGrabDamage(int handsOnTarget) {
        // Zero or negative counts give 0, which the callers' dmg > 0 checks turn into no hurt call
        // at all.
        if (handsOnTarget <= 0) return 0.0f;
        if (handsOnTarget <= 7) {
            // Linear up to seven hands: for example, 3 hands give 4 + 2 × 1 = 6, and 7 hands give
            // 10.
            return 4.0f + (handsOnTarget - 1) * 1.0f;
        } else {
            // Steeper past seven: 8 hands give 12 and 9 hands give 10 + 2 × 2 = 14, so the step
            // from 7 to 8 hands is 2 instead of 1.
            return 10.0f + (handsOnTarget - 7) * 2.0f;
        }
    }

    /**
     * Handles continuous crushing damage for hands currently grabbing entities.
     */
    public static void tryCrushCaughtTargets(ServerPlayer player, ManasSkillInstance instance, Skill skill) {
        CompoundTag data = player.getPersistentData();
        long now = player.level().getGameTime();
        // A missing key reads as 0, so the first call always passes. The stamp is written only
        // when damage was actually dealt, so passes that hit nothing are retried on the very next
        // call.
        if (now - data.getLong("rezero_sloth_last_crush_tick") < 5) return; // Deal damage once every 5 ticks (0.25s)

        // Only this player's hands within 64 blocks that hold a target are counted. Hands farther
        // away contribute nothing.
        List<ArmorStand> hands = player.level().getEntitiesOfClass(ArmorStand.class, player.getBoundingBox().inflate(64.0),
                e -> e.getPersistentData().contains("rezero_sloth_passive_hand_owner") &&
                        e.getPersistentData().getUUID("rezero_sloth_passive_hand_owner").equals(player.getUUID()) &&
                        e.getPersistentData().contains("rezero_sloth_target_uuid"));

        // Group hands by target UUID
        Map<UUID, Integer> targetCounts = new HashMap<>();
        for (ArmorStand hand : hands) {
            UUID tId = hand.getPersistentData().getUUID("rezero_sloth_target_uuid");
            // Counting per target: three hands on A and one on B give {A=3, B=1}, and A then takes
            // calculateGrabDamage(3) = 6.
            targetCounts.put(tId, targetCounts.getOrDefault(tId, 0) + 1);
        }

        if (targetCounts.isEmpty()) {
            // No hands grabbing anything. Let's clear old grabbed target/state if it was still cached.
            data.remove("rezero_sloth_caught_entity");
            return;
        }

        boolean dealtDamage = false;
        for (Map.Entry<UUID, Integer> entry : targetCounts.entrySet()) {
            // Targets that are unloaded, in another level or already removed come back as null and
            // fail the instanceof check, so they are skipped.
            Entity target = player.serverLevel().getEntity(entry.getKey());
            if (target instanceof LivingEntity livingTarget && livingTarget.isAlive()) {
                float dmg = calculateGrabDamage(entry.getValue());
                if (dmg > 0.0f) {
                    // Resetting the damage cooldown lets this hit land even when the target was
                    // hurt only a few ticks earlier.
                    livingTarget.invulnerableTime = 0; // Clear immunity frames
                    livingTarget.hurt(player.damageSources().magic(), dmg);
                    dealtDamage = true;
                }
            }
        }

        if (dealtDamage) {
            // The throttle stamp and the 0.5 mastery are applied once per damaging pass, however
            // many targets were hit.
            data.putLong("rezero_sloth_last_crush_tick", now);
            // Award Sloth mastery from continuous crushing
            skill.addMasteryPoint(instance, player, 0.5);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side ticks stop here. This also makes the later casts of the player's level to
        // ServerLevel hold.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        Level level = player.level();
        CompoundTag data = player.getPersistentData();

        // Update stillness tracker
        ManasSkillInstance slothInst = SkillUtils.getSkillOrNull(player, ModSkills.SLOTH.get());
        // Stillness is only tracked once the Sloth skill is mastered or at maximum mastery.
        // Otherwise the anchor follows the player and the counter stays 0.
        if (slothInst != null && (slothInst.isMastered(player) || slothInst.getMastery() >= slothInst.getSkill().getMaxMastery())) {
            // With no saved anchor, the current position is used instead, so the first tracked
            // tick measures a distance of 0 and counts as still.
            double lx = data.contains("rezero_sloth_last_x") ? data.getDouble("rezero_sloth_last_x") : player.getX();
            double ly = data.contains("rezero_sloth_last_y") ? data.getDouble("rezero_sloth_last_y") : player.getY();
            double lz = data.contains("rezero_sloth_last_z") ? data.getDouble("rezero_sloth_last_z") : player.getZ();
            double distSqr = (player.getX() - lx) * (player.getX() - lx) + (player.getY() - ly) * (player.getY() - ly) + (player.getZ() - lz) * (player.getZ() - lz);
            
            int stillTicks = data.getInt("rezero_sloth_still_ticks");
            // 0.0025 is 0.05 squared. The anchor is not moved while still, so slow drift adds up
            // against it: once the total exceeds 0.05 blocks, the anchor jumps to the player and
            // the count restarts.
            if (distSqr <= 0.0025) { // moved less than 0.05 blocks
                stillTicks++;
                data.putInt("rezero_sloth_still_ticks", stillTicks);
            } else {
                data.putDouble("rezero_sloth_last_x", player.getX());
                data.putDouble("rezero_sloth_last_y", player.getY());
                data.putDouble("rezero_sloth_last_z", player.getZ());
                data.putInt("rezero_sloth_still_ticks", 0);
            }
        } else {
            data.putDouble("rezero_sloth_last_x", player.getX());
            data.putDouble("rezero_sloth_last_y", player.getY());
            data.putDouble("rezero_sloth_last_z", player.getZ());
            data.putInt("rezero_sloth_still_ticks", 0);
        }

        // Handle persistent skill evolution check for existing players
        SkillEvolution.tryEvolve(player, ModSkills.SLOTH.get(), ModSkills.WITCH_OF_SLOTH.get(), "Sloth", "Witch of Sloth");
        SkillEvolution.tryEvolve(player, ModSkills.ENVY.get(), ModSkills.WITCH_OF_ENVY.get(), "Envy", "Witch of Envy");

        // Check if player has either Sloth or Witch of Sloth
        IAbility ability = TensuraStorages.getAbilityFrom(player);
        // hasSloth accepts either form in the active preset, while isWitch is true only for the
        // evolved form. Together they decide who takes the berserk health drain.
        boolean hasSloth = ability.isAbilityInActivePreset(ModSkills.SLOTH.get()) || ability.isAbilityInActivePreset(ModSkills.WITCH_OF_SLOTH.get());
        boolean isWitch = ability.isAbilityInActivePreset(ModSkills.WITCH_OF_SLOTH.get());

        // Desired hand count, written outside this class. A missing key reads as 0, which means no
        // hands unless an entity is caught.
        int passiveHandsCount = data.getInt("rezero_sloth_passive_hands");

        // Award Sloth mastery passively
        if (passiveHandsCount > 0 && player.tickCount % 20 == 0) {
            SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                    .filter(s -> s.getSkill() == ModSkills.SLOTH.get() || s.getSkill() == ModSkills.WITCH_OF_SLOTH.get())
                    .findFirst()
                    .ifPresent(instance -> instance.getSkill().addMasteryPoint(instance, player, 0.5D));
        }

        // Check if caught entity is still alive
        if (data.contains(TAG_CAUGHT_ENTITY)) {
            Entity caughtEnt = ((ServerLevel) level).getEntity(data.getUUID(TAG_CAUGHT_ENTITY));
            // When the caught entity is missing, dead or not living, the catch is dropped and its
            // separate hand entity is discarded.
            if (!(caughtEnt instanceof LivingEntity le) || !le.isAlive()) {
                data.remove(TAG_CAUGHT_ENTITY);
                if (data.contains(TAG_HAND_UUID)) {
                    Entity hEnt = ((ServerLevel) level).getEntity(data.getUUID(TAG_HAND_UUID));
                    if (hEnt != null) hEnt.discard();
                    data.remove(TAG_HAND_UUID);
                }
            }
        }

        // Initialize/cleanup passive hands
        double radius = 64.0D;
        // Ownership is decided only by the owner UUID stored in each stand's NBT, and only within
        // 64 blocks. A far-away hand is not counted and can lead to an extra spawn.
        List<ArmorStand> passiveHands = level.getEntitiesOfClass(ArmorStand.class, player.getBoundingBox().inflate(radius), 
                e -> e.getPersistentData().contains("rezero_sloth_passive_hand_owner") && 
                     e.getPersistentData().getUUID("rezero_sloth_passive_hand_owner").equals(player.getUUID()));
        
        int currentPassive = passiveHands.size();
        // With no active Sloth, the target is 0 and every hand is removed. Otherwise it is
        // max(stored count, 1 if something is caught): a count of 0 with a caught entity gives one
        // hand.
        int targetPassive = hasSloth ? Math.max(passiveHandsCount, data.contains(TAG_CAUGHT_ENTITY) ? 1 : 0) : 0;
        
        // Grab heights as fractions of the target's bounding-box height, cycled by spawn index:
        // the hand with index 8 uses entry 8 % 7 = 1, which is 0.7.
        float[] SPAWN_HEIGHTS = {0.5F, 0.7F, 0.4F, 0.6F, 0.8F, 0.5F, 0.6F};
            
        if (currentPassive < targetPassive) {
            for (int i = currentPassive; i < targetPassive; i++) {
                // New hands appear at the player's feet. The positioning loop further down moves
                // them on this same tick.
                ArmorStand hand = new ArmorStand(level, player.getX(), player.getY(), player.getZ());
                hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND.get()));
                hand.setInvisible(true);
                hand.setNoGravity(true);
                hand.setInvulnerable(true);
                // This owner tag is the only thing every lookup in this class uses to find a
                // player's hands.
                hand.getPersistentData().putUUID("rezero_sloth_passive_hand_owner", player.getUUID());
                    
                // If an entity is currently caught, assign each new passive hand to it
                if (data.contains(TAG_CAUGHT_ENTITY)) {
                    hand.getPersistentData().putUUID("rezero_sloth_target_uuid", data.getUUID(TAG_CAUGHT_ENTITY));
                    hand.getPersistentData().putFloat("rezero_sloth_grab_angle", 0.0F);
                    hand.getPersistentData().putFloat("rezero_sloth_grab_height", SPAWN_HEIGHTS[i % SPAWN_HEIGHTS.length]);
                }
                    
                level.addFreshEntity(hand);
                // Adding the hand to the list lets the positioning loop place it without waiting
                // for the next entity query.
                passiveHands.add(hand);
            }
        } else if (currentPassive > targetPassive) {
            // The first pass removes idle hands (those without a target), working from the end of
            // the list, until the count reaches the target.
            for (int i = passiveHands.size() - 1; i >= 0; i--) {
                ArmorStand h = passiveHands.get(i);
                if (!h.getPersistentData().contains("rezero_sloth_target_uuid")) {
                    h.discard();
                    passiveHands.remove(i);
                    currentPassive--;
                    if (currentPassive <= targetPassive) break;
                }
            }
            // If hands with targets still exceed the target, the second pass discards them from
            // the end as well, grabbing or not.
            if (currentPassive > targetPassive) {
                for (int i = passiveHands.size() - 1; i >= 0; i--) {
                    ArmorStand h = passiveHands.get(i);
                    h.getPersistentData().remove("rezero_sloth_target_uuid");
                    h.discard();
                    passiveHands.remove(i);
                    currentPassive--;
                    if (currentPassive <= targetPassive) break;
                }
            }
        }

        // Berserk means a stored count of 8 or more. It turns on 15-block auto-targeting, the
        // health drain and the once-per-second crush.
        boolean berserk = passiveHandsCount > 7;

        // Once per second side effects
        if (player.tickCount % 20 == 0) {
            // INSANITY is always suppressed
            if (TensuraMobEffects.INSANITY.isPresent()) {
                // The effect is looked up as a holder every second and removed whenever present.
                // The guard skips this when the effect is not registered.
                Holder<MobEffect> insanityHolder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(TensuraMobEffects.INSANITY.get());
                if (player.hasEffect(insanityHolder)) {
                    player.removeEffect(insanityHolder);
                }
            }
            
            // Berserk drains health unless the player has Witch of Sloth
            if (hasSloth && berserk && !isWitch) {
                // Plain Sloth in berserk costs 2 health per second, while the Witch of Sloth form
                // is exempt.
                player.hurt(player.damageSources().magic(), 2.0f);
            }
        }
        
        // Grabbing targets in 15 blocks
        List<LivingEntity> berserkTargets = null;
        if (berserk) {
            berserkTargets = level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(15.0), 
                    e -> {
                        // A candidate must be another living, non-armor-stand entity whose bottom
                        // is at or above the player's feet. Excluding armor stands keeps hands
                        // from targeting each other.
                        if (e == player || !e.isAlive() || e.getBoundingBox().minY < player.getY() || e instanceof ArmorStand) return false;
                        return true;
                    });
            
            berserkTargets.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player)));
            
            if (!berserkTargets.isEmpty()) {
                // Stale targets are cleared first, so dead or unloaded entities neither keep hands
                // busy nor take up height slots in the count below.
                for (ArmorStand h : passiveHands) {
                    if (h.getPersistentData().contains("rezero_sloth_target_uuid")) {
                        UUID tUuid = h.getPersistentData().getUUID("rezero_sloth_target_uuid");
                        Entity te = ((ServerLevel) level).getEntity(tUuid);
                        if (te == null || !te.isAlive()) {
                            h.getPersistentData().remove("rezero_sloth_target_uuid");
                        }
                    }
                }
        
                Map<UUID, Integer> targetHandCounts = new HashMap<>();
                for (ArmorStand h : passiveHands) {
                    if (h.getPersistentData().contains("rezero_sloth_target_uuid")) {
                        UUID tUuid = h.getPersistentData().getUUID("rezero_sloth_target_uuid");
                        targetHandCounts.put(tUuid, targetHandCounts.getOrDefault(tUuid, 0) + 1);
                    }
                }
        
                float[] HEIGHTS = {0.5F, 0.7F, 0.4F, 0.6F, 0.8F, 0.5F, 0.6F};
                for (ArmorStand hand : passiveHands) {
                    if (!hand.getPersistentData().contains("rezero_sloth_target_uuid")) {
                        // Each idle hand picks a uniformly random candidate, so several hands can
                        // end up on the same entity.
                        LivingEntity target = berserkTargets.get(level.random.nextInt(berserkTargets.size()));
                        hand.getPersistentData().putUUID("rezero_sloth_target_uuid", target.getUUID());
                        hand.getPersistentData().putFloat("rezero_sloth_grab_angle", 0.0F);
                        
                        int count = targetHandCounts.getOrDefault(target.getUUID(), 0);
                        // The n-th hand on a target (counting from 0) gets HEIGHTS[n], and later
                        // ones get a random entry. For example, the third hand (count 2) grabs at
                        // 0.4 of the target's height.
                        float assignedHeight = count < HEIGHTS.length ? HEIGHTS[count] : HEIGHTS[level.random.nextInt(HEIGHTS.length)];
                        hand.getPersistentData().putFloat("rezero_sloth_grab_height", assignedHeight);
                        targetHandCounts.put(target.getUUID(), count + 1);
                    }
                }
            }
        }

        // Per-entity number of hands that hold a live target on this tick. The berserk crush below
        // reads it.
        Map<LivingEntity, Integer> grabbedEntities = new HashMap<>();

        // Position hands
        for (int i = 0; i < passiveHands.size(); i++) {
            ArmorStand hand = passiveHands.get(i);
            LivingEntity grabTarget = null;
            
            if (hand.getPersistentData().contains("rezero_sloth_target_uuid")) {
                UUID targetId = hand.getPersistentData().getUUID("rezero_sloth_target_uuid");
                Entity ent = ((ServerLevel) level).getEntity(targetId);
                if (ent instanceof LivingEntity le && le.isAlive()) {
                    grabTarget = le;
                } else {
                    // If the target has gone, the hand drops it and falls through to the strike or
                    // idle branch on this same tick.
                    hand.getPersistentData().remove("rezero_sloth_target_uuid");
                    // Sync with main grab state if present
                    if (data.contains(TAG_CAUGHT_ENTITY) && data.getUUID(TAG_CAUGHT_ENTITY).equals(targetId)) {
                        data.remove(TAG_CAUGHT_ENTITY);
                        if (data.contains(TAG_HAND_UUID)) {
                            Entity hEnt = ((ServerLevel) level).getEntity(data.getUUID(TAG_HAND_UUID));
                            if (hEnt != null) hEnt.discard();
                            data.remove(TAG_HAND_UUID);
                        }
                    }
                }
            }

            if (grabTarget != null) {
                hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND_CLOSED.get()));
                
                // Defaults to 0.5 when no height was ever stored.
                float heightOffset = hand.getPersistentData().contains("rezero_sloth_grab_height") ? hand.getPersistentData().getFloat("rezero_sloth_grab_height") : 0.5F;
                float grabAngle = hand.getPersistentData().getFloat("rezero_sloth_grab_angle");
                // Every hand position in this method, and the grapple hand, is shifted down by
                // 1.7. For a 1.8-tall target at 0.5, the point is 0.9 above its feet and the stand
                // stands 0.8 below them.
                Vec3 targetPos = grabTarget.position().add(0, (grabTarget.getBbHeight() * heightOffset) - 1.7, 0);
                // Every grab angle written in this class is 0, so this adds a 0.1-block nudge
                // along the player's yaw.
                Vec3 offset = Vec3.directionFromRotation(0, player.getYRot() + grabAngle).scale(0.1);
                targetPos = targetPos.add(offset);
                
                Vec3 currentPos = hand.position();
                // Each tick covers 30% of the remaining gap, so a 10-block gap shrinks to 7 and
                // then 4.9, easing in rather than snapping.
                Vec3 moveVec = targetPos.subtract(currentPos).scale(0.3);
                hand.setPos(currentPos.add(moveVec));
                hand.setYRot(player.getYRot() + grabAngle + 180);
                hand.setHeadPose(new Rotations(0.0F, 0.0F, 270.0F));

                // Pull target toward a point 5 blocks along the player's look direction
                Vec3 look = player.getLookAngle();
                Vec3 desiredPos = player.getEyePosition().add(look.scale(5.0));
                
                // The target's velocity is replaced each tick with 30% of its gap to a point 5
                // blocks ahead of the player's eyes. Several hands on one target set the same
                // value, so the pull does not stack.
                Vec3 pullVec = desiredPos.subtract(grabTarget.position()).scale(0.3);
                grabTarget.setDeltaMovement(pullVec);
                // Clearing fall distance prevents fall damage when the target is let go.
                // hurtMarked makes the server send the new velocity to clients.
                grabTarget.fallDistance = 0;
                grabTarget.hurtMarked = true;
                
                // Contribute to multi-hand grab damage
                grabbedEntities.put(grabTarget, grabbedEntities.getOrDefault(grabTarget, 0) + 1);
            } else if (hand.getPersistentData().contains("rezero_sloth_strike_ticks")) {
                // Melee strike animation: push forward, then pull back
                hand.setHeadPose(new Rotations(0.0F, 0.0F, 270.0F));
                // onAttack sets 10 and the count is decremented before use, so the first animated
                // frame sees 9.
                int ticks = hand.getPersistentData().getInt("rezero_sloth_strike_ticks");
                ticks--;
                
                // The start point sits 1.5 blocks ahead of the eyes and is recomputed each tick,
                // so the strike follows the player's view.
                Vec3 startPos = player.getEyePosition().add(player.getLookAngle().scale(1.5));
                Vec3 targetPos = startPos;
                // The hand aims at the target's mid-height if it is loaded, otherwise at stored
                // strike coordinates, and otherwise stays at the start point.
                if (hand.getPersistentData().contains("rezero_sloth_strike_target")) {
                    UUID tId = hand.getPersistentData().getUUID("rezero_sloth_strike_target");
                    Entity t = ((ServerLevel) level).getEntity(tId);
                    if (t != null) {
                        targetPos = t.position().add(0, t.getBbHeight() / 2.0, 0);
                    }
                } else if (hand.getPersistentData().contains("rezero_sloth_strike_x")) {
                    targetPos = new Vec3(
                        hand.getPersistentData().getDouble("rezero_sloth_strike_x"),
                        hand.getPersistentData().getDouble("rezero_sloth_strike_y"),
                        hand.getPersistentData().getDouble("rezero_sloth_strike_z")
                    );
                }
                
                double progress;
                // Ticks 9 to 5 push out (progress 1/6 up to 5/6), then ticks 4 to 0 pull back
                // (progress 1.0 down to 0). The hand reaches the target only at tick 4, on the way
                // back.
                if (ticks > 4) {
                    progress = (10.0 - ticks) / 6.0; // Push forward
                } else {
                    progress = ticks / 4.0; // Pull back
                }
                
                Vec3 currentPos = startPos.lerp(targetPos, progress);
                hand.teleportTo(currentPos.x, currentPos.y - 1.7, currentPos.z);
                
                Vec3 dir = targetPos.subtract(startPos);
                // atan2 in degrees minus 90 converts the horizontal direction into the game's yaw
                // convention, so the hand faces along its path.
                float yRot = (float) (Mth.atan2(dir.z, dir.x) * (180F / Math.PI)) - 90.0F;
                hand.setYRot(yRot);
                
                // The closed hand shows while pushing and the open one while pulling back.
                if (ticks > 4) {
                    hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND_CLOSED.get()));
                } else {
                    hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND.get()));
                }
                
                // Damage lands once per strike, on the last push frame (tick 5). Each armed hand
                // hits separately for 7, and zeroing invulnerableTime afterwards lets the next
                // hand's hit land on the same tick.
                if (ticks == 5 && hand.getPersistentData().contains("rezero_sloth_strike_dealer")) {
                    if (hand.getPersistentData().contains("rezero_sloth_strike_target")) {
                        UUID targetId = hand.getPersistentData().getUUID("rezero_sloth_strike_target");
                        Entity t = ((ServerLevel) level).getEntity(targetId);
                        if (t instanceof LivingEntity lt && lt.isAlive()) {
                            lt.hurt(player.damageSources().magic(), 7.0f);
                            lt.invulnerableTime = 0;
                        }
                    }
                }
                
                // At 0, every strike field is removed, so the hand becomes idle and eligible for
                // onAttack again.
                if (ticks <= 0) {
                    hand.getPersistentData().remove("rezero_sloth_strike_ticks");
                    hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND.get()));
                    hand.getPersistentData().remove("rezero_sloth_strike_dealer");
                    hand.getPersistentData().remove("rezero_sloth_strike_target");
                    hand.getPersistentData().remove("rezero_sloth_strike_x");
                    hand.getPersistentData().remove("rezero_sloth_strike_y");
                    hand.getPersistentData().remove("rezero_sloth_strike_z");
                } else {
                    hand.getPersistentData().putInt("rezero_sloth_strike_ticks", ticks);
                }
            } else {
                hand.setHeadPose(new Rotations(0.0F, 0.0F, 270.0F));
                hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND.get()));
                // Idle hands fan out behind the player (yaw + 180) in 30-degree steps centred on
                // the middle index: three hands sit at -30, 0 and 30 degrees.
                double angle = (i - (passiveHands.size() - 1) / 2.0) * 30.0;
                Vec3 offset = Vec3.directionFromRotation(0, player.getYRot() + 180 + (float) angle).scale(0.8);
                // Alternating heights: even indexes sit 1.0 above the feet and odd ones 1.8,
                // before the 1.7 shift, at 0.8 blocks from the player.
                Vec3 targetPos = player.position().add(offset).add(0, 1.0 + (i % 2) * 0.8 - 1.7, 0); 
                
                Vec3 currentPos = hand.position();
                // Idle hands close 20% of their gap per tick, which is slower than the 30% used by
                // grabbing hands.
                Vec3 moveVec = targetPos.subtract(currentPos).scale(0.2);
                hand.setPos(currentPos.add(moveVec));
                hand.setYRot(player.getYRot());
            }
        }
        
        // Single unified crushing logic (once per second)
        if (berserk && player.tickCount % 20 == 0) {
            for (Map.Entry<LivingEntity, Integer> entry : grabbedEntities.entrySet()) {
                LivingEntity gt = entry.getKey();
                int handsOnTarget = entry.getValue();
                float dmg = calculateGrabDamage(handsOnTarget);
                if (dmg > 0.0f) {
                    gt.invulnerableTime = 0;
                    gt.hurt(player.damageSources().magic(), dmg);
                }
            }
        }

        // Grappling logic
        if (data.getBoolean(TAG_IS_GRAPPLING)) {
            Vec3 grapplePos = new Vec3(
                data.getDouble(TAG_GRAPPLE_X),
                data.getDouble(TAG_GRAPPLE_Y),
                data.getDouble(TAG_GRAPPLE_Z)
            );

            Vec3 currentPos = player.position();
            double dist = currentPos.distanceTo(grapplePos);

            // The grapple ends within 3 blocks of the anchor, on a horizontal collision, or on a
            // vertical collision while rising faster than 0.1.
            if (dist < 3.0 || player.horizontalCollision || (player.verticalCollision && player.getDeltaMovement().y > 0.1)) {
                data.putBoolean(TAG_IS_GRAPPLING, false);
                if (data.contains(TAG_HAND_UUID)) {
                    Entity hand = ((ServerLevel) level).getEntity(data.getUUID(TAG_HAND_UUID));
                    if (hand != null) {
                        // Any entity linked through the hand's "connected_wire" UUID is removed
                        // along with the hand.
                        if (hand.getPersistentData().contains("connected_wire")) {
                            Entity wire = ((ServerLevel) level).getEntity(hand.getPersistentData().getUUID("connected_wire"));
                            if (wire != null) wire.discard();
                        }
                        hand.discard();
                    }
                    data.remove(TAG_HAND_UUID);
                }
                
                // Any grapple hand of this player within 3.5 blocks of the anchor is discarded.
                List<ArmorStand> nearbyGrappleHands = level.getEntitiesOfClass(ArmorStand.class, new AABB(grapplePos.x - 3.5, grapplePos.y - 3.5, grapplePos.z - 3.5, grapplePos.x + 3.5, grapplePos.y + 3.5, grapplePos.z + 3.5),
                    e -> e.getPersistentData().hasUUID("rezero_sloth_grapple_hand_owner") && e.getPersistentData().getUUID("rezero_sloth_grapple_hand_owner").equals(player.getUUID()));
                for (ArmorStand nh : nearbyGrappleHands) nh.discard();

                // Returning here skips the pull for the tick on which the grapple ends.
                return;
            }

            // Constant speed of 1.5 blocks per tick toward the anchor. The distance check above
            // keeps the gap at 3 or more, so normalize never sees a zero vector.
            Vec3 moveVec = grapplePos.subtract(currentPos).normalize().scale(1.5);
            player.setDeltaMovement(moveVec);
            player.fallDistance = 0;
            player.hurtMarked = true;
            
            if (data.contains(TAG_HAND_UUID)) {
                Entity hand = ((ServerLevel) level).getEntity(data.getUUID(TAG_HAND_UUID));
                if (hand != null) {
                    // The grapple hand is pinned at the anchor, using the same 1.7 downward shift
                    // as the other hands.
                    hand.setPos(grapplePos.x, grapplePos.y - 1.7, grapplePos.z);
                    hand.setYRot(player.getYRot());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Handle persistent skill evolution check for existing players
            SkillEvolution.tryEvolve(player, ModSkills.SLOTH.get(), ModSkills.WITCH_OF_SLOTH.get(), "Sloth", "Witch of Sloth");
            SkillEvolution.tryEvolve(player, ModSkills.ENVY.get(), ModSkills.WITCH_OF_ENVY.get(), "Envy", "Witch of Envy");

            IAbility ability = TensuraStorages.getAbilityFrom(player);
            boolean hasSloth = ability.isAbilityInActivePreset(ModSkills.SLOTH.get()) || ability.isAbilityInActivePreset(ModSkills.WITCH_OF_SLOTH.get());
            ability.isAbilityInActivePreset(ModSkills.WITCH_OF_SLOTH.get());
            
            // With Sloth active and any hands configured, the normal hit is cancelled even when no
            // hand is idle, so only hand strikes deal damage.
            if (hasSloth && player.getPersistentData().getInt("rezero_sloth_passive_hands") > 0) {
                event.setCanceled(true);
                
                // Find all idle passive hands to strike the target
                List<ArmorStand> passiveHands = player.level().getEntitiesOfClass(ArmorStand.class, player.getBoundingBox().inflate(64.0),
                    e -> e.getPersistentData().contains("rezero_sloth_passive_hand_owner") && 
                         e.getPersistentData().getUUID("rezero_sloth_passive_hand_owner").equals(player.getUUID()) &&
                         !e.getPersistentData().contains("rezero_sloth_target_uuid") &&
                         !e.getPersistentData().contains("rezero_sloth_strike_ticks"));
                
                if (!passiveHands.isEmpty()) {
                    // Trigger a synchronized strike from every idle hand
                    for (ArmorStand hand : passiveHands) {
                        hand.getPersistentData().putUUID("rezero_sloth_strike_target", event.getTarget().getUUID());
                        // Ten ticks fits the schedule in onPlayerTick: five push frames that end
                        // with the hit at tick 5, then five pull frames back to 0.
                        hand.getPersistentData().putInt("rezero_sloth_strike_ticks", 10);
                        hand.getPersistentData().putBoolean("rezero_sloth_strike_dealer", true);
                    }
                    player.getPersistentData().putLong("rezero_sloth_last_melee_strike", player.level().getGameTime());
                }
            }
        }
    }
}
