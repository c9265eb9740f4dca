// Stand-in for Minecraft's DifficultyInstance: only what this mod calls.
package net.minecraft.world;

public class DifficultyInstance {
    private final float effectiveDifficulty;

    public DifficultyInstance(float effectiveDifficulty) {
        this.effectiveDifficulty = effectiveDifficulty;
    }
}
