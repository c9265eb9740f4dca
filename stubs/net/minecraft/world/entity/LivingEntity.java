// Stand-in for Minecraft's LivingEntity: only what this mod calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<?> brain = new Brain<>();
    private float health;
    private float lastHurt;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Player lastHurtByPlayer;
    private LivingEntity lastHurtMob;
    public int hurtTime;
    public int deathTime;
    public boolean swinging;
    public int swingTime;
    public float attackAnim;
    public float oAttackAnim;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type).createInstances();
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.JUMP_STRENGTH)
                // Tensura adds its energy attributes to every living entity.
                .add(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_MAGICULE)
                .add(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_AURA)
                .add(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_SPIRITUAL_HEALTH)
                .add(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
    }

    @Override
    public void tick() {
        super.tick();
        oAttackAnim = attackAnim;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (swinging && ++swingTime >= 6) {
            swingTime = 0;
            swinging = false;
        }
        attackAnim = swinging ? swingTime / 6.0F : 0.0F;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            lastHurtByMob = null;
        }
        tickEffects();
        if (isDeadOrDying() && !isRemoved()) {
            tickDeath();
        }
    }

    protected void tickEffects() {
        activeEffects.values().removeIf(instance -> !instance.tick(this));
    }

    protected void tickDeath() {
        deathTime++;
        // Removed after twenty ticks as in the game, but without the game's death smoke.
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        }
        return instance.getValue();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        AttributeInstance instance = getAttribute(Attributes.MAX_HEALTH);
        return instance == null ? 0.0F : (float) instance.getValue();
    }

    public void heal(float amount) {
        // No heal event is posted here, unlike NeoForge, where listeners may change or cancel the
        // amount.
        float current = getHealth();
        if (current > 0.0F) {
            setHealth(current + amount);
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) {
            return false;
        }
        amount = incoming.getAmount();
        if (SkillAPI.getSkillsFrom(this).handleDamage(source, amount)) {
            return false;
        }
        float damage = amount;
        // Hurt cooldown: within 10 ticks of a hit only a stronger one lands, for the difference. Jobs rest on it:
        // hits reset invulnerableTime to land (Sloth, Melancholy), and a kill or lethal hit right after another
        // still lands (the archbishop Greed's death, Vainglory switched off).
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            damage = amount - lastHurt;
        } else {
            invulnerableTime = 20;
            animateHurt(0.0F);
        }
        lastHurt = amount;
        actuallyHurt(source, damage);
        // No shield block and no knockback from the attacker happen in this hurt, unlike the
        // game's.
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            if (attacker instanceof Player player) {
                lastHurtByPlayer = player;
            }
        }
        hurtMarked = true;
        if (!isDeadOrDying()) {
            makeSound(getHurtSound(source));
        } else if (!checkTotemDeathProtection(source)) {
            makeSound(getDeathSound());
            die(source);
        }
        return true;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.GENERIC_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.GENERIC_DEATH;
    }

    // Heard where the entity is, at the voice's slightly random pitch; a silent entity makes none.
    private void makeSound(SoundEvent sound) {
        if (sound != null && !isSilent()) {
            level().playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), 1.0F, (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F);
        }
    }

    // The death path asks this before dying: a totem in either hand saves the entity unless a listener cancels the use.
    protected boolean checkTotemDeathProtection(DamageSource source) {
        if (source.bypassesInvulnerability()) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = getItemInHand(hand);
            if (!held.is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING)) continue;
            if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent(this)).isCanceled()) return false;
            held.shrink(1);
            if (this instanceof net.minecraft.server.level.ServerPlayer sp) sp.awardStat(net.minecraft.stats.Stats.ITEM_USED.get(net.minecraft.world.item.Items.TOTEM_OF_UNDYING));
            // Plain totem: the holder lives on at one heart (Return by Death's totem count rests on it); the game's effects are left out.
            setHealth(1.0F);
            return true;
        }
        return false;
    }

    // Landing after a fall: listeners may cancel it; otherwise each block past the third hurts.
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingFallEvent(this)).isCanceled()) return false;
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier);
        return damage > 0 && hurt(source, damage);
    }

    public void animateHurt(float yaw) {
        hurtTime = 10;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return;
        }
        // Armor, protection enchantments and absorption never lower the amount here, while the
        // game applies them before this Pre event.
        float damage = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount)).getNewDamage();
        if (damage > 0.0F) {
            setHealth(getHealth() - damage);
            NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source));
        }
    }

    // A cancelled death leaves the entity with whatever health the listener or skill gave it.
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled() || SkillAPI.getSkillsFrom(this).handleDeath(source)) {
            return;
        }
        if (isRemoved() || dead) {
            return;
        }
        dead = true;
        if (health > 0.0F) {
            health = 0.0F;
        }
        setPose(Pose.DYING);
        // A mob a player killed leaves its experience in an orb (the game splits it into several).
        if (this instanceof Mob mob && lastHurtByPlayer != null && !level().isClientSide() && mob.getBaseExperienceReward() > 0) {
            level().addFreshEntity(new ExperienceOrb(level(), getX(), getY(), getZ(), mob.getBaseExperienceReward()));
        }
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    // Plain knockback: a push away from (x, z) at the strength less the knockback resistance replaces the horizontal
    // motion (the game halves the old motion and lifts the entity). Wrath's push on a hit rests on it.
    public void knockback(double strength, double x, double z) {
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent(this)).isCanceled()) return;
        AttributeInstance resistance = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength * (1.0 - (resistance == null ? 0.0 : resistance.getValue())));
        setDeltaMovement(-push.x, getDeltaMovement().y, -push.z);
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity entity) {
        this.lastHurtByMob = entity;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) {
            this.lastHurtMob = living;
        }
    }

    public LivingEntity getKillCredit() {
        // lastHurtByPlayer is never cleared here, while the game drops it 100 ticks after the
        // player's hit. A player's hit therefore keeps the kill credit and die's orb drop however
        // long ago it landed, until another player hits.
        if (lastHurtByPlayer != null) {
            return lastHurtByPlayer;
        }
        return lastHurtByMob;
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        // No canBeAffected check and no NeoForge effect events run here, so any living entity
        // takes any effect.
        MobEffectInstance existing = activeEffects.get(instance.getEffect().value());
        if (existing == null) {
            activeEffects.put(instance.getEffect().value(), instance);
            return true;
        }
        return existing.update(instance);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    /**
     * Removal posts no event here, unlike NeoForge, whose listeners can cancel it.
     */
    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value()) != null;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // A swing restarts here only when none is running. The game also restarts one past its
        // halfway point and sends the swing to watching clients.
        if (!swinging || swingTime < 0) {
            swingTime = -1;
            swinging = true;
        }
    }

    public Brain<?> getBrain() {
        return brain;
    }

    // No stuck arrows are drawn here.
    public void setArrowCount(int count) {
    }

    public boolean hasLineOfSight(Entity entity) {
        // No blocks are traced here: any entity in the same level within 128 blocks counts as
        // seen, while the game casts a ray between the two entities' eyes.
        return entity.level() == level() && distanceToSqr(entity) <= 128.0 * 128.0;
    }

    public boolean isSleeping() {
        return getPose() == Pose.SLEEPING;
    }

    public void stopSleeping() {
        if (isSleeping()) {
            setPose(Pose.STANDING);
        }
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putInt("HurtTime", hurtTime);
        tag.putInt("DeathTime", deathTime);
        ListTag attributeList = new ListTag();
        for (AttributeInstance instance : attributes.values()) {
            CompoundTag entry = new CompoundTag();
            // Only the base value is written, while the game also saves each attribute's permanent
            // modifiers.
            entry.putString("id", String.valueOf(BuiltInRegistries.ATTRIBUTE.getKey(instance.getAttribute().value())));
            entry.putDouble("base", instance.getBaseValue());
            attributeList.add(entry);
        }
        tag.put("Attributes", attributeList);
        ListTag effectList = new ListTag();
        for (MobEffectInstance instance : activeEffects.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", String.valueOf(BuiltInRegistries.MOB_EFFECT.getKey(instance.getEffect().value())));
            entry.putInt("duration", instance.getDuration());
            entry.putInt("amplifier", instance.getAmplifier());
            entry.putBoolean("ambient", instance.isAmbient());
            entry.putBoolean("show_particles", instance.isVisible());
            entry.putBoolean("show_icon", instance.showIcon());
            effectList.add(entry);
        }
        tag.put("active_effects", effectList);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ListTag attributeList = tag.getList("Attributes", Tag.TAG_COMPOUND);
        for (int i = 0; i < attributeList.size(); i++) {
            CompoundTag entry = attributeList.getCompound(i);
            for (AttributeInstance instance : attributes.values()) {
                if (String.valueOf(BuiltInRegistries.ATTRIBUTE.getKey(instance.getAttribute().value())).equals(entry.getString("id"))) {
                    instance.setBaseValue(entry.getDouble("base"));
                }
            }
        }
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            activeEffects.clear();
            ListTag effectList = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < effectList.size(); i++) {
                CompoundTag entry = effectList.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(entry.getString("id"));
                if (id != null) {
                    BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(effect -> addEffect(new MobEffectInstance(effect, entry.getInt("duration"),
                            entry.getInt("amplifier"), entry.getBoolean("ambient"), entry.getBoolean("show_particles"), entry.getBoolean("show_icon"))));
                }
            }
        }
        if (tag.contains("Health")) {
            setHealth(tag.getFloat("Health"));
        }
        hurtTime = tag.getInt("HurtTime");
        deathTime = tag.getInt("DeathTime");
    }
}
