// Stand-in for Minecraft's GoalSelector: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

// No AI here: goals are not kept or run.
public class GoalSelector {
    public void addGoal(int priority, Goal goal) {
    }
}
