// Stand-in for Minecraft's ServerLevelData: only what this mod calls.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    void setGameTime(long time);

    void setDayTime(long time);

    void setRaining(boolean raining);

    void setThundering(boolean thundering);

    int getRainTime();

    void setRainTime(int time);

    int getThunderTime();

    void setThunderTime(int time);

    int getClearWeatherTime();

    void setClearWeatherTime(int time);
}
