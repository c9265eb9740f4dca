// Stand-in for Minecraft's SpawnPlacements: only what this mod calls, and the placements the host registers.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

public final class SpawnPlacements {
    private static final Map<EntityType<?>, Data<?>> DATA = new HashMap<>();

    private SpawnPlacements() {
    }

    public static <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement, Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        // The heightmap is ignored and a second registration overwrites the first; Minecraft
        // stores the heightmap and throws on a duplicate.
        DATA.put(type, new Data<>(placement, predicate));
    }

    public static SpawnPlacementType getPlacementType(EntityType<?> type) {
        Data<?> data = DATA.get(type);
        // Unregistered types give null here; Minecraft gives the no-restrictions placement.
        return data == null ? null : data.placement();
    }

    // A type with no registered placement may spawn anywhere, as in the game.
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        Data<T> data = (Data<T>) DATA.get(type);
        return data == null || data.predicate().test(type, level, spawnType, pos, random);
    }

    private record Data<T extends Entity>(SpawnPlacementType placement, SpawnPredicate<T> predicate) {
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> entityType, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random);
    }
}
