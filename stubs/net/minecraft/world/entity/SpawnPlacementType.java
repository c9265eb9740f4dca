// Stand-in for Minecraft's SpawnPlacementType: only what this mod calls.
package net.minecraft.world.entity;

public interface SpawnPlacementType {
}
