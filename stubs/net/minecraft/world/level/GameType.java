// Stand-in for Minecraft's GameType: only what this mod calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public boolean isSurvival() {
        return this == SURVIVAL || this == ADVENTURE;
    }
}
