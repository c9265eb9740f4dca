// Stand-in for Minecraft's SpawnPlacementTypes: only what this mod calls.
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
    SpawnPlacementType ON_GROUND = new Named("on_ground");

    record Named(String name) implements SpawnPlacementType {
    }
}
