// Stand-in for Minecraft's MobSpawnType: only what this mod calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    BREEDING,
    MOB_SUMMONED,
    EVENT,
    CONVERSION,
    REINFORCEMENT,
    TRIGGERED,
    SPAWN_EGG,
    COMMAND
}
