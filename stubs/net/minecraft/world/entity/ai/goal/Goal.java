// Stand-in for Minecraft's Goal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {

    public void tick() {
    }
}
