// Stand-in for Minecraft's GameType: only what this mod calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public boolean isSurvival() {
        return this == SURVIVAL || this == ADVENTURE;
    }
}
