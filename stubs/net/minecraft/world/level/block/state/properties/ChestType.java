// Stand-in for Minecraft's ChestType: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE,
    LEFT,
    RIGHT
}
