// Stand-in for Minecraft's EntityType: only what this mod calls.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Only the player sets an eye height, so every other type here takes 0.85 of its height. For
     * several this differs from the game: the zombie and drowned get 1.6575 here but 1.74 there,
     * and the villager gets 1.6575 here but 1.62 there.
     */
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<CaveSpider> CAVE_SPIDER = register("cave_spider", Builder.of(CaveSpider::new, MobCategory.MONSTER).sized(0.7F, 0.5F));
    public static final EntityType<Drowned> DROWNED = register("drowned", Builder.<Drowned>of(Drowned::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<MagmaCube> MAGMA_CUBE = register("magma_cube", Builder.of(MagmaCube::new, MobCategory.MONSTER).sized(0.52F, 0.52F));
    public static final EntityType<Phantom> PHANTOM = register("phantom", Builder.of(Phantom::new, MobCategory.MONSTER).sized(0.9F, 0.5F));
    public static final EntityType<Pig> PIG = register("pig", Builder.of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Rabbit> RABBIT = register("rabbit", Builder.of(Rabbit::new, MobCategory.CREATURE).sized(0.4F, 0.5F));
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", Builder.<ThrownTrident>of(ThrownTrident::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Squid> SQUID = register("squid", Builder.of(Squid::new, MobCategory.WATER_CREATURE).sized(0.8F, 0.8F));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<Wolf> WOLF = register("wolf", Builder.of(Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<Warden> WARDEN = register("warden", Builder.<Warden>of(Warden::new, MobCategory.MONSTER).sized(0.9F, 2.9F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(32).noSave());

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final boolean serialize;
    private final Set<TagKey<EntityType<?>>> tags = new HashSet<>();
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, int clientTrackingRange, boolean serialize) {
        this.factory = factory;
        this.serialize = serialize;
        this.category = category;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), builder.build(id));
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl) ? Optional.of(BuiltInRegistries.ENTITY_TYPE.get(rl)) : Optional.empty();
    }

    /**
     * An unknown id gives an empty result here without the warning the game logs.
     */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return byString(tag.getString("id")).map(type -> type.create(level)).map(entity -> {
            entity.load(tag);
            return entity;
        });
    }

    /**
     * No feature-flag check runs here, while the game gives null for a type its level has not
     * enabled.
     */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public boolean canSerialize() {
        return serialize;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            descriptionId = key == null ? "entity.unregistered" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    /**
     * Nothing ever adds to tags, so every tag test is false here, while the game checks the type's
     * registry holder.
     */
    public boolean is(TagKey<EntityType<?>> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return key == null ? "EntityType[unregistered]" : key.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private boolean serialize = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, clientTrackingRange, serialize);
        }
    }
}
