// Stand-in for Minecraft's ChestType: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE("single"),
    LEFT("left"),
    RIGHT("right");

    private final String name;

    ChestType(String name) {
        this.name = name;
    }
}
