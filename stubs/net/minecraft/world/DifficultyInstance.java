// Stand-in for Minecraft's DifficultyInstance: only what this mod calls.
package net.minecraft.world;

public class DifficultyInstance {
    public DifficultyInstance(float effectiveDifficulty) {
    }
}
