/*
 * Runs the server-side behaviour of the Lust and Witch of Lust skills. A key press, chosen by
 * mode, opens a form screen, projects a looked-at entity's form, toggles Faceless Bride, or heals
 * and charms entities nearby. The player tick heals transformed players, grants mastery and tries
 * evolution. While Faceless Bride is on, it also writes a captivation expiry and caster UUID into
 * the persistent data of nearby entities. That persistent data is the shared state: the entity
 * tick, target-change, damage and knockback handlers, and the skill-release callback, all read it
 * through isCaptivated. registerArchitecturyEvents must be called for the release veto to exist.
 */
package net.pririrex.iseng.events;

import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.skills.SkillEvolution;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.pririrex.iseng.network.GluttonyOpenScreenPacket;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class LustSkillHandler {

    /**
     * Keys in each entity's persistent NBT. A missing boolean, int or long key reads as false or
     * 0, so no set-up is needed before the first use.
     */
    public static final String TAG_LUST_REGEN_TOGGLE = "rezero_lust_regen_toggle";
    public static final String TAG_LUST_MIMICRY = "rezero_lust_mimicry";
    public static final String TAG_FACELESS_BRIDE_ACTIVE = "rezero_lust_faceless_bride";
    public static final String TAG_LUST_BRED_PAIRS = "rezero_lust_bred_pairs";
    /**
     * Absolute game time, in ticks, at which captivation ends, compared against Level.getGameTime.
     */
    public static final String TAG_CAPTIVATED_UNTIL = "rezero_lust_captivated_until";
    /**
     * UUID of the player who last refreshed the captivation. The entity tick looks this player up
     * to face them and to source the damage.
     */
    public static final String TAG_CAPTIVATED_CASTER = "rezero_lust_captivated_caster";
    /**
     * Counts the ticks spent captivated. The entity tick removes it as soon as the entity is no
     * longer captivated, so each new captivation counts again from 1.
     */
    public static final String TAG_CAPTIVATED_TICKS = "rezero_lust_captivated_ticks";

    /**
     * Makes a second call to registerArchitecturyEvents a no-op, so the release listener is added
     * only once.
     */
    private static boolean architecturyRegistered = false;

    public static void registerArchitecturyEvents() {
        if (architecturyRegistered) return;
        architecturyRegistered = true;

        // For a captivated entity, interruptFalse stops the event and makes it report false, which
        // blocks releasing any held skill. Every other entity passes through to the remaining
        // listeners unchanged.
        SkillEvents.RELEASE_SKILL.register((skillInstance, entity, keyNumber, mode, heldTicks) -> {
            if (entity != null && isCaptivated(entity)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    public static boolean hasAnyLustSkill(LivingEntity entity) {
        return SkillUtils.hasSkill(entity, ModSkills.LUST.get()) || SkillUtils.hasSkill(entity, ModSkills.WITCH_OF_LUST.get());
    }

    /**
     * When both skills are held, Witch of Lust is returned first, so mastery goes to that
     * instance. Returns null when neither skill is held.
     */
    public static ManasSkillInstance getAnyLustInstance(LivingEntity entity) {
        ManasSkillInstance witch = SkillUtils.getSkillOrNull(entity, ModSkills.WITCH_OF_LUST.get());
        if (witch != null) return witch;
        return SkillUtils.getSkillOrNull(entity, ModSkills.LUST.get());
    }

    /**
     * A missing expiry reads as 0, so an entity never captivated is false once game time is
     * positive. With until 1015, it is true at game time 1014 and false at 1015.
     */
    public static boolean isCaptivated(LivingEntity entity) {
        long until = entity.getPersistentData().getLong(TAG_CAPTIVATED_UNTIL);
        long now = entity.level().getGameTime();
        return until > now;
    }

    /**
     * Mode 0 opens the form screen or cancels a form, mode 1 projects a form or toggles Faceless
     * Bride, and mode 2 heals or charms. Any other mode does nothing.
     */
    public static void handleSkillPressed(ManasSkillInstance instance, ServerPlayer player, int mode) {
        if (mode == 0) {
            // Sneaking while already transformed cancels the form. The mimicry flag is cleared
            // before clearSolarEclipseForm is called.
            if (player.isShiftKeyDown() && player.getPersistentData().getBoolean("rezero_eclipse_active")) {
                player.getPersistentData().putBoolean(TAG_LUST_MIMICRY, false);
                GluttonySkillHandler.clearSolarEclipseForm(player, false);
            } else {
                // Sends an empty list with the transmutation screen id.
                PacketDistributor.sendToPlayer(player, new GluttonyOpenScreenPacket(GluttonyOpenScreenPacket.SCREEN_LUST_TRANSMUTATION, Collections.emptyList()));
            }
        } else if (mode == 1) {
            // Sneaking while looking at a non-player living entity within 24 blocks copies that
            // entity's type id as the form. The return skips the toggle. With no such target, or
            // when the target is a player, control falls through to the toggle below.
            if (player.isShiftKeyDown()) {
                LivingEntity looked = GluttonySkillHandler.raytraceLivingTarget(player, 24.0D);
                if (looked != null && !(looked instanceof Player)) {
                    ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(looked.getType());
                    if (key != null) {
                        selectLustForm(player, key.toString(), new CompoundTag());
                        player.displayClientMessage(Component.literal("[Witch of Lust] Projected the form their heart desires to see").withStyle(ChatFormatting.RED), true);
                        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.2F);
                        return;
                    }
                }
            }

            // The key starts out missing and reads as false, so the first press turns Faceless
            // Bride on.
            boolean current = player.getPersistentData().getBoolean(TAG_FACELESS_BRIDE_ACTIVE);
            boolean next = !current;
            player.getPersistentData().putBoolean(TAG_FACELESS_BRIDE_ACTIVE, next);

            player.displayClientMessage(Component.literal("[Witch of Lust] Faceless Bride: " + (next ? "ON" : "OFF")).withStyle(ChatFormatting.RED), true);
            player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, next ? 1.25F : 0.8F);

        } else if (mode == 2) {
            activateUnderstandingOfLove(instance, player);
        }
    }

    /**
     * The method is public, so it checks for either skill itself before touching state. It sets
     * mimicry, activates the form, adds one mastery point, and then tries evolution only while the
     * base Lust skill is still held.
     */
    public static void selectLustForm(ServerPlayer player, String entityTypeId, CompoundTag variantTag) {
        if (!hasAnyLustSkill(player)) return;

        player.getPersistentData().putBoolean(TAG_LUST_MIMICRY, true);
        GluttonySkillHandler.activateSolarEclipseForm(player, entityTypeId, variantTag);

        ManasSkillInstance lustInst = getAnyLustInstance(player);
        if (lustInst != null) {
            lustInst.addMasteryPoint(player);
        }

        if (SkillUtils.hasSkill(player, ModSkills.LUST.get())) {
            SkillEvolution.tryEvolve(player, ModSkills.LUST.get(), ModSkills.WITCH_OF_LUST.get(), "Lust", "Witch of Lust");
        }
    }

    /**
     * Only a toggled Witch of Lust passes this check. A player holding just the base Lust skill
     * always gets the message.
     */
    private static void activateUnderstandingOfLove(ManasSkillInstance instance, ServerPlayer player) {
        if (!SkillUtils.isSkillToggled(player, ModSkills.WITCH_OF_LUST.get())) {
            player.displayClientMessage(Component.literal("[Witch of Lust] Toggle the skill ON first to use healing!").withStyle(ChatFormatting.RED), true);
            return;
        }

        ServerLevel serverLevel = player.serverLevel();
        // A looked-at entity within 24 blocks becomes the single target. Without one, every other
        // living entity in the player's box grown by 16 blocks is affected.
        LivingEntity looked = GluttonySkillHandler.raytraceLivingTarget(player, 24.0);
        List<LivingEntity> targets = new ArrayList<>();

        if (looked != null) {
            targets.add(looked);
        } else {
            targets.addAll(serverLevel.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(16.0), e -> e != player && e.isAlive()));
        }

        int charmedCount = 0;
        int blessedCount = 0;

        for (LivingEntity target : targets) {
            // Non-player entities that are not yet the player's subordinates are charmed and
            // healed. Players and existing subordinates are blessed instead.
            if (!(target instanceof Player) && !GreedSkillHandler.isSubordinateOf(target, player)) {
                charmEntityIntoSubordinate(player, target);

                target.setHealth(target.getMaxHealth());
                // Removing the captivation keys frees a newly charmed entity at once, even while a
                // Faceless Bride aura is still active.
                target.getPersistentData().remove(TAG_CAPTIVATED_UNTIL);
                target.getPersistentData().remove(TAG_CAPTIVATED_TICKS);

                serverLevel.sendParticles(ParticleTypes.HEART, target.getX(), target.getY() + target.getBbHeight() * 0.7, target.getZ(), 20, 0.45, 0.45, 0.45, 0.05);
                charmedCount++;
            } else {
                target.setHealth(target.getMaxHealth());

                // Any exception from the Tensura existence storage is swallowed, so the effect
                // changes below still run for that target.
                try {
                    IExistence ex = TensuraStorages.getExistenceFrom(target);
                    ex.setSpiritualHealth(EnergyHelper.getMaxEP(target));
                    ex.markDirty();
                } catch (Exception ignored) {}

                target.removeEffect(MobEffects.POISON);
                target.removeEffect(MobEffects.WITHER);
                target.removeEffect(MobEffects.WEAKNESS);
                // Amplifiers are zero-based: Regeneration III and Absorption IV, each for 1200
                // ticks (60 seconds).
                target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 2, false, true, true));
                target.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 1200, 3, false, true, true));

                serverLevel.sendParticles(ParticleTypes.HEART, target.getX(), target.getY() + target.getBbHeight() * 0.7, target.getZ(), 15, 0.4, 0.4, 0.4, 0.05);
                blessedCount++;
            }
        }

        // Mastery is added once per cast, however many targets were affected. Nothing is added
        // when the target list is empty.
        if (charmedCount > 0 || blessedCount > 0) {
            instance.addMasteryPoint(player);
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 1.1F);
            serverLevel.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.2, player.getZ(), 12, 0.5, 0.5, 0.5, 0.03);
        }
    }

    private static void charmEntityIntoSubordinate(ServerPlayer player, LivingEntity target) {
        UUID ownerUuid = player.getUUID();
        // Tamable animals are tamed to the player and stood up. Other entities only receive the
        // data and reflection below.
        if (target instanceof TamableAnimal tamable) {
            tamable.tame(player);
            tamable.setOrderedToSit(false);
        }

        // Writes the player's UUID under both Owner and OwnerUUID in the target's persistent data.
        target.getPersistentData().putUUID("Owner", ownerUuid);
        target.getPersistentData().putUUID("OwnerUUID", ownerUuid);

        // Set the owner on modded entities that expose an owner/summoner setter
        try {
            // Scans the public methods and calls any setOwnerUUID or setSummonerUUID that takes
            // exactly one UUID. The catch surrounds the whole loop, so an exception stops any
            // later matches, but the steps after the catch still run.
            for (Method m : target.getClass().getMethods()) {
                if ((m.getName().equals("setOwnerUUID") || m.getName().equals("setSummonerUUID")) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == UUID.class) {
                    m.invoke(target, ownerUuid);
                }
            }
        } catch (Exception ignored) {}

        if (target instanceof Mob mob) {
            // Marks the mob as persistent so it is not despawned by distance.
            mob.setPersistenceRequired();
            GluttonySkillHandler.clearMobHostility(mob);
        }

        GreedSkillHandler.recordKnownSubordinate(player, target.getUUID());
    }

    @SubscribeEvent
    public static void onBabyEntitySpawn(BabyEntitySpawnEvent event) {
        // getCausedByPlayer can be null, and the pattern match treats that as no player. The count
        // goes up on every breeding, even when the player holds no Lust skill.
        if (event.getCausedByPlayer() instanceof ServerPlayer player && !player.level().isClientSide()) {
            int bred = player.getPersistentData().getInt(TAG_LUST_BRED_PAIRS) + 1;
            player.getPersistentData().putInt(TAG_LUST_BRED_PAIRS, bred);

            if (SkillUtils.hasSkill(player, ModSkills.LUST.get())) {
                SkillEvolution.tryEvolve(player, ModSkills.LUST.get(), ModSkills.WITCH_OF_LUST.get(), "Lust", "Witch of Lust");
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ServerLevel serverLevel = player.serverLevel();
        CompoundTag data = player.getPersistentData();

        boolean hasLust = SkillUtils.hasSkill(player, ModSkills.LUST.get());
        boolean hasWitchOfLust = SkillUtils.hasSkill(player, ModSkills.WITCH_OF_LUST.get());

        // Players holding neither skill have both flags cleared each tick, so the form and aura do
        // not outlive the skill.
        if (!hasLust && !hasWitchOfLust) {
            if (data.getBoolean(TAG_FACELESS_BRIDE_ACTIVE)) data.putBoolean(TAG_FACELESS_BRIDE_ACTIVE, false);
            if (data.getBoolean(TAG_LUST_MIMICRY)) data.putBoolean(TAG_LUST_MIMICRY, false);
            return;
        }

        boolean isTransformed = data.getBoolean("rezero_eclipse_active");
        boolean isToggled = SkillUtils.isSkillToggled(player, ModSkills.LUST.get()) || SkillUtils.isSkillToggled(player, ModSkills.WITCH_OF_LUST.get());

        // Fires every 5 ticks, 4 times a second, only while a skill is toggled and a form is
        // active. Each pulse heals 20 with Witch of Lust or 12 with Lust.
        if (isToggled && isTransformed && player.tickCount % 5 == 0) {
            float healAmount = hasWitchOfLust ? 20.0F : 12.0F;

            if (player.getHealth() < player.getMaxHealth()) {
                player.heal(healAmount);
                serverLevel.sendParticles(ParticleTypes.COMPOSTER, player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ(), 6, 0.35, 0.4, 0.35, 0.03);
            }

            try {
                IExistence ex = TensuraStorages.getExistenceFrom(player);
                double maxShp = EnergyHelper.getMaxEP(player);
                if (ex.getSpiritualHealth() < maxShp) {
                    // Spiritual health rises by the heal times 25, capped at max EP. For Witch of
                    // Lust, 9800 of 10000 becomes min(10000, 10300), which is 10000.
                    ex.setSpiritualHealth(Math.min(maxShp, ex.getSpiritualHealth() + healAmount * 25.0));
                    ex.markDirty();
                }
            } catch (Exception ignored) {}

            player.removeEffect(MobEffects.POISON);
            player.removeEffect(MobEffects.WITHER);
        }

        // One mastery point per second while transformed, whether or not the skill is toggled.
        if (isTransformed && player.tickCount % 20 == 0) {
            ManasSkillInstance lustInst = getAnyLustInstance(player);
            if (lustInst != null) {
                lustInst.addMasteryPoint(player);
            }
        }

        // Evolution is attempted once a second while the base Lust skill is held.
        if (hasLust && player.tickCount % 20 == 0) {
            SkillEvolution.tryEvolve(player, ModSkills.LUST.get(), ModSkills.WITCH_OF_LUST.get(), "Lust", "Witch of Lust");
        }

        if (hasWitchOfLust && data.getBoolean(TAG_FACELESS_BRIDE_ACTIVE)) {
            if (player.tickCount % 10 == 0) {
                serverLevel.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.4, player.getZ(), 2, 0.45, 0.35, 0.45, 0.01);
                serverLevel.sendParticles(ParticleTypes.CHERRY_LEAVES, player.getX(), player.getY() + 1.2, player.getZ(), 4, 0.60, 0.50, 0.60, 0.02);
            }
            // Runs every tick, so each entity is re-stamped with the current time plus 15. An
            // entity that leaves the box grown by 20 blocks, or a player who turns the aura off,
            // frees it within 15 ticks. Other players in range are stamped too. When several
            // casters overlap, the caster UUID belongs to whichever player ticked last.
            long expireTick = serverLevel.getGameTime() + 15L;
            List<LivingEntity> onlookers = serverLevel.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(20.0), e -> e != player && e.isAlive() && !GreedSkillHandler.isSubordinateOf(e, player));
            for (LivingEntity victim : onlookers) {
                CompoundTag vData = victim.getPersistentData();
                vData.putLong(TAG_CAPTIVATED_UNTIL, expireTick);
                vData.putUUID(TAG_CAPTIVATED_CASTER, player.getUUID());
            }
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (!(living.level() instanceof ServerLevel serverLevel)) return;

        // Outside captivation only the counter is removed. Any stored caster UUID stays until it
        // is overwritten.
        if (!isCaptivated(living)) {
            if (living.getPersistentData().contains(TAG_CAPTIVATED_TICKS)) living.getPersistentData().remove(TAG_CAPTIVATED_TICKS);
            return;
        }

        CompoundTag data = living.getPersistentData();
        if (!data.hasUUID(TAG_CAPTIVATED_CASTER)) return;

        UUID casterId = data.getUUID(TAG_CAPTIVATED_CASTER);
        Player caster = serverLevel.getPlayerByUUID(casterId);

        // getPlayerByUUID searches only this level's players, so a caster in another dimension or
        // a dead caster ends the captivation at once.
        if (caster == null || !caster.isAlive()) {
            data.remove(TAG_CAPTIVATED_UNTIL);
            data.remove(TAG_CAPTIVATED_TICKS);
            return;
        }

        Vec3 vel = living.getDeltaMovement();
        // Horizontal motion is zeroed and upward velocity is clipped to 0, so the entity can fall
        // but cannot walk, jump or rise.
        living.setDeltaMovement(0.0, Math.min(0.0, vel.y), 0.0);
        living.lookAt(EntityAnchorArgument.Anchor.EYES, caster.getEyePosition());

        if (living instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setTarget(null);
            mob.setLastHurtByMob(null);
            mob.setAggressive(false);
            // Erasing memories runs inside a try, so a brain failure does not undo the target and
            // navigation resets above.
            try {
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                mob.getBrain().eraseMemory(MemoryModuleType.HURT_BY);
                mob.getBrain().eraseMemory(MemoryModuleType.HURT_BY_ENTITY);
                mob.getBrain().eraseMemory(MemoryModuleType.IS_PANICKING);
            } catch (Exception ignored) {}
        }

        int ticks = data.getInt(TAG_CAPTIVATED_TICKS) + 1;
        data.putInt(TAG_CAPTIVATED_TICKS, ticks);

        if (ticks % 20 == 0) {
            serverLevel.sendParticles(ParticleTypes.HEART, living.getX(), living.getY() + living.getBbHeight() + 0.3, living.getZ(), 2, 0.25, 0.15, 0.25, 0.01);
        }

        // After 5 seconds, the entity takes 4 magic damage every 20 ticks. The first hit lands at
        // tick 120, then at 140 and so on.
        if (ticks > 100 && ticks % 20 == 0) {
            living.hurt(caster.damageSources().magic(), 4.0F);
            serverLevel.sendParticles(ParticleTypes.SOUL, living.getX(), living.getY() + living.getBbHeight() * 0.5, living.getZ(), 4, 0.25, 0.30, 0.25, 0.02);
        }
    }

    /**
     * Running at highest priority, the handler nulls the pending target and cancels the change, so
     * a captivated mob cannot acquire a new target.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity entity = event.getEntity();
        if (isCaptivated(entity)) {
            event.setNewAboutToBeSetTarget(null);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        if (isCaptivated(victim)) {
            // Captivated entities take 1.5 times the incoming damage, so 10 becomes 15. Clearing
            // target and last attacker afterwards keeps the hit from starting retaliation.
            event.setAmount(event.getAmount() * 1.5F);
            if (victim instanceof Mob mob) {
                mob.setTarget(null);
                mob.setLastHurtByMob(null);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        // Cancelling knockback keeps captivated entities from being pushed, which matches the
        // movement lock in the entity tick.
        if (isCaptivated(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // A dying player loses both flags, so they respawn untransformed and without the aura.
        // Entities they captivated are released by the caster-alive check in the entity tick.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        player.getPersistentData().putBoolean(TAG_FACELESS_BRIDE_ACTIVE, false);
        player.getPersistentData().putBoolean(TAG_LUST_MIMICRY, false);
    }
}
