// Stand-in for Minecraft's MemoryModuleType: only what this mod calls.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Built from fixed id strings and entered in no registry, unlike the game's types, which are
 * registered and named by their registry key.
 */
public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("minecraft:attack_target");
    public static final MemoryModuleType<UUID> ANGRY_AT = new MemoryModuleType<>("minecraft:angry_at");
    public static final MemoryModuleType<DamageSource> HURT_BY = new MemoryModuleType<>("minecraft:hurt_by");
    public static final MemoryModuleType<LivingEntity> HURT_BY_ENTITY = new MemoryModuleType<>("minecraft:hurt_by_entity");
    public static final MemoryModuleType<Boolean> IS_PANICKING = new MemoryModuleType<>("minecraft:is_panicking");
    public static final MemoryModuleType<Player> NEAREST_VISIBLE_ATTACKABLE_PLAYER = new MemoryModuleType<>("minecraft:nearest_visible_targetable_player");

    private final String id;

    public MemoryModuleType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
