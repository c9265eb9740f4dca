/*
 * Server-side rules for the Greed authority and its related skills: a one-time registration of
 * skill-event callbacks, plus entity, tick, damage and death listeners. The handlers share state
 * only through entity persistent data under the TAG_ keys. Player ticks turn skill toggles into
 * flags, damage handlers read those flags, and freeze and gravity-kick countdowns stored on an
 * entity run down in each entity tick. Lion Heart cancels damage while its holder has a living
 * subordinate. Cor Leonis moves a subordinate's damage, spiritual damage and magicule or aura
 * spending onto the owning player, and a thread-local flag stops redirected damage from being
 * redirected again. Boss deaths and skill unlocks or removals keep the per-world record of
 * obtained authorities up to date.
 */
package net.pririrex.iseng.events;

import com.pelromex.rezerotensura.entity.SinArchbishopBossEntity;
import com.pelromex.rezerotensura.registry.ModSkills;
import com.pelromex.rezerotensura.skills.SkillEvolution;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.aspectual.ice.FreezeMagic;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.pririrex.iseng.network.CorLeonisSyncPacket;
import net.pririrex.iseng.network.GluttonyEclipseSyncPacket;
import net.pririrex.iseng.world.AuthorityWorldData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class GreedSkillHandler {

    /**
     * Set or cleared on every server player tick from holding and toggling a Lion Heart skill;
     * isLionHeartImmortalActive returns false for any player without it.
     */
    public static final String TAG_LION_HEART_IMMORTAL = "rezero_lion_heart_immortal";
    /**
     * Cleared whenever Lion Heart is removed or not active; an attacker with this flag and active
     * immortality launches its victims in onLivingIncomingDamage.
     */
    public static final String TAG_GRAVITY_KICK = "rezero_gravity_kick";
    /**
     * Mirrors the Cor Leonis toggle each player tick, but damage routing in
     * findCorLeonisBurdenOwner reads the skill toggle directly, not this flag.
     */
    public static final String TAG_COR_LEONIS_BURDEN = "rezero_cor_leonis_burden";

    /**
     * While true on a player who holds Cor Leonis, subordinate positions are sent to that player
     * every 4 ticks.
     */
    public static final String TAG_COR_LEONIS_VISION = "rezero_cor_leonis_vision";
    /**
     * Marks villagers that monsters may not target, zombies may not hurt, and that cannot die
     * while frozen.
     */
    public static final String TAG_REGULUS_WIFE = "rezero_regulus_wife";
	public static final String TAG_REGULUS_HUSBAND = "rezero_regulus_husband";
	/**
	 * The countdown starts at 600 and drops by one per entity tick, so a freeze lasts 30 seconds
	 * at 20 ticks per second.
	 */
	public static final String TAG_FROZEN = "rezero_frozen";
	public static final String TAG_FROZEN_TICKS = "rezero_frozen_ticks";
	/**
	 * List of subordinate UUID strings seen by the scans below; onLivingDeath removes entries, and
	 * countAliveSubordinates counts them even when the live scan does not find the entity.
	 */
	public static final String TAG_KNOWN_SUBORDINATES = "rezero_known_subordinates";

	/**
	 * Magicule and aura of each non-player living entity as of its previous tick, used to measure
	 * how much it spent since then.
	 */
	public static final String TAG_PREV_MAGICULE = "rezero_cor_prev_magicule";
	public static final String TAG_PREV_AURA = "rezero_cor_prev_aura";

    /**
     * Set once every recipe and schematic has been granted, so onPlayerTick does not repeat the
     * grant; removing Witch of Greed clears it.
     */
    public static final String TAG_WITCH_GREED_RECIPES_UNLOCKED = "rezero_witch_greed_recipes_unlocked";
	/**
	 * Remaining kick ticks and the velocity that onEntityTick reapplies; the vertical part is
	 * rewritten every tick as it grows.
	 */
	public static final String TAG_GRAVITY_KICK_TICKS = "rezero_gravity_kick_ticks";
	public static final String TAG_GRAVITY_KICK_VX = "rezero_gravity_kick_vx";
	public static final String TAG_GRAVITY_KICK_VY = "rezero_gravity_kick_vy";
	public static final String TAG_GRAVITY_KICK_VZ = "rezero_gravity_kick_vz";
	
	/**
	 * True only while damage is being moved onto a Cor Leonis owner, so the hurt events fired by
	 * that same call do not move it again; every set is paired with a reset in a finally block, so
	 * an exception cannot leave it stuck at true.
	 */
	private static final ThreadLocal<Boolean> IS_REDIRECTING_DAMAGE = ThreadLocal.withInitial(() -> false);
	/**
	 * Makes registerArchitecturyEvents add its callbacks at most once, however often it is called.
	 */
	private static boolean architecturyEventsRegistered = false;

	/**
	 * Registers four callbacks (skill release, unlock, removal and spiritual hurt); a second call
	 * returns at once, so listeners are never doubled.
	 */
	public static void registerArchitecturyEvents() {
        if (architecturyEventsRegistered) return;
        architecturyEventsRegistered = true;

        // Freeze Magic released in mode 0 after its full casting time freezes the first living
        // entity within 16 blocks of the caster's gaze instead of dealing damage; the callback
        // always returns pass, so it never blocks other listeners.
        SkillEvents.RELEASE_SKILL.register((changeableInstance, entity, keyNumber, mode, changeableHeldTicks) -> {
            if (entity.level().isClientSide() || !(entity.level() instanceof ServerLevel serverLevel)) return EventResult.pass();
            
            ManasSkillInstance instance = changeableInstance.get();
            if (instance == null) return EventResult.pass();
            ManasSkill skill = instance.getSkill();
            
            if (skill instanceof FreezeMagic freezeMagic && mode == 0) {
                // Example: with a casting time of 40 ticks, releasing at 39 does nothing here,
                // while 40 or more casts the freeze and then writes 0 back into the held-tick
                // value.
                int heldTicks = changeableHeldTicks.get();
                if (heldTicks >= freezeMagic.getCastingTime(instance, entity)) {
                    LivingEntity target = raytraceFreezeEntity(entity, 16.0);
                    // The freeze, swing and mastery point happen only when a target was hit and
                    // EnergyHelper.isOutOfEnergy returns false for this mode.
                    if (target != null && !EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                        entity.swing(InteractionHand.MAIN_HAND, true);
                        freezeEntityWithoutDamage(serverLevel, entity, target);
                        instance.addMasteryPoint(entity);
                        changeableHeldTicks.set(0);
                    }
                }
            }
            return EventResult.pass();
        });

		// On unlock the acquisition message is rewritten for skills in the rezero_tensura
		// namespace, mutually exclusive skills are forgotten, and the matching authority is marked
		// obtained for the world.
		SkillEvents.UNLOCK_SKILL.register((instance, entity, message) -> {
            if (!entity.level().isClientSide() && entity instanceof ServerPlayer player && instance != null) {
                ManasSkill unlocked = instance.getSkill();
                
                ResourceLocation skillId = instance.getSkillId();
                if (skillId != null && "rezero_tensura".equals(skillId.getNamespace())) {
                    // No message is rewritten during a skill evolution or a Return by Death
                    // rewind; the exclusivity and authority steps below still run.
                    if (!SkillEvolution.isEvolving && !ReturnByDeathHandler.isRewindInProgress) {
                        Component skillNameComp = unlocked.getName();
                        // A skill with no display name falls back to the text Greed.
                        String plainName = (skillNameComp != null) ? skillNameComp.getString() : "Greed";

                        // Variant skills share one display name in the acquisition message
                        if (skillId.getPath().startsWith("melancholy_")) {
                            plainName = "Melancholy";
                        } else if ("witch_of_melancholy".equals(skillId.getPath())) {
                            plainName = "Witch of Melancholy";
                        } else if ("vainglory".equals(skillId.getPath())) {
                            plainName = "Vainglory";
                        }

                        // Example: witch_of_greed and vainglory print in red, while
                        // greed_lion_heart or melancholy_petra print in gold.
                        boolean isWitchSkill = skillId.getPath().startsWith("witch_of_") || "vainglory".equals(skillId.getPath());
                        ChatFormatting textColor = isWitchSkill ? ChatFormatting.RED : ChatFormatting.GOLD;
                        message.set(Component.literal("[" + plainName + "] has been acquired.").withStyle(textColor));
                    }
                }

                // The three Melancholy variants exclude each other: unlocking one forgets any
                // other two the player already holds.
                if (unlocked == ModSkills.MELANCHOLY_HECTOR.get() || unlocked == ModSkills.MELANCHOLY_CLIND.get() || unlocked == ModSkills.MELANCHOLY_PETRA.get()) {
                    for (ManasSkill otherMel : new ManasSkill[]{
                            ModSkills.MELANCHOLY_HECTOR.get(),
                            ModSkills.MELANCHOLY_CLIND.get(),
                            ModSkills.MELANCHOLY_PETRA.get()
                    }) {
                        if (otherMel != unlocked && SkillUtils.hasSkill(player, otherMel)) {
                            ManasSkillInstance otherInst = SkillUtils.getSkillOrNull(player, otherMel);
                            if (otherInst != null) {
                                SkillAPI.getSkillsFrom(player).forgetSkill(otherInst);
                            }
                        }
                    }
                }
                
                // Lion Heart and Cor Leonis exclude each other in the same way, and either one
                // marks greed as obtained.
                if (unlocked == ModSkills.GREED_LION_HEART.get()) {
                    if (SkillUtils.hasSkill(player, ModSkills.GREED_COR_LEONIS.get())) {
                        ManasSkillInstance other = SkillUtils.getSkillOrNull(player, ModSkills.GREED_COR_LEONIS.get());
                        if (other != null) SkillAPI.getSkillsFrom(player).forgetSkill(other);
                    }
                    AuthorityWorldData.get(player.serverLevel()).setObtained("greed", true);
                } else if (unlocked == ModSkills.GREED_COR_LEONIS.get()) {
                    if (SkillUtils.hasSkill(player, ModSkills.GREED_LION_HEART.get())) {
                        ManasSkillInstance other = SkillUtils.getSkillOrNull(player, ModSkills.GREED_LION_HEART.get());
                        if (other != null) SkillAPI.getSkillsFrom(player).forgetSkill(other);
                    }
                    AuthorityWorldData.get(player.serverLevel()).setObtained("greed", true);
                } else if (unlocked == ModSkills.WITCH_OF_GREED.get()) {
                    AuthorityWorldData.get(player.serverLevel()).setObtained("greed", true);
                    // Witch of Greed also grants every recipe and schematic at once, which sets
                    // TAG_WITCH_GREED_RECIPES_UNLOCKED so onPlayerTick skips it.
                    unlockAllRecipesAndSchematicsSilently(player);
                } else if (unlocked == ModSkills.SLOTH.get() || unlocked == ModSkills.WITCH_OF_SLOTH.get()) {
                    AuthorityWorldData.get(player.serverLevel()).setObtained("sloth", true);
                } else if (unlocked == ModSkills.PRIDE.get() || unlocked == ModSkills.WITCH_OF_PRIDE.get()) {
                    AuthorityWorldData.get(player.serverLevel()).setObtained("pride", true);
                } else if (unlocked == ModSkills.GLUTTONY.get() || unlocked == ModSkills.WITCH_OF_GLUTTONY.get()) {
                    AuthorityWorldData.get(player.serverLevel()).setObtained("gluttony", true);
                } else if (unlocked == ModSkills.LUST.get() || unlocked == ModSkills.WITCH_OF_LUST.get()) {
                    AuthorityWorldData.get(player.serverLevel()).setObtained("lust", true);
                } else if (unlocked == ModSkills.WRATH.get() || unlocked == ModSkills.WITCH_OF_WRATH.get()) {
                    AuthorityWorldData.get(player.serverLevel()).setObtained("wrath", true);
                }
            }
            return EventResult.pass();
        });

		// On removal the flags that belong to the removed skill are cleared, then each authority
		// is checked again against all online players.
		SkillEvents.REMOVE_SKILL.register((instance, entity, message) -> {
            if (!entity.level().isClientSide() && entity instanceof ServerPlayer player) {
                ManasSkill removed = instance.getSkill();
                
                if (removed == ModSkills.GREED_COR_LEONIS.get() || removed == ModSkills.WITCH_OF_GREED.get()) {
                    player.getPersistentData().putBoolean(TAG_COR_LEONIS_BURDEN, false);
                    player.getPersistentData().putBoolean(TAG_COR_LEONIS_VISION, false);
                    // Tells the client to stop drawing subordinate positions as soon as the burden
                    // skill is gone.
                    syncCorLeonisVision(player, false);
                }
                if (removed == ModSkills.GREED_LION_HEART.get() || removed == ModSkills.WITCH_OF_GREED.get()) {
                    player.getPersistentData().putBoolean(TAG_LION_HEART_IMMORTAL, false);
                    player.getPersistentData().putBoolean(TAG_GRAVITY_KICK, false);
                }

                if (removed == ModSkills.WITCH_OF_GREED.get()) {
                    player.getPersistentData().putBoolean(TAG_WITCH_GREED_RECIPES_UNLOCKED, false);
                }

                ServerLevel level = player.serverLevel();
                // All six names are scanned, but the final check only ever clears the authority
                // the removed skill belongs to. Example: removing SLOTH keeps sloth obtained if
                // another online player holds WITCH_OF_SLOTH, and clears it if nobody online, the
                // remover included, holds any other sloth skill. Offline players are not counted.
                for (String auth : new String[] {"greed", "sloth", "pride", "gluttony", "lust", "wrath"}) {
                    boolean anyoneHas = false;
                    for (ServerPlayer sp : level.getServer().getPlayerList().getPlayers()) {
                        // The removing player still counts for other authorities, and for the
                        // one this removal belongs to only through his other skills of it,
                        // because the removed skill may still be present while this event runs.
                        // Any other online player holding the authority keeps it marked obtained.
                        if ((sp != player || !matchesAuthority(removed, auth)) ? AuthorityWorldData.playerHasAuthority(sp, auth)
                                : SkillAPI.getSkillsFrom(sp).getLearnedSkills().stream().anyMatch(i -> i.getSkill() != removed && matchesAuthority(i.getSkill(), auth))) {
                            anyoneHas = true;
                            break;
                        }
                    }
                    if (!anyoneHas && matchesAuthority(removed, auth)) {
                         AuthorityWorldData.get(level).setObtained(auth, false);
                    }
                }
            }
            return EventResult.pass();
        });

		// Spiritual damage is blocked for frozen targets, for a boss with an active wife link and
		// for active Lion Heart holders; a Cor Leonis subordinate passes it to its owner instead.
		TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((target, attacker, originalAmount, amount, percent, damageSource) -> {
            if (target.level().isClientSide() || !(target.level() instanceof ServerLevel serverLevel)) return EventResult.pass();

            if (target.getPersistentData().getBoolean(TAG_FROZEN)) return EventResult.interruptFalse();

            if (target instanceof SinArchbishopBossEntity boss && boss.hasActiveWifeLink(serverLevel)) {
                return EventResult.interruptFalse();
            }

            if (isLionHeartImmortalActive(target)) return EventResult.interruptFalse();

            ServerPlayer corOwner = findCorLeonisBurdenOwner(serverLevel, target);
            // While a redirect is already running, the condition fails and the subordinate takes
            // the spiritual damage normally.
            if (corOwner != null && !IS_REDIRECTING_DAMAGE.get()) {
                if (isLionHeartImmortalActive(corOwner)) return EventResult.interruptFalse();
                IS_REDIRECTING_DAMAGE.set(true);
                try {
                    IExistence ownerEx = TensuraStorages.getExistenceFrom(corOwner);
                    // The flat amount plus a share of the owner's maximum EP. Example: amount 10,
                    // percent 0.05 and an owner with 1000 max EP remove 10 + 50 = 60 spiritual
                    // health, clamped so it never goes below 0.
                    double spiritualDmg = amount.get() + EnergyHelper.getMaxEP(corOwner) * percent.get();
                    ownerEx.setSpiritualHealth(Math.max(0.0, ownerEx.getSpiritualHealth() - spiritualDmg));
                    ownerEx.markDirty();
                } finally {
                    IS_REDIRECTING_DAMAGE.set(false);
                }
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    /**
     * Maps a skill to one of the six authority names; greed covers four skills, the other five two
     * each, and an unknown name always gives false.
     */
    private static boolean matchesAuthority(ManasSkill skill, String auth) {
        switch (auth) {
            case "greed": return skill == ModSkills.GREED_LION_HEART.get() || skill == ModSkills.GREED_COR_LEONIS.get() || skill == ModSkills.GREED.get() || skill == ModSkills.WITCH_OF_GREED.get();
            case "sloth": return skill == ModSkills.SLOTH.get() || skill == ModSkills.WITCH_OF_SLOTH.get();
            case "pride": return skill == ModSkills.PRIDE.get() || skill == ModSkills.WITCH_OF_PRIDE.get();
            case "gluttony": return skill == ModSkills.GLUTTONY.get() || skill == ModSkills.WITCH_OF_GLUTTONY.get();
            case "lust": return skill == ModSkills.LUST.get() || skill == ModSkills.WITCH_OF_LUST.get();
            case "wrath": return skill == ModSkills.WRATH.get() || skill == ModSkills.WITCH_OF_WRATH.get();
        }
        return false;
    }

	/**
	 * Adds every recipe on the server to the player's recipe book, sends the whole book in one
	 * update, then unlocks schematics. Returns at once when the player has no server.
	 */
	public static void unlockAllRecipesAndSchematicsSilently(net.minecraft.server.level.ServerPlayer player) {
		if (player.server == null) return;
		
		java.util.Collection<net.minecraft.world.item.crafting.RecipeHolder<?>> allRecipes = player.server.getRecipeManager().getRecipes();
		for (net.minecraft.world.item.crafting.RecipeHolder<?> holder : allRecipes) {
			player.getRecipeBook().add(holder);
		}
		player.getRecipeBook().sendInitialRecipeBook(player);
		
		io.github.manasmods.tensura.storage.player.ITensuraPlayer tensuraPlayer = io.github.manasmods.tensura.storage.TensuraStorages.getPlayerDataFrom(player);
		// Each item counts as a schematic if it is a SmithingSchematicItem or its default stack
		// carries the schematics tag.
		for (net.minecraft.world.item.Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
			if (item instanceof io.github.manasmods.tensura.item.misc.SmithingSchematicItem || item.getDefaultInstance().is(io.github.manasmods.tensura.data.TensuraItemTags.SCHEMATICS)) {
				if (!tensuraPlayer.hasSchematic(item)) {
					tensuraPlayer.unlockSchematic(item);
				}
			}
		}
		
		// The second pass unlocks schematics that smithing-bench recipes require by resource
		// location, which the item pass may not reach.
		for (net.minecraft.world.item.crafting.RecipeHolder<?> holder : allRecipes) {
			if (holder.value() instanceof io.github.manasmods.tensura.recipe.SmithingBenchRecipe smithingRecipe) {
				for (net.minecraft.resources.ResourceLocation req : smithingRecipe.getRequiredSchematics()) {
					if (!tensuraPlayer.hasSchematic(req)) tensuraPlayer.unlockSchematic(req);
				}
			}
		}
		
		// The Tensura data is marked dirty only after both passes, and the flag is set last so a
		// repeat grant is skipped from then on.
		tensuraPlayer.markDirty();
		player.getPersistentData().putBoolean(TAG_WITCH_GREED_RECIPES_UNLOCKED, true);
	}

	/**
	 * Casts a line from the eyes along the view for range blocks and returns the entity hit
	 * nearest the eyes, or null. The search box is the caster's box stretched along the view and
	 * grown by 2 blocks on each side; candidates must be alive, living, not the caster and not
	 * spectators, and each is tested with a 0.5 margin.
	 */
	public static LivingEntity raytraceFreezeEntity(LivingEntity caster, double range) {
        Vec3 eyePos = caster.getEyePosition();
        Vec3 lookVec = caster.getViewVector(1.0F);
        Vec3 endPos = eyePos.add(lookVec.scale(range));

        AABB searchBox = caster.getBoundingBox().expandTowards(lookVec.scale(range)).inflate(2.0);

        EntityHitResult hitResult = ProjectileUtil.getEntityHitResult(
                caster.level(), caster, eyePos, endPos, searchBox,
                e -> e instanceof LivingEntity le && le.isAlive() && e != caster && !e.isSpectator(),
                0.5F
        );

        if (hitResult != null && hitResult.getEntity() instanceof LivingEntity hitLiving) {
            return hitLiving;
        }
        return null;
    }

    /**
     * Freezes without damage: sets the flag and a 600-tick countdown, stops motion and mob AI,
     * forces vanilla freezing, tells clients to show the ice prison, and plays effects. A player
     * caster also gets an action-bar message.
     */
    public static void freezeEntityWithoutDamage(ServerLevel level, LivingEntity caster, LivingEntity target) {
        // Whether the mob was already without AI when this freeze began, so thawing leaves it so.
        if (!target.getPersistentData().getBoolean(TAG_FROZEN)) target.getPersistentData().putBoolean("rezero_frozen_no_ai", target instanceof Mob m && m.isNoAi());
        target.getPersistentData().putBoolean(TAG_FROZEN, true);
        target.getPersistentData().putInt(TAG_FROZEN_TICKS, 600);
        target.setDeltaMovement(Vec3.ZERO);
        // hurtMarked makes the server send the zeroed motion to clients.
        target.hurtMarked = true;
        if (target instanceof Mob mob) {
            mob.setNoAi(true);
            mob.getNavigation().stop();
        }
        // Holds the vanilla freeze counter 200 ticks past the threshold so the frozen look shows
        // at once; onEntityTick keeps it 20 past each tick, and freeze damage on frozen entities
        // is cancelled in onLivingIncomingDamage.
        target.setTicksFrozen(target.getTicksRequiredToFreeze() + 200);
        net.minecraft.nbt.CompoundTag syncTag = new net.minecraft.nbt.CompoundTag();
        syncTag.putInt("Duration", 600);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                new GluttonyEclipseSyncPacket(target.getId(), true, "__freeze_ice_prison__", syncTag));
        level.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 35, 0.4, 0.6, 0.4, 0.02);
        level.playSound(null, target.blockPosition(), SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 1.0F, 0.8F);
        if (caster instanceof Player player) {
            player.displayClientMessage(Component.literal("[Freeze] Froze ").withStyle(ChatFormatting.AQUA)
                    .append(target.getDisplayName().copy().withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" in ice for 30s!").withStyle(ChatFormatting.AQUA)), true);
        }
    }

    /**
     * Reverses a freeze: clears the flag and countdown, resets vanilla freezing, restores mob AI,
     * and sends clients an end-of-prison packet with effects.
     */
    public static void unfreezeEntity(ServerLevel level, LivingEntity target) {
        net.minecraft.nbt.CompoundTag data = target.getPersistentData();
        data.putBoolean(TAG_FROZEN, false);
        data.remove(TAG_FROZEN_TICKS);
        target.setTicksFrozen(0);
        // AI is turned back on only if the mob had AI when the freeze began, as recorded in
        // rezero_frozen_no_ai.
        if (target instanceof Mob mob && mob.isNoAi() && !data.getBoolean("rezero_frozen_no_ai")) mob.setNoAi(false);
        data.remove("rezero_frozen_no_ai");
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                new GluttonyEclipseSyncPacket(target.getId(), false, "__freeze_ice_prison__", new CompoundTag()));
        level.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 20, 0.35, 0.50, 0.35, 0.05);
        level.playSound(null, target.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.9F, 1.1F);
    }

    /**
     * A candidate counts if Tensura lists it as the owner's subordinate, if its stored subordinate
     * owner is the owner, or if it is an ownable entity owned by the owner. Null inputs, the owner
     * itself and dead candidates are never subordinates.
     */
    public static boolean isSubordinateOf(LivingEntity candidate, LivingEntity owner) {
        if (candidate == null || owner == null || candidate == owner || !candidate.isAlive()) return false;
        if (SubordinateHelper.isSubordinate(owner, candidate)) return true;
        UUID ownerUuid = SubordinateHelper.getSubordinateOwnerUUID(candidate);
        if (ownerUuid != null && ownerUuid.equals(owner.getUUID())) return true;
        if (candidate instanceof net.minecraft.world.entity.OwnableEntity ownable && Objects.equals(ownable.getOwnerUUID(), owner.getUUID())) return true;
        return false;
    }

    /**
     * Appends the UUID to the owner's persistent list unless it is already there, found by a
     * linear string compare.
     */
    public static void recordKnownSubordinate(Player owner, UUID subordinateUuid) {
        net.minecraft.nbt.CompoundTag data = owner.getPersistentData();
        // A missing list comes back empty and unattached, so it is put back after adding.
        net.minecraft.nbt.ListTag list = data.getList(TAG_KNOWN_SUBORDINATES, Tag.TAG_STRING);
        String uuidStr = subordinateUuid.toString();
        for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(uuidStr)) return;
        list.add(net.minecraft.nbt.StringTag.valueOf(uuidStr));
        data.put(TAG_KNOWN_SUBORDINATES, list);
    }

    public static void removeKnownSubordinate(Player owner, UUID subordinateUuid) {
        net.minecraft.nbt.CompoundTag data = owner.getPersistentData();
        // Nothing to remove without an existing list.
        if (!data.contains(TAG_KNOWN_SUBORDINATES, Tag.TAG_LIST)) return;
        net.minecraft.nbt.ListTag list = data.getList(TAG_KNOWN_SUBORDINATES, Tag.TAG_STRING);
        String uuidStr = subordinateUuid.toString();
        // Walking backwards keeps indices that are not yet visited unchanged after a removal, so
        // repeated copies of the UUID are all removed.
        for (int i = list.size() - 1; i >= 0; i--) if (list.getString(i).equals(uuidStr)) list.remove(i);
        data.put(TAG_KNOWN_SUBORDINATES, list);
    }

    /**
     * Scans only the given level; each subordinate found is also recorded for a player owner.
     */
    public static List<LivingEntity> getSubordinatesInSameDimension(ServerLevel level, LivingEntity owner) {
        List<LivingEntity> result = new ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : level.getAllEntities()) {
            if (entity instanceof LivingEntity living && living.isAlive() && isSubordinateOf(living, owner)) {
                result.add(living);
                if (owner instanceof Player player) recordKnownSubordinate(player, living.getUUID());
            }
        }
        return result;
    }

    /**
     * Counts the union of live subordinates across every server level and the UUIDs recorded for a
     * player owner; returns 0 when called on the client. Example: two live subordinates that are
     * already recorded, plus one other recorded UUID, give 3.
     */
    public static int countAliveSubordinates(LivingEntity owner) {
        if (owner.level() instanceof ServerLevel currentLevel) {
            Set<UUID> aliveUuids = new HashSet<>();
            MinecraftServer server = currentLevel.getServer();
            for (ServerLevel level : server.getAllLevels()) {
                for (net.minecraft.world.entity.Entity entity : level.getAllEntities()) {
                    if (entity instanceof LivingEntity living && living.isAlive() && isSubordinateOf(living, owner)) {
                        aliveUuids.add(living.getUUID());
                        if (owner instanceof Player player) recordKnownSubordinate(player, living.getUUID());
                    }
                }
            }
            if (owner instanceof Player player) {
                net.minecraft.nbt.CompoundTag data = player.getPersistentData();
                // Entries are read as strings, and the set removes duplicates with the live scan.
                if (data.contains(TAG_KNOWN_SUBORDINATES, Tag.TAG_LIST)) {
                    net.minecraft.nbt.ListTag list = data.getList(TAG_KNOWN_SUBORDINATES, Tag.TAG_STRING);
                    for (int i = 0; i < list.size(); i++) {
                        // Entries that do not parse as UUIDs are skipped.
                        try { aliveUuids.add(UUID.fromString(list.getString(i))); } catch (IllegalArgumentException ignored) {}
                    }
                }
            }
            return aliveUuids.size();
        }
        return 0;
    }

    /**
     * A boss answers from its wife link alone. Anyone else first looks for a live, unfrozen
     * subordinate in their own level; failing that, countAliveSubordinates decides, and it also
     * counts other levels, frozen subordinates and recorded UUIDs.
     */
    public static boolean hasAliveSubordinate(LivingEntity owner) {
        if (owner instanceof SinArchbishopBossEntity boss && owner.level() instanceof ServerLevel serverLevel) {
            return boss.hasActiveWifeLink(serverLevel);
        }
        if (owner.level() instanceof ServerLevel level) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living && living.isAlive() && !living.getPersistentData().getBoolean(TAG_FROZEN) && isSubordinateOf(living, owner)) {
                    if (owner instanceof Player player) recordKnownSubordinate(player, living.getUUID());
                    return true;
                }
            }
        }
        return countAliveSubordinates(owner) > 0;
    }

    /**
     * Cheap checks come first, the entity scan last. Players also need the per-tick flag, while
     * other entities skip that check. Then one of three Greed skills must be toggled, and a
     * subordinate must be alive.
     */
    public static boolean isLionHeartImmortalActive(LivingEntity entity) {
        if (entity instanceof Player && !entity.getPersistentData().getBoolean(TAG_LION_HEART_IMMORTAL)) return false;
        boolean lionHeartToggled = SkillUtils.isSkillToggled(entity, ModSkills.GREED_LION_HEART.get())
                || SkillUtils.isSkillToggled(entity, ModSkills.GREED.get())
                || SkillUtils.isSkillToggled(entity, ModSkills.WITCH_OF_GREED.get());
        if (!lionHeartToggled) return false;
        return hasAliveSubordinate(entity);
    }

    /**
     * Active from the skill toggles alone; no subordinate is needed.
     */
    public static boolean isCorLeonisBurdenActive(LivingEntity entity) {
        return SkillUtils.isSkillToggled(entity, ModSkills.GREED_COR_LEONIS.get())
                || SkillUtils.isSkillToggled(entity, ModSkills.WITCH_OF_GREED.get());
    }

    /**
     * Returns the first online player with the burden toggled who owns the entity, or null; a
     * player is never their own burden owner. The owner's level is not compared.
     */
    public static ServerPlayer findCorLeonisBurdenOwner(ServerLevel level, LivingEntity subordinate) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player == subordinate || !isCorLeonisBurdenActive(player)) continue;
            if (isSubordinateOf(subordinate, player)) return player;
        }
        return null;
    }

    /**
     * Launches the target along the attacker's horizontal view at speed 1.35 with lift max(0.18,
     * look.y × 0.55 + 0.18), and stores 200 ticks of that motion for onEntityTick. Example: a
     * level view of (0.8, 0, 0.6) gives vx 1.08, vz 0.81, vy 0.18; looking 45° up along x gives vx
     * 1.35 and vy about 0.57.
     */
    public static void applyGravityKick(LivingEntity attacker, LivingEntity target) {
        Vec3 look = attacker.getViewVector(1.0F);
        double dx = look.x;
        double dz = look.z;
        double horizLen = Math.sqrt(dx * dx + dz * dz);
        // Looking straight up or down leaves no horizontal direction, so the attacker-to-target
        // line is used; the 0.0001 floor keeps the division defined when both stand on the same x
        // and z.
        if (horizLen < 0.0001) {
            dx = target.getX() - attacker.getX();
            dz = target.getZ() - attacker.getZ();
            horizLen = Math.max(0.0001, Math.sqrt(dx * dx + dz * dz));
        }
        dx = dx / horizLen;
        dz = dz / horizLen;
        double vx = dx * 1.35;
        double vz = dz * 1.35;
        double baseVy = Math.max(0.18, (look.y * 0.55) + 0.18);
        target.knockback(6.0, -dx, -dz);
        // The velocity set here replaces whatever the knockback call set; hasImpulse and
        // hurtMarked push it to clients.
        target.setDeltaMovement(vx, baseVy, vz);
        target.hasImpulse = true;
        target.hurtMarked = true;
        net.minecraft.nbt.CompoundTag data = target.getPersistentData();
        data.putInt(TAG_GRAVITY_KICK_TICKS, 200);
        data.putDouble(TAG_GRAVITY_KICK_VX, vx);
        data.putDouble(TAG_GRAVITY_KICK_VY, baseVy);
        data.putDouble(TAG_GRAVITY_KICK_VZ, vz);
        // Levitation and the spin packet run for the same 200 ticks as the stored countdown.
        target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 200, 0, false, true, true));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                new net.pririrex.iseng.network.GravityKickSpinPacket(target.getId(), 200, (float) vx, (float) baseVy, (float) vz));
        if (target.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY() + 0.8, target.getZ(), 25, 0.4, 0.4, 0.4, 0.12);
            serverLevel.playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.0F, 0.75F);
        }
    }

    /**
     * Turning vision off sends an empty list. Turning it on sends each subordinate's id, position
     * and size in the player's level and makes it glow for 15 ticks; onPlayerTick calls this every
     * 4 ticks, so the glow stays on while vision lasts.
     */
    public static void syncCorLeonisVision(ServerPlayer player, boolean active) {
        if (!active) {
            PacketDistributor.sendToPlayer(player, new CorLeonisSyncPacket(false, Collections.emptyList()));
            return;
        }
        ServerLevel level = player.serverLevel();
        List<LivingEntity> subs = getSubordinatesInSameDimension(level, player);
        List<CorLeonisSyncPacket.SubordinatePos> posList = new ArrayList<>(subs.size());
        for (LivingEntity sub : subs) {
            if (sub.level().dimension().equals(player.level().dimension())) {
                sub.addEffect(new MobEffectInstance(MobEffects.GLOWING, 15, 0, false, false, false));
                posList.add(new CorLeonisSyncPacket.SubordinatePos(sub.getId(), sub.getX(), sub.getY(), sub.getZ(), sub.getBbWidth(), sub.getBbHeight()));
            }
        }
        PacketDistributor.sendToPlayer(player, new CorLeonisSyncPacket(true, posList));
    }

    /**
     * A boss whose authority is already obtained in this world is discarded and its join
     * cancelled; tagged wife villagers get their AI set again whenever they load.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel serverLevel)) return;
        net.minecraft.world.entity.Entity entity = event.getEntity();
        if (entity instanceof SinArchbishopBossEntity boss && AuthorityWorldData.isAuthorityObtained(serverLevel, boss.getAuthorityType())) {
            event.setCanceled(true);
            boss.discard();
        } else if (entity instanceof Villager villager && villager.getPersistentData().getBoolean(TAG_REGULUS_WIFE)) {
            SinArchbishopBossEntity.configureWifeAi(villager);
        }
    }

    /**
     * Monsters, zombies included, are stopped from picking a wife as their new target.
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        if (newTarget != null && newTarget.getPersistentData().getBoolean(TAG_REGULUS_WIFE)) {
            if (event.getEntity() instanceof Zombie || event.getEntity() instanceof Monster) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Runs after each server player tick: grants recipes to Witch of Greed holders that lack the
     * flag, handles mastery and evolution once a second, and refreshes the immortality, burden and
     * vision state.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
		
        boolean hasWitchOfGreed = SkillUtils.hasSkill(player, ModSkills.WITCH_OF_GREED.get());
        boolean witchOfGreedToggled = SkillUtils.isSkillToggled(player, ModSkills.WITCH_OF_GREED.get());
		
        if (hasWitchOfGreed && !data.getBoolean(TAG_WITCH_GREED_RECIPES_UNLOCKED)) {
            unlockAllRecipesAndSchematicsSilently(player);
        }
		
        // Every 20 ticks each toggled Greed skill gains one mastery point, and each of the three
        // tries to evolve into Witch of Greed.
        if (player.tickCount % 20 == 0) {
            for (ManasSkill greedSkill : new ManasSkill[]{
                    ModSkills.GREED_LION_HEART.get(),
                    ModSkills.GREED_COR_LEONIS.get(),
                    ModSkills.GREED.get()
            }) {
                ManasSkillInstance inst = SkillUtils.getSkillOrNull(player, greedSkill);
                if (inst != null && inst.isToggled()) inst.addMasteryPoint(player);
            }
            SkillEvolution.tryEvolve(player, ModSkills.GREED_LION_HEART.get(), ModSkills.WITCH_OF_GREED.get(), "Greed", "Witch of Greed");
            SkillEvolution.tryEvolve(player, ModSkills.GREED_COR_LEONIS.get(), ModSkills.WITCH_OF_GREED.get(), "Greed", "Witch of Greed");
            SkillEvolution.tryEvolve(player, ModSkills.GREED.get(), ModSkills.WITCH_OF_GREED.get(), "Greed", "Witch of Greed");
        }

        // Witch of Greed counts as Lion Heart here; when not both held and toggled, immortality
        // and the gravity kick are both switched off.
        boolean hasLionHeart = SkillUtils.hasSkill(player, ModSkills.GREED_LION_HEART.get()) || SkillUtils.hasSkill(player, ModSkills.GREED.get()) || hasWitchOfGreed;
        boolean lionHeartToggled = SkillUtils.isSkillToggled(player, ModSkills.GREED_LION_HEART.get()) || SkillUtils.isSkillToggled(player, ModSkills.GREED.get()) || witchOfGreedToggled;
        if (hasLionHeart && lionHeartToggled) {
            data.putBoolean(TAG_LION_HEART_IMMORTAL, true);
        } else {
            data.putBoolean(TAG_LION_HEART_IMMORTAL, false);
            data.putBoolean(TAG_GRAVITY_KICK, false);
        }

        boolean hasCorLeonis = SkillUtils.hasSkill(player, ModSkills.GREED_COR_LEONIS.get()) || hasWitchOfGreed;
        boolean corLeonisToggled = SkillUtils.isSkillToggled(player, ModSkills.GREED_COR_LEONIS.get()) || witchOfGreedToggled;
        // Losing Cor Leonis sends the vision-off packet only once, while the vision flag was still
        // true.
        if (!hasCorLeonis) {
            if (data.getBoolean(TAG_COR_LEONIS_VISION)) {
                data.putBoolean(TAG_COR_LEONIS_VISION, false);
                syncCorLeonisVision(player, false);
            }
            data.putBoolean(TAG_COR_LEONIS_BURDEN, false);
        } else {
            data.putBoolean(TAG_COR_LEONIS_BURDEN, corLeonisToggled);
            if (data.getBoolean(TAG_COR_LEONIS_VISION) && player.tickCount % 4 == 0) syncCorLeonisVision(player, true);
        }
    }

	@SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        net.minecraft.world.entity.Entity entity = event.getEntity();
        if (entity.level().isClientSide() || !(entity.level() instanceof ServerLevel serverLevel)) return;
		
		if (entity instanceof ArmorStand stand && stand.getPersistentData().getBoolean("rezero_boss_hand")) {
            // A tagged stand with no stored life reads 0, becomes -1 and is removed on its first
            // tick.
            int life = stand.getPersistentData().getInt("rezero_boss_hand_life") - 1;
            if (life <= 0) stand.discard();
            else stand.getPersistentData().putInt("rezero_boss_hand_life", life);
            return;
        }
		
        if (entity instanceof LivingEntity living) {
            net.minecraft.nbt.CompoundTag data = living.getPersistentData();

			// Each kick tick adds 0.0025 to the rise and keeps horizontal speed constant. Example:
			// a kick starting at vy 0.18 rises at 0.68 after 200 ticks. Fall distance is reset
			// every tick, so the flight builds none.
			int kickTicks = data.getInt(TAG_GRAVITY_KICK_TICKS);
            if (kickTicks > 0) {
                data.putInt(TAG_GRAVITY_KICK_TICKS, kickTicks - 1);
                double vx = data.getDouble(TAG_GRAVITY_KICK_VX);
                double vz = data.getDouble(TAG_GRAVITY_KICK_VZ);
                double vy = data.getDouble(TAG_GRAVITY_KICK_VY) + 0.0025;
                data.putDouble(TAG_GRAVITY_KICK_VY, vy);
                living.setDeltaMovement(vx, vy, vz);
                living.hasImpulse = true;
                living.hurtMarked = true;
                living.fallDistance = 0.0F;
            }

            if (data.getBoolean(TAG_FROZEN)) {
                // A frozen entity with no countdown is treated as just frozen. From 600 it reaches
                // 0 on the 600th tick and thaws; the early returns skip wife upkeep and refunds
                // while frozen.
                int frozenTicks = data.contains(TAG_FROZEN_TICKS) ? data.getInt(TAG_FROZEN_TICKS) - 1 : 599;
                if (frozenTicks <= 0) {
                    unfreezeEntity(serverLevel, living);
                    return;
                }
                data.putInt(TAG_FROZEN_TICKS, frozenTicks);
                living.setDeltaMovement(Vec3.ZERO);
                living.setTicksFrozen(living.getTicksRequiredToFreeze() + 20);
                // AI is switched off again each tick in case anything turned it back on during the
                // freeze.
                if (living instanceof Mob mob && !mob.isNoAi()) mob.setNoAi(true);
                if (living.tickCount % 10 == 0) serverLevel.sendParticles(ParticleTypes.SNOWFLAKE, living.getX(), living.getY() + living.getBbHeight() * 0.5, living.getZ(), 3, 0.25, 0.40, 0.25, 0.01);
                // Once a second clients get the remaining duration, so players who start tracking
                // late still see the ice prison.
                if (living.tickCount % 20 == 0) {
                    net.minecraft.nbt.CompoundTag syncTag = new net.minecraft.nbt.CompoundTag();
                    syncTag.putInt("Duration", frozenTicks);
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(living, new GluttonyEclipseSyncPacket(living.getId(), true, "__freeze_ice_prison__", syncTag));
                }
                return;
            }
			
			if (living instanceof Villager villager && data.getBoolean(TAG_REGULUS_WIFE)) {
                SinArchbishopBossEntity.configureWifeAi(villager);
                // The wife index goes only to players tracking the villager, once a second.
                if (villager.tickCount % 20 == 0) {
                    net.minecraft.nbt.CompoundTag syncTag = new net.minecraft.nbt.CompoundTag();
                    syncTag.putInt("WifeIndex", data.getInt("rezero_wife_index"));
                    PacketDistributor.sendToPlayersTrackingEntity(villager, new GluttonyEclipseSyncPacket(villager.getId(), true, "__regulus_wife__", syncTag));
                }
            }
			
			// Players are left out, so only non-player subordinates are refunded.
			if (living instanceof Player) return;
            IExistence subEx = TensuraStorages.getExistenceFrom(living);
            double curMp = subEx.getMagicule();
            double curAura = subEx.getAura();
            if (data.contains(TAG_PREV_MAGICULE)) {
                // The previous values are capped at the current maxima, so a lowered maximum is
                // not taken as spending.
                double prevMp = Math.min(data.getDouble(TAG_PREV_MAGICULE), EnergyHelper.getMaxMagicule(living));
                double prevAura = Math.min(data.getDouble(TAG_PREV_AURA), EnergyHelper.getMaxAura(living));
                if (curMp < prevMp || curAura < prevAura) {
                    ServerPlayer corOwner = findCorLeonisBurdenOwner(serverLevel, living);
                    if (corOwner != null) {
                        IExistence ownerEx = TensuraStorages.getExistenceFrom(corOwner);
                        boolean subDirty = false;
                        boolean ownerDirty = false;
                        // The owner covers as much of the drop as their own pool allows. Example:
                        // previous 100, current 70, owner holding 20: 20 is moved, the subordinate
                        // ends at 90 and the owner at 0.
                        if (curMp < prevMp) {
                            double spentMp = prevMp - curMp;
                            double coveredMp = Math.min(spentMp, ownerEx.getMagicule());
                            if (coveredMp > 0.0) {
                                ownerEx.setMagicule(ownerEx.getMagicule() - coveredMp);
                                curMp += coveredMp;
                                subEx.setMagicule(curMp);
                                subDirty = true;
                                ownerDirty = true;
                            }
                        }
                        if (curAura < prevAura) {
                            double spentAura = prevAura - curAura;
                            double coveredAura = Math.min(spentAura, ownerEx.getAura());
                            if (coveredAura > 0.0) {
                                ownerEx.setAura(ownerEx.getAura() - coveredAura);
                                curAura += coveredAura;
                                subEx.setAura(curAura);
                                subDirty = true;
                                ownerDirty = true;
                            }
                        }
                        if (subDirty) subEx.markDirty();
                        if (ownerDirty) ownerEx.markDirty();
                    }
                }
            }
            // The stored value is the amount after any refund, so the next tick measures only new
            // spending; the first tick just records values.
            data.putDouble(TAG_PREV_MAGICULE, curMp);
            data.putDouble(TAG_PREV_AURA, curAura);
        }
    }

	@SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || !(victim.level() instanceof ServerLevel serverLevel)) return;

        if (victim.getPersistentData().getBoolean(TAG_FROZEN) && event.getSource().equals(victim.damageSources().freeze())) {
            event.setCanceled(true);
            return;
        }

        if (victim.getPersistentData().getBoolean(TAG_REGULUS_WIFE)) {
            // A wife is untouchable while frozen and ignores damage caused by zombies.
            if (victim.getPersistentData().getBoolean(TAG_FROZEN) || event.getSource().getEntity() instanceof Zombie) {
                event.setCanceled(true);
                return;
            }
        }

        if (victim instanceof SinArchbishopBossEntity boss && boss.hasActiveWifeLink(serverLevel)) {
            event.setCanceled(true);
            if (event.getSource().getEntity() instanceof Player attacker) {
                attacker.displayClientMessage(Component.literal("[Regulus] Lion's Heart is active! His heart beats within his wives!").withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }

        if (isLionHeartImmortalActive(victim)) {
            event.setCanceled(true);
            return;
        }

        // A subordinate's damage is cancelled and the owner is hurt by the same source and amount;
        // if the owner is immortal, the damage is dropped. The flag keeps the owner's own hurt
        // events from redirecting again.
        if (!IS_REDIRECTING_DAMAGE.get()) {
            ServerPlayer corOwner = findCorLeonisBurdenOwner(serverLevel, victim);
            if (corOwner != null) {
                float dmg = event.getAmount();
                event.setCanceled(true);
                if (!isLionHeartImmortalActive(corOwner)) {
                    IS_REDIRECTING_DAMAGE.set(true);
                    try {
                        corOwner.hurt(event.getSource(), dmg);
                    } finally {
                        IS_REDIRECTING_DAMAGE.set(false);
                    }
                }
                return;
            }
        }

        // Only the direct entity counts, so a projectile hit uses the projectile, which is never a
        // living kicker.
        Entity directAttacker = event.getSource().getDirectEntity();
        if (directAttacker instanceof LivingEntity attacker && attacker != victim && attacker.getPersistentData().getBoolean(TAG_GRAVITY_KICK) && isLionHeartImmortalActive(attacker)) {
            applyGravityKick(attacker, victim);
        }
    }

    @SubscribeEvent
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || !(victim.level() instanceof ServerLevel serverLevel)) return;
        if (victim instanceof SinArchbishopBossEntity boss && boss.hasActiveWifeLink(serverLevel)) {
            event.setNewDamage(0.0F);
            return;
        }
        if (isLionHeartImmortalActive(victim)) event.setNewDamage(0.0F);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || !(victim.level() instanceof ServerLevel serverLevel)) return;

        if (victim.getPersistentData().getBoolean(TAG_REGULUS_WIFE) && victim.getPersistentData().getBoolean(TAG_FROZEN)) {
            event.setCanceled(true);
            victim.setHealth(victim.getMaxHealth());
            return;
        }

        for (ServerPlayer player : serverLevel.getServer().getPlayerList().getPlayers()) removeKnownSubordinate(player, victim.getUUID());
        
        if (victim instanceof SinArchbishopBossEntity boss) {
            String auth = boss.getAuthorityType();
            AuthorityWorldData.get(serverLevel).setObtained(auth, true);
            if ("greed".equals(auth)) {
                net.minecraft.nbt.CompoundTag bossData = boss.getPersistentData();
                // A greed boss stores up to three wives under rezero_wife_0 to rezero_wife_2; any
                // that are found loaded are thawed, healed and silenced.
                for (int i = 0; i < 3; i++) {
                    String key = "rezero_wife_" + i;
                    if (bossData.hasUUID(key)) {
                        Entity e = serverLevel.getEntity(bossData.getUUID(key));
                        if (e instanceof LivingEntity wife) {
                            unfreezeEntity(serverLevel, wife);
                            wife.setHealth(wife.getMaxHealth());
                            wife.setSilent(true);
                        }
                    }
                }
            }
            ServerPlayer killer = resolveKillerPlayer(serverLevel, event.getSource().getEntity(), boss);
            if (killer != null) grantBossAuthority(serverLevel, killer, auth);
        }
    }

    /**
     * Credit goes, in this order, to a player who dealt the blow; the online subordinate owner or
     * the player owner of a living source; the boss's kill credit; then the nearest player within
     * 64 blocks. Returns null when none apply.
     */
    private static ServerPlayer resolveKillerPlayer(ServerLevel level, Entity sourceEntity, LivingEntity boss) {
        if (sourceEntity instanceof ServerPlayer sp) return sp;
        if (sourceEntity instanceof LivingEntity le) {
            UUID ownerId = SubordinateHelper.getSubordinateOwnerUUID(le);
            if (ownerId != null) {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
                if (owner != null) return owner;
            }
            if (le instanceof net.minecraft.world.entity.OwnableEntity ownable && ownable.getOwner() instanceof ServerPlayer ownerPlayer) return ownerPlayer;
        }
        if (boss.getKillCredit() instanceof ServerPlayer killCreditPlayer) return killCreditPlayer;
        Player nearest = level.getNearestPlayer(boss, 64.0);
        return nearest instanceof ServerPlayer serverNearest ? serverNearest : null;
    }

    /**
     * Greed grants Lion Heart for fewer than 5 counted subordinates and Cor Leonis for 5 or more;
     * example: 4 gives Lion Heart. Other authorities grant the skill of the same name.
     */
    public static void grantBossAuthority(ServerLevel level, ServerPlayer player, String authorityType) {
        String skillPath;
        ManasSkill fallbackSkill;
        if ("greed".equals(authorityType)) {
            int subCount = countAliveSubordinates(player);
            if (subCount < 5) {
                skillPath = "greed_lion_heart";
                fallbackSkill = ModSkills.GREED_LION_HEART.get();
            } else {
                skillPath = "greed_cor_leonis";
                fallbackSkill = ModSkills.GREED_COR_LEONIS.get();
            }
        } else {
            skillPath = authorityType;
            switch (authorityType) {
                case "sloth": fallbackSkill = ModSkills.SLOTH.get(); break;
                case "pride": fallbackSkill = ModSkills.PRIDE.get(); break;
                case "gluttony": fallbackSkill = ModSkills.GLUTTONY.get(); break;
                case "lust": fallbackSkill = ModSkills.LUST.get(); break;
                case "wrath": fallbackSkill = ModSkills.WRATH.get(); break;
                default: fallbackSkill = null;
            }
        }
        MinecraftServer server = level.getServer();
        String cmd = "tensura edit " + player.getScoreboardName() + " ability grant rezero_tensura:" + skillPath;
        // The command runs at permission level 4 with its output suppressed; if the player still
        // lacks the skill afterwards, it is learned directly, but only for the six known authority
        // names.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput().withPermission(4), cmd);
        if (fallbackSkill != null && !SkillUtils.hasSkill(player, fallbackSkill)) {
            SkillAPI.getSkillsFrom(player).learnSkill(fallbackSkill);
        }
    }
}
