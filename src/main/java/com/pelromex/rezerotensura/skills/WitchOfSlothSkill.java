/*
 * Implements an ultimate skill with two modes. Its server-side state sits in the player's
 * persistent NBT under rezero_sloth_* keys, which it shares with SlothSkillHandler and with tagged
 * armor stands that serve as hands. In mode 0, a crouching press releases any catch or grapple. A
 * normal press hands an existing catch to SlothSkillHandler.tryCrushCaughtTargets; otherwise it
 * casts a narrow forward cone to catch the nearest visible living entity, and if nothing is caught
 * it raycasts to blocks to set a grapple point. Holding the key also calls the crush handler. On
 * death, if the active-preset check passes, the player is moved onto the nearest living entity and
 * healed.
 */
package com.pelromex.rezerotensura.skills;

import com.pelromex.rezerotensura.ReZeroTensura;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.pririrex.iseng.events.SlothSkillHandler;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class WitchOfSlothSkill extends Skill {

    public WitchOfSlothSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/sloth.png");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.empty();
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Only 0 and 1 have ids; any other mode value falls back to "default".
        if (mode == 0) return "invisible_providence";
        if (mode == 1) return "spirit_possession";
        return "default";
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must stay in step with getModeId, getModeName and the learning list, which all cover
        // exactly modes 0 and 1.
        return 2;
    }

    @Override
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        List<Integer> list = new ArrayList<>();
        list.add(0);
        list.add(1);
        return list;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean forward) {
        // Mode switching stays locked until the skill is fully mastered
        if (instance.getMastery() < this.getMaxMastery()) {
            // Returning 0 whatever the direction pins an unmastered player to mode 0, so mode 1
            // cannot be reached by cycling.
            return 0;
        }

        if (forward) {
            // With two modes both directions toggle: forward gives 0→1 and 1→0 through the modulo,
            // and backward turns 0-1=-1 into 1 and 1 into 0.
            return (currentMode + 1) % 2;
        } else {
            return currentMode - 1 < 0 ? 1 : currentMode - 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode == 0) return Component.literal("Invisible Providence");
        if (mode == 1) return Component.literal("Spirit Possession");
        return Component.empty();
    }

    @Override
    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double amount) {
        // Delegates unchanged; kept so the catch code below can award mastery through this
        // override.
        super.addMasteryPoint(instance, entity, amount);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // All state changes happen on the server; client calls and non-player entities do nothing
        // because the code needs serverLevel and the player's persistent data.
        if (entity.level().isClientSide()) return;
        if (!(entity instanceof ServerPlayer player)) return;

        if (mode == 0) {
            // A crouching press always returns after this block, so it never catches or crushes,
            // even when there is nothing to release.
            if (player.isCrouching()) {
                if (player.getPersistentData().contains("rezero_sloth_caught_entity") || player.getPersistentData().getBoolean("rezero_sloth_grappling")) {
                    player.getPersistentData().remove("rezero_sloth_caught_entity");
                    // Both the catch key and the grapple flag are cleared, so the next uncrouched
                    // press starts a fresh catch attempt.
                    player.getPersistentData().putBoolean("rezero_sloth_grappling", false);
                    
                    // Owned hands are found by the owner UUID within 64 blocks; hands farther away
                    // keep their target key.
                    List<ArmorStand> hands = player.level().getEntitiesOfClass(
                            ArmorStand.class,
                            player.getBoundingBox().inflate(64.0),
                            e -> e.getPersistentData().contains("rezero_sloth_passive_hand_owner") &&
                                    e.getPersistentData().getUUID("rezero_sloth_passive_hand_owner")
                                            .equals(player.getUUID())
                    );
                    
                    for (ArmorStand hand : hands) {
                        // Passive hands are only detached from their target and stay in the world;
                        // only the single tentacle stored in rezero_sloth_hand_uuid is discarded
                        // below.
                        hand.getPersistentData().remove("rezero_sloth_target_uuid");
                    }

                    // Support cleaning up single tentacle if it was used for grappling
                    if (player.getPersistentData().contains("rezero_sloth_hand_uuid")) {
                        // getEntity can return null when the hand is already gone or not loaded;
                        // the stored UUID is removed either way.
                        Entity hand = player.serverLevel().getEntity(player.getPersistentData().getUUID("rezero_sloth_hand_uuid"));
                        if (hand != null) hand.discard();
                        player.getPersistentData().remove("rezero_sloth_hand_uuid");
                    }
                }
                return;
            }

            CompoundTag data = player.getPersistentData();
            // An existing catch takes priority over a new attempt, and an active grapple blocks
            // catching until a crouch release.
            if (data.contains("rezero_sloth_caught_entity")) {
                SlothSkillHandler.tryCrushCaughtTargets(player, instance, this);
            } else if (!data.getBoolean("rezero_sloth_grappling")) {
                // Catch logic
                Vec3 start = player.getEyePosition();
                Vec3 look = player.getLookAngle();
                // The catch segment runs from the eyes 37.5 blocks along the unit look vector.
                Vec3 end = start.add(look.scale(37.5));

                // This box covers the whole segment plus 15 blocks as a rough prefilter, and the
                // cone test below narrows it. Entities whose bottom sits more than 2 blocks below
                // the player's feet are excluded, and so are armor stands, which keeps hands from
                // being targeted.
                AABB area = new AABB(start, end).inflate(15.0);
                List<LivingEntity> targets = player.level().getEntitiesOfClass(
                        LivingEntity.class,
                        area,
                        e -> e != player && e.isAlive() && e.getBoundingBox().minY >= player.getY() - 2.0 && !(e instanceof ArmorStand)
                );

                LivingEntity closest = null;
                double closestDist = Double.MAX_VALUE;

                for (LivingEntity t : targets) {
                    if (!player.hasLineOfSight(t)) continue;
                    // Aims at the target's vertical midpoint from the eyes; normalizing makes the
                    // dot product with the unit look vector the cosine of the angle between them.
                    Vec3 targetDir = t.position().add(0, t.getBbHeight() / 2.0f, 0).subtract(start).normalize();
                    // Squared distance from the player's position, compared against 37.5² =
                    // 1406.25, so no square root is needed.
                    double dist = t.distanceToSqr(player);
                    double threshold = 0.98; // Very small cone (approx 11 degree radius cone)

                    if (dist <= 37.5 * 37.5 && look.dot(targetDir) > threshold) { // range is 37.5
                        // Strict less-than keeps the first-found entity when two are equally near.
                        if (dist < closestDist) {
                            closestDist = dist;
                            closest = t;
                        }
                    }
                }

                // Mastery is awarded on every uncrouched attempt, whether it catches an entity,
                // grapples a block or hits nothing.
                this.addMasteryPoint(instance, player, 1.0);

                if (closest != null) {
                    // Once this key is stored, later presses and holds go to the crush handler
                    // instead of catching.
                    data.putUUID("rezero_sloth_caught_entity", closest.getUUID());
                    // Start the crush timer from the moment of the catch
                    data.putLong("rezero_sloth_last_crush_tick", player.level().getGameTime());


                    // Spawning passive hands or summon main hand
                    List<ArmorStand> existingHands = player.level().getEntitiesOfClass(
                            ArmorStand.class,
                            player.getBoundingBox().inflate(64.0),
                            e -> e.getPersistentData().contains("rezero_sloth_passive_hand_owner") &&
                                    e.getPersistentData().getUUID("rezero_sloth_passive_hand_owner").equals(player.getUUID())
                    );

                    // A single tentacle is spawned only when no owned hands are nearby and the
                    // passive-hand count is zero or less. If the count is positive but no hands
                    // are in range, the else branch loops over an empty list and assigns nothing.
                    if (existingHands.isEmpty() && player.getPersistentData().getInt("rezero_sloth_passive_hands") <= 0) {
                        // Summon single tentacle if no hands exist
                        Vec3 catchPos = closest.position().add(0, (closest.getBbHeight() / 2.0) - 1.7, 0);

                        ArmorStand hand = new ArmorStand(player.serverLevel(), catchPos.x, catchPos.y, catchPos.z);
                        hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND_CLOSED.get()));
                        hand.setInvisible(true);
                        hand.setNoGravity(true);
                        hand.setInvulnerable(true);
                        // This uses the same owner key as passive hands, so the crouch release and
                        // later catches find this tentacle too.
                        hand.getPersistentData().putUUID("rezero_sloth_passive_hand_owner", player.getUUID());
                        hand.getPersistentData().putUUID("rezero_sloth_target_uuid", closest.getUUID());
                        hand.getPersistentData().putFloat("rezero_sloth_grab_angle", 0f);
                        hand.getPersistentData().putFloat("rezero_sloth_grab_height", 0.5f);
                        player.serverLevel().addFreshEntity(hand);
                        // Storing the UUID lets a crouch release or the next grapple find and
                        // discard this hand.
                        player.getPersistentData().putUUID("rezero_sloth_hand_uuid", hand.getUUID());
                    } else {
                        // Per-hand grab heights: the first seven hands take a fixed value by
                        // index, and any further hands pick one at random. For example, index 2
                        // gets 0.4f, while index 9 gets any of the seven values.
                        float[] HEIGHTS = {0.5f, 0.7f, 0.4f, 0.6f, 0.8f, 0.5f, 0.6f};

                        for (int i = 0; i < existingHands.size(); i++) {
                            ArmorStand hand = existingHands.get(i);
                            hand.getPersistentData().putUUID("rezero_sloth_target_uuid", closest.getUUID());

                            // Every hand's grab angle is reset to 0 when it takes a new target.
                            hand.getPersistentData().putFloat("rezero_sloth_grab_angle", 0f);
                            float assignedHeight = i < HEIGHTS.length
                                    ? HEIGHTS[i]
                                    : HEIGHTS[player.getRandom().nextInt(HEIGHTS.length)];
                            hand.getPersistentData().putFloat("rezero_sloth_grab_height", assignedHeight);
                        }
                    }
                } else {
                    // With nothing caught, the same 37.5-block segment is raycast against block
                    // colliders, ignoring fluids and the player.
                    HitResult hit = player.level().clip(new ClipContext(start, end,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
                    ));

                    // Only a block hit starts a grapple; a miss leaves all state unchanged.
                    if (hit.getType() == HitResult.Type.BLOCK) {
                        Vec3 hitPos = hit.getLocation();
                        // Setting this flag makes later presses skip catching until a crouch
                        // release clears it.
                        player.getPersistentData().putBoolean("rezero_sloth_grappling", true);
                        player.getPersistentData().putDouble("rezero_sloth_grapple_x", hitPos.x);
                        player.getPersistentData().putDouble("rezero_sloth_grapple_y", hitPos.y);
                        player.getPersistentData().putDouble("rezero_sloth_grapple_z", hitPos.z);

                        // Summon single hand for grappling
                        if (player.getPersistentData().contains("rezero_sloth_hand_uuid")) {
                            // The previous single hand is discarded first so that only one exists;
                            // the stored UUID is overwritten below.
                            Entity oldHand = player.serverLevel().getEntity(player.getPersistentData().getUUID("rezero_sloth_hand_uuid"));
                            if (oldHand != null) oldHand.discard();
                        }

                        ArmorStand hand = new ArmorStand(player.serverLevel(), hitPos.x, hitPos.y - 1.7, hitPos.z);
                        hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND.get()));
                        hand.setInvisible(true);
                        hand.setNoGravity(true);
                        hand.setInvulnerable(true);
                        // The grapple hand uses a different owner key, so the passive-hand queries
                        // above never match it. It is reached only through rezero_sloth_hand_uuid.
                        hand.getPersistentData().putUUID("rezero_sloth_grapple_hand_owner", player.getUUID());
                        player.serverLevel().addFreshEntity(hand);
                        player.getPersistentData().putUUID("rezero_sloth_hand_uuid", hand.getUUID());
                    }
                }
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Every path returns true, including the client and non-player cases.
        if (entity.level().isClientSide()) return true;
        if (!(entity instanceof ServerPlayer player)) return true;

        CompoundTag data = player.getPersistentData();

        // Crushing runs while a catch is stored, or when the passive-hand count is 8 or more even
        // without a catch.
        if (data.contains("rezero_sloth_caught_entity") || data.getInt("rezero_sloth_passive_hands") > 7) {
            SlothSkillHandler.tryCrushCaughtTargets(player, instance, this);
        }

        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (entity.level().isClientSide()) return super.onDeath(instance, entity, source);

        if (entity instanceof ServerPlayer player && TensuraStorages.getAbilityFrom(player).isAbilityInActivePreset(this, 1)) {
            // Spirit Possession
            List<LivingEntity> nearby = player.level().getEntitiesOfClass(
                    LivingEntity.class,
                    player.getBoundingBox().inflate(20.0),
                    e -> e != player && e.isAlive() && !(e instanceof ArmorStand)
            );

            if (!nearby.isEmpty()) {
                // An ascending sort by squared distance makes index 0 the nearest candidate.
                nearby.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player)));
                LivingEntity target = nearby.get(0);

                // The player takes the target's exact position and facing before the target is
                // removed.
                player.teleportTo(player.serverLevel(), target.getX(), target.getY(), target.getZ(), target.getYRot(), target.getXRot());
                player.setHealth(player.getMaxHealth());

                // Players are killed through generic kill damage of 9999, while other entities are
                // discarded outright.
                if (target instanceof Player) {
                    target.hurt(player.damageSources().genericKill(), 9999f);
                } else {
                    target.discard();
                }

                player.displayClientMessage(Component.literal("§c[Witch of Sloth] Spirit Possessed: " + target.getName().getString()), true);
                // Returns true only after a possession; with no candidate, or if the preset check
                // fails, the call falls through to super.
                return true;
            }

        }

        return super.onDeath(instance, entity, source);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Both costs are zero for every mode.
        return 0.0;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }
}
