// Stand-in for Minecraft's LevelData: only what this mod calls.
package net.minecraft.world.level.storage;

public interface LevelData {
    long getGameTime();

    long getDayTime();

    boolean isRaining();

    boolean isThundering();
}
