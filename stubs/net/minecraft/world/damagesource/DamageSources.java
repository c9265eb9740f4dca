// Stand-in for Minecraft's DamageSources: only what this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Shared by every DamageSources object, unlike Minecraft, which builds these per instance.
     */
    private static final DamageSource IN_WALL = new DamageSource("inWall");
    private static final DamageSource LAVA = new DamageSource("lava");
    private static final DamageSource DROWN = new DamageSource("drown");
    private static final DamageSource FLY_INTO_WALL = new DamageSource("flyIntoWall");
    private static final DamageSource FREEZE = new DamageSource("freeze");
    private static final DamageSource MAGIC = new DamageSource("magic");
    private static final DamageSource FALL = new DamageSource("fall");
    private static final DamageSource GENERIC_KILL = new DamageSource("genericKill", null, null, true);
    private static final DamageSource FELL_OUT_OF_WORLD = new DamageSource("outOfWorld", null, null, true);

    public DamageSources() {
    }

    /**
     * The registries are ignored, unlike Minecraft, which looks up each damage type in them.
     */
    public DamageSources(HolderLookup.Provider registries) {
        this();
    }

    public DamageSource inWall() {
        return IN_WALL;
    }

    public DamageSource lava() {
        return LAVA;
    }

    public DamageSource drown() {
        return DROWN;
    }

    public DamageSource flyIntoWall() {
        return FLY_INTO_WALL;
    }

    public DamageSource freeze() {
        return FREEZE;
    }

    public DamageSource fall() {
        return FALL;
    }

    public DamageSource magic() {
        return MAGIC;
    }

    public DamageSource genericKill() {
        return GENERIC_KILL;
    }

    public DamageSource fellOutOfWorld() {
        return FELL_OUT_OF_WORLD;
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player);
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        return new DamageSource(causing != null ? "explosion.player" : "explosion", direct, causing);
    }

    public DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource("arrow", arrow, owner);
    }

    public DamageSource trident(Entity trident, Entity owner) {
        return new DamageSource("trident", trident, owner);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob);
    }
}
