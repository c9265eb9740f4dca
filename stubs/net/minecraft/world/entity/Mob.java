// Stand-in for Minecraft's Mob: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected int xpReward;
    private LivingEntity target;
    private boolean aggressive;
    private boolean noAi;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    /**
     * Here only spawners skip the ground test, and any non-air block below passes; Minecraft
     * instead asks the block below whether this type may spawn on it.
     */
    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        return spawnType == MobSpawnType.SPAWNER || !level.getBlockState(pos.below()).isAir();
    }

    /**
     * This stub returns the data unchanged; Minecraft also rolls a follow-range bonus and
     * left-handedness here.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnGroupData) {
        return spawnGroupData;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target));
        if (!event.isCanceled()) {
            this.target = event.getNewAboutToBeSetTarget();
        }
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    // The mob turns into one of another type where it stands, keeping its name and persistence.
    public <T extends Mob> T convertTo(EntityType<T> type) {
        // Only position, name and persistence carry over here; Minecraft also copies equipment,
        // baby state and no-AI.
        T converted = type.create(level());
        converted.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        converted.setCustomName(getCustomName());
        if (persistenceRequired) converted.setPersistenceRequired();
        discard();
        level().addFreshEntity(converted);
        return converted;
    }

    protected int getBaseExperienceReward() {
        return xpReward;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    // Farther than the category's 128 blocks from the nearest player, a mob that need not persist is dropped.
    @Override
    public void checkDespawn() {
        // Only the 128-block check exists here; Minecraft also removes monsters on peaceful and
        // randomly despawns idle mobs beyond 32 blocks.
        Player nearest = persistenceRequired ? null : level().getNearestPlayer(this, -1.0);
        if (nearest != null && nearest.distanceToSqr(this) > 128.0 * 128.0 && removeWhenFarAway(nearest.distanceToSqr(this))) {
            discard();
        }
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public boolean doHurtTarget(Entity target) {
        AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
        float amount = damage == null ? 0.0F : (float) damage.getValue();
        boolean hurt = target.hurt(damageSources().mobAttack(this), amount);
        if (hurt) {
            AttributeInstance knockback = getAttribute(Attributes.ATTACK_KNOCKBACK);
            float strength = knockback == null ? 0.0F : (float) knockback.getValue();
            if (strength > 0.0F && target instanceof LivingEntity living) {
                float rad = getYRot() * (float) (Math.PI / 180.0);
                living.knockback(strength * 0.5F, Mth.sin(rad), -Mth.cos(rad));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            setLastHurtMob(target);
        }
        return hurt;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) {
            tag.putBoolean("NoAI", true);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
    }
}
