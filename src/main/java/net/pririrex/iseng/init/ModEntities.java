/*
 * Declares the mod's entity types through one deferred register and wires two setup listeners for
 * them. Each static holder wraps a supplier that builds its EntityType only when the register
 * fires, so no holder may be resolved with get() before then. register(eventBus) attaches the
 * register and adds the attribute and spawn placement listeners, which read the holders once the
 * types exist. Six boss types share one entity class and three beast spawner types share another.
 * Within each group, the types differ only by the string passed to the constructor and by hitbox
 * size.
 */
package net.pririrex.iseng.init;

import com.pelromex.rezerotensura.entity.GreatBeastSpawnerEntity;
import com.pelromex.rezerotensura.entity.SinArchbishopBossEntity;

import net.pririrex.iseng.entity.ShadowCloneEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All members are static, so the class is used only through its holders and register().
 */
public class ModEntities {

    /**
     * Every holder below is added to this register under the rezero_tensura namespace. Nothing is
     * built until register(eventBus) hooks it to the bus, so each id ends up as
     * rezero_tensura:<name>.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(
                    BuiltInRegistries.ENTITY_TYPE,
                    "rezero_tensura"
            );

    // =====================================================================
    // SHADOW CLONE
    // =====================================================================

    public static final DeferredHolder<EntityType<?>, EntityType<ShadowCloneEntity>> SHADOW_CLONE =
            ENTITY_TYPES.register("shadow_clone", () ->
                    EntityType.Builder.of(ShadowCloneEntity::new, MobCategory.MISC)
                            .sized(0.6F, 1.8F)
                            .build("shadow_clone")
            );

    // =====================================================================
    // 6 ZOMBIE ARCHBISHOP — masing-masing punya EntityType sendiri
    // =====================================================================

    public static final DeferredHolder<EntityType<?>, EntityType<SinArchbishopBossEntity>> ZOMBIE_GREED =
            ENTITY_TYPES.register("zombie_greed", () ->
                    EntityType.Builder.<SinArchbishopBossEntity>of(
                                    (type, level) -> new SinArchbishopBossEntity(type, level, "greed"), MobCategory.MONSTER)
                            .sized(0.6F, 1.95F)
                            .clientTrackingRange(10)
                            .build("zombie_greed")
            );

    /**
     * Built like greed except for the string sloth passed to the shared boss class. The registry
     * id, the constructor string and the build() name are kept as the same word for each sin.
     * clientTrackingRange(10) is counted in chunks, so clients keep receiving updates up to about
     * 160 blocks away.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SinArchbishopBossEntity>> ZOMBIE_SLOTH =
            ENTITY_TYPES.register("zombie_sloth", () ->
                    EntityType.Builder.<SinArchbishopBossEntity>of(
                                    (type, level) -> new SinArchbishopBossEntity(type, level, "sloth"), MobCategory.MONSTER)
                            .sized(0.6F, 1.95F)
                            .clientTrackingRange(10)
                            .build("zombie_sloth")
            );

    public static final DeferredHolder<EntityType<?>, EntityType<SinArchbishopBossEntity>> ZOMBIE_PRIDE =
            ENTITY_TYPES.register("zombie_pride", () ->
                    EntityType.Builder.<SinArchbishopBossEntity>of(
                                    (type, level) -> new SinArchbishopBossEntity(type, level, "pride"), MobCategory.MONSTER)
                            .sized(0.6F, 1.95F)
                            .clientTrackingRange(10)
                            .build("zombie_pride")
            );

    /**
     * Gluttony is the only archbishop with a smaller hitbox, 0.5 by 1.35 blocks instead of 0.6 by
     * 1.95.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SinArchbishopBossEntity>> ZOMBIE_GLUTTONY =
            ENTITY_TYPES.register("zombie_gluttony", () ->
                    EntityType.Builder.<SinArchbishopBossEntity>of(
                                    (type, level) -> new SinArchbishopBossEntity(type, level, "gluttony"), MobCategory.MONSTER)
                            .sized(0.5F, 1.35F)
                            .clientTrackingRange(10)
                            .build("zombie_gluttony")
            );

    public static final DeferredHolder<EntityType<?>, EntityType<SinArchbishopBossEntity>> ZOMBIE_LUST =
            ENTITY_TYPES.register("zombie_lust", () ->
                    EntityType.Builder.<SinArchbishopBossEntity>of(
                                    (type, level) -> new SinArchbishopBossEntity(type, level, "lust"), MobCategory.MONSTER)
                            .sized(0.6F, 1.95F)
                            .clientTrackingRange(10)
                            .build("zombie_lust")
            );

    public static final DeferredHolder<EntityType<?>, EntityType<SinArchbishopBossEntity>> ZOMBIE_WRATH =
            ENTITY_TYPES.register("zombie_wrath", () ->
                    EntityType.Builder.<SinArchbishopBossEntity>of(
                                    (type, level) -> new SinArchbishopBossEntity(type, level, "wrath"), MobCategory.MONSTER)
                            .sized(0.6F, 1.95F)
                            .clientTrackingRange(10)
                            .build("zombie_wrath")
            );

    /**
     * The beast spawner types reuse one GreatBeastSpawnerEntity class, told apart by the key
     * string given to its constructor. This one has a 0.6 block cube hitbox.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GreatBeastSpawnerEntity>> GREAT_RABBIT =
            ENTITY_TYPES.register("great_rabbit", () ->
                    EntityType.Builder.<GreatBeastSpawnerEntity>of(
                                    (type, level) -> new GreatBeastSpawnerEntity(type, level, "great_rabbit"), MobCategory.MONSTER)
                            .sized(0.6F, 0.6F)
                            .clientTrackingRange(10)
                            .build("great_rabbit")
            );

    /**
     * White whale and black serpent share the same 0.6 by 1.8 block hitbox and differ only in
     * their key string.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GreatBeastSpawnerEntity>> WHITE_WHALE =
            ENTITY_TYPES.register("white_whale", () ->
                    EntityType.Builder.<GreatBeastSpawnerEntity>of(
                                    (type, level) -> new GreatBeastSpawnerEntity(type, level, "white_whale"), MobCategory.MONSTER)
                            .sized(0.6F, 1.8F)
                            .clientTrackingRange(10)
                            .build("white_whale")
            );

    public static final DeferredHolder<EntityType<?>, EntityType<GreatBeastSpawnerEntity>> BLACK_SERPENT =
            ENTITY_TYPES.register("black_serpent", () ->
                    EntityType.Builder.<GreatBeastSpawnerEntity>of(
                                    (type, level) -> new GreatBeastSpawnerEntity(type, level, "black_serpent"), MobCategory.MONSTER)
                            .sized(0.6F, 1.8F)
                            .clientTrackingRange(10)
                            .build("black_serpent")
            );

    /**
     * Call once with the mod event bus while the mod is being constructed. Entity type
     * registration, attribute creation and spawn placement registration are all mod-bus events, so
     * attaching them to another bus would leave them unheard.
     */
    public static void register(IEventBus eventBus) {
        // Hooks the deferred register so the suppliers above run when the entity type registry is
        // filled. Calling this a second time throws.
        ENTITY_TYPES.register(eventBus);
        eventBus.addListener(ModEntities::registerAttributes);
        eventBus.addListener(ModEntities::registerSpawnPlacements);
    }

    /**
     * Fires after the entity types have been registered, so every get() here resolves. Each put
     * builds a fresh attribute map for one type.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        // The clone supplies its own attribute set, separate from the bosses.
        event.put(SHADOW_CLONE.get(), ShadowCloneEntity.createAttributes().build());

        event.put(ZOMBIE_GREED.get(),    SinArchbishopBossEntity.createBossAttributes().build());
        event.put(ZOMBIE_SLOTH.get(),    SinArchbishopBossEntity.createBossAttributes().build());
        event.put(ZOMBIE_PRIDE.get(),    SinArchbishopBossEntity.createBossAttributes().build());
        event.put(ZOMBIE_GLUTTONY.get(), SinArchbishopBossEntity.createBossAttributes().build());
        event.put(ZOMBIE_LUST.get(),     SinArchbishopBossEntity.createBossAttributes().build());
        event.put(ZOMBIE_WRATH.get(),    SinArchbishopBossEntity.createBossAttributes().build());
        // The three beast spawner types receive the same boss attribute set as the archbishops,
        // taken from SinArchbishopBossEntity.
        event.put(GREAT_RABBIT.get(), SinArchbishopBossEntity.createBossAttributes().build());
        event.put(WHITE_WHALE.get(), SinArchbishopBossEntity.createBossAttributes().build());
        event.put(BLACK_SERPENT.get(), SinArchbishopBossEntity.createBossAttributes().build());
    }

    /**
     * Only the six archbishop types get placement rules here; the clone and the three beast
     * spawner types get none. Each rule asks for a ground spot and measures surface height with
     * MOTION_BLOCKING_NO_LEAVES, so leaves do not count as ground. The final decision is left to
     * checkBossSpawnRules, and REPLACE discards any placement already set for that type.
     */
    private static void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        event.register(ZOMBIE_GREED.get(),    SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SinArchbishopBossEntity::checkBossSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(ZOMBIE_SLOTH.get(),    SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SinArchbishopBossEntity::checkBossSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(ZOMBIE_PRIDE.get(),    SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SinArchbishopBossEntity::checkBossSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(ZOMBIE_GLUTTONY.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SinArchbishopBossEntity::checkBossSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(ZOMBIE_LUST.get(),     SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SinArchbishopBossEntity::checkBossSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(ZOMBIE_WRATH.get(),    SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SinArchbishopBossEntity::checkBossSpawnRules, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
}
