// Stand-in for Minecraft's SpawnPlacementTypes: only what this mod calls.
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
    SpawnPlacementType ON_GROUND = new Named("on_ground");
    SpawnPlacementType IN_WATER = new Named("in_water");
    SpawnPlacementType NO_RESTRICTIONS = new Named("no_restrictions");

    record Named(String name) implements SpawnPlacementType {
    }
}
