/*
 * Implements a unique skill with two modes. Its press, hold and death hooks act only on the server
 * and only for a ServerPlayer. In mode 0, a press grabs the nearest creature in a narrow forward
 * cone and pins it with an invisible armor-stand hand; later presses and holds pass to
 * SlothSkillHandler to crush it. When the cone holds no creature, the press anchors a grapple hand
 * on the block ahead instead, and a crouching press releases either one. All of this state lives
 * in the owner's persistent NBT and in tags on the hand armor stands, linked by UUIDs, so the keys
 * must stay in step with SlothSkillHandler.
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

public class SlothSkill extends Skill {
    public SlothSkill() { super(SkillType.UNIQUE); }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("rezero_tensura", "textures/skill/sloth.png"); }
    @Override public MutableComponent getSkillDescription() { return Component.empty(); }
    
    @Override
    public String getModeId(ManasSkillInstance instance, int modeNumber) {
    	// Modes 0 and 1 are the two real modes; any other number yields "default".
    	if (modeNumber == 0) { return "invisible_providence"; }
        if (modeNumber == 1) { return "spirit_possession"; }
        return "default";
    }    
    @Override
    public int getModes(ManasSkillInstance instance) {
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
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean forward) {
        // Locks the mode at 0 until mastery reaches getMaxMastery(); after that it cycles through
        // two modes, wrapping both ways, e.g. forward from 1 gives 0 and backward from 0 gives 1.
        if (instance.getMastery() < getMaxMastery()) {
            return 0;
        }
        return forward ? (current + 1) % 2 : (current - 1 < 0 ? 1 : current - 1);
    } 
    
    @Override 
    public Component getModeName(ManasSkillInstance instance, int modeNumber) {
    	if (modeNumber == 0) { return Component.literal("Invisible Providence"); }
        if (modeNumber == 1) { return Component.literal("Spirit Possession"); }
        return Component.empty(); 
    }
    
    @Override 
    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double multiplier) {
        super.addMasteryPoint(instance, entity, multiplier);
    }
    
    /**
     * Mode 0 can always be activated regardless of the base class; mode 1 defers to the base
     * check.
     */
    @Override public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) { if (mode == 0) return true; return super.canActivateSkill(instance, entity, mode); }
    
    
    @Override
	public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int modeNumber) {
		// Everything below changes entities and NBT, so it runs on the server only.
		if (entity.level().isClientSide()) return;
		if (entity instanceof ServerPlayer owner) {
		if (modeNumber == 0) { 
			// A crouching press is the release: it only acts while something is caught or a
			// grapple is active, and it clears both flags together.
			if (owner.isCrouching()) {
				if (owner.getPersistentData().contains("rezero_sloth_caught_entity") || owner.getPersistentData().getBoolean("rezero_sloth_grappling")) {
					owner.getPersistentData().remove("rezero_sloth_caught_entity");
					owner.getPersistentData().putBoolean("rezero_sloth_grappling", false);
					
					// Passive hands are armor stands within 64 blocks tagged with this owner's
					// UUID; dropping their target stops them holding anything while they stay in
					// the world.
					List<ArmorStand> all = owner.level().getEntitiesOfClass(ArmorStand.class, owner.getBoundingBox().inflate(64.0), (e) -> {
						return e.getPersistentData().contains("rezero_sloth_passive_hand_owner") 
								&& e.getPersistentData().getUUID("rezero_sloth_passive_hand_owner").equals(owner.getUUID());
					});
					
					for (ArmorStand hand:all) hand.getPersistentData().remove("rezero_sloth_target_uuid");
					
					
					// The single tracked hand, catch or grapple, is discarded; if it is not
					// loaded, only the stored UUID is cleared.
					if (owner.getPersistentData().contains("rezero_sloth_hand_uuid")) {
						 Entity hand = owner.serverLevel().getEntity(owner.getPersistentData().getUUID("rezero_sloth_hand_uuid"));
						 if (hand != null) hand.discard();
						 owner.getPersistentData().remove("rezero_sloth_hand_uuid");
					}
				}	 
			}else {
				CompoundTag data = owner.getPersistentData();
				// A press while a creature is held is a crush handled by SlothSkillHandler; while
				// grappling, the press does nothing.
				if (data.contains("rezero_sloth_caught_entity")) SlothSkillHandler.tryCrushCaughtTargets(owner, instance, this);
				else if (!data.getBoolean("rezero_sloth_grappling")) {

					// The box spans eye to 37.5 blocks ahead, widened 15 blocks each way, as a
					// coarse prefilter for the cone test below.
					Vec3 start = owner.getEyePosition(); Vec3 look = owner.getLookAngle(); Vec3 end = start.add(look.scale(37.5));
					AABB area = new AABB(start, end).inflate(15.0);
					List<LivingEntity> targets = owner.level().getEntitiesOfClass(LivingEntity.class, area, (e) -> {
						// Creatures whose bottom is more than 2 blocks below the owner's feet are
						// skipped, and armor stands are excluded so the skill's own hands are
						// never caught.
						return e != owner && e.isAlive() && e.getBoundingBox().minY >= owner.getY() - 2.0 && !(e instanceof ArmorStand);
					});
					LivingEntity closest = null; double closestDist = Double.MAX_VALUE;
					for (LivingEntity t : targets) {
						if (owner.hasLineOfSight(t)) {
							// Aims at the creature's vertical middle; a dot product above 0.98
							// keeps only targets within about 11.5 degrees of the look direction.
							Vec3 targetDir = t.position().add(0, t.getBbHeight() / 2.0F, 0).subtract(start).normalize();
							double dist = t.distanceToSqr(owner);
							double threshold = 0.98;
							// 1406.25 is the squared reach of 37.5 blocks
							if (dist <= 1406.25 && look.dot(targetDir) > threshold) {
								if (dist < closestDist) { closestDist = dist; closest = t; }
							}
						}
					}
					// Mastery is gained on every uncrouched search press, whether or not anything
					// was found.
					this.addMasteryPoint(instance, owner, 1.0); 
					if (closest != null) {
						data.putUUID("rezero_sloth_caught_entity", closest.getUUID());
						// The catch moment is stored under the last-crush-tick key as the current
						// game time.
						data.putLong("rezero_sloth_last_crush_tick", owner.level().getGameTime());

						List<ArmorStand> existingHands = owner.level().getEntitiesOfClass(ArmorStand.class, owner.getBoundingBox().inflate(64.0), (e) -> {
							return e.getPersistentData().contains("rezero_sloth_passive_hand_owner") 
									&& e.getPersistentData().getUUID("rezero_sloth_passive_hand_owner").equals(owner.getUUID());
						});
						
						// When passive hands exist, they are all retargeted onto the new creature
						// instead of spawning a new hand.
						if (!existingHands.isEmpty() || owner.getPersistentData().getInt("rezero_sloth_passive_hands") > 0) {
							final float[] HEIGHTS = { 0.5f, 0.7f, 0.4f, 0.6f, 0.8f, 0.5f, 0.6f }; 
							
							for (int i = 0; i < existingHands.size(); i++) {
								ArmorStand hand = existingHands.get(i);
								hand.getPersistentData().putUUID("rezero_sloth_target_uuid", closest.getUUID()); 
								hand.getPersistentData().putFloat("rezero_sloth_grab_angle", 0f);
								
								float assignedHeight;
								// The first seven hands take heights from the table by index; any
								// further hand picks a random entry and may share a height.
								if (i < HEIGHTS.length) assignedHeight = HEIGHTS[i];else assignedHeight = HEIGHTS[owner.getRandom().nextInt(HEIGHTS.length)];
								hand.getPersistentData().putFloat("rezero_sloth_grab_height", assignedHeight);
							}
						}else {
							// The catch hand sits at the target's mid-height lowered by 1.7; for a
							// 1.8-tall creature at y 64, that gives y 63.2.
							Vec3 catchPos = closest.position().add(0, (closest.getBbHeight() / 2.0) - 1.7, 0);
							ArmorStand hand = new ArmorStand(owner.serverLevel(), catchPos.x, catchPos.y, catchPos.z);
							hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND_CLOSED.get()));
							// Invisible, gravity-free and invulnerable, so the stand only carries
							// the closed-hand item and cannot be moved by falling or killed.
							hand.setInvisible(true);
							hand.setNoGravity(true);
							hand.setInvulnerable(true);
							
							// Tagged like a passive hand, so the crouch release and later catches
							// find and retarget it too.
							hand.getPersistentData().putUUID("rezero_sloth_passive_hand_owner", owner.getUUID());
							hand.getPersistentData().putUUID("rezero_sloth_target_uuid", closest.getUUID());
							hand.getPersistentData().putFloat("rezero_sloth_grab_angle", 0f);
							hand.getPersistentData().putFloat("rezero_sloth_grab_height", 0.5f); 
							
							owner.serverLevel().addFreshEntity(hand);
							owner.getPersistentData().putUUID("rezero_sloth_hand_uuid", hand.getUUID()); 
						}
						
					} else {
						// With no creature in the cone, the same 37.5-block ray is traced against
						// block colliders, ignoring fluids, to find a grapple point.
						HitResult hit = owner.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));

						if (hit.getType() == HitResult.Type.BLOCK) {
							Vec3 hitPos = hit.getLocation();
							owner.getPersistentData().putBoolean("rezero_sloth_grappling", true);
							owner.getPersistentData().putDouble("rezero_sloth_grapple_x", hitPos.x); owner.getPersistentData().putDouble("rezero_sloth_grapple_y", hitPos.y); owner.getPersistentData().putDouble("rezero_sloth_grapple_z", hitPos.z);

							// Any previous hand is discarded first; the new UUID then overwrites
							// the stored one, so only one hand is tracked.
							if (owner.getPersistentData().contains("rezero_sloth_hand_uuid")) {
								Entity oldHand = owner.serverLevel().getEntity(owner.getPersistentData().getUUID("rezero_sloth_hand_uuid"));
								if (oldHand != null) oldHand.discard();
							}

							ArmorStand hand = new ArmorStand(owner.serverLevel(), hitPos.x, hitPos.y - 1.7, hitPos.z);
							hand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ReZeroTensura.UNSEEN_HAND.get()));
							hand.setInvisible(true); 
							hand.setNoGravity(true); 
							hand.setInvulnerable(true);
							// The grapple hand uses a different owner tag from catch hands, so the
							// passive-hand searches never pick it up.
							hand.getPersistentData().putUUID("rezero_sloth_grapple_hand_owner", owner.getUUID());
							owner.serverLevel().addFreshEntity(hand);
							owner.getPersistentData().putUUID("rezero_sloth_hand_uuid", hand.getUUID());
						}
					}
				}
			}
			}
		}
	}

@Override
public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int key, int modeNumber) {
    // Always returns true; on the server it calls the crush each time the hook fires while a
    // creature is held or more than 7 passive hands exist.
    if (entity.level().isClientSide()) return true;
    if (entity instanceof ServerPlayer owner) {
        CompoundTag data = owner.getPersistentData();
        if (data.contains("rezero_sloth_caught_entity") || data.getInt("rezero_sloth_passive_hands") > 7) {
            SlothSkillHandler.tryCrushCaughtTargets(owner, instance, this);
        }
    }
    return true; 
}
             

@Override 
public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
    if (!entity.level().isClientSide() && entity instanceof ServerPlayer owner) {
    	// Possession only happens when isAbilityInActivePreset(this, 1) holds; otherwise death
    	// falls through to the base class.
    	if (TensuraStorages.getAbilityFrom(owner).isAbilityInActivePreset(this, 1)) {
	        List<LivingEntity> nearby = owner.level().getEntitiesOfClass(LivingEntity.class,owner.getBoundingBox().inflate(20.0),(e) -> {return e != owner && e.isAlive() && !(e instanceof ArmorStand);});
	        if (!nearby.isEmpty()) {
	            // Candidates within 20 blocks, armor stands excluded, are sorted by squared
	            // distance so the nearest is taken.
	            nearby.sort(Comparator.comparingDouble((e) -> { return e.distanceToSqr(owner); }));
	            LivingEntity target = nearby.get(0);
	            // The owner takes the target's position and facing, then is restored to full
	            // health.
	            owner.teleportTo(owner.serverLevel(), target.getX(), target.getY(), target.getZ(), target.getYRot(), target.getXRot());
	            owner.setHealth(owner.getMaxHealth());
	            // Players take a 9999 generic-kill hit and so go through damage and death, while
	            // other creatures are removed outright.
	            if (target instanceof Player) {
	                target.hurt(owner.damageSources().genericKill(), 9999.0F); 
	            } else {
	                target.discard(); 
	            }
	            owner.displayClientMessage(Component.literal("§8[Sloth]§r Spirit Possessed: " + target.getName().getString()), true);
	            // Returns true right after the possession instead of the base result.
	            return true; 
	        }
    	}
    }
    return super.onDeath(instance, entity, source); 
}


	/**
	 * Neither mode costs magicules or aura.
	 */
	@Override
	public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int modeNumber) {
		return 0.0D;
	}
	@Override
	public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int modeNumber) {
		return 0;
	}}
