// Stand-in for Minecraft's WrappedGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

// The priority is taken as the game takes it; nothing here runs goals by it.
public class WrappedGoal extends Goal {
    private final Goal goal;

    public WrappedGoal(int priority, Goal goal) {
        this.goal = goal;
    }

    public Goal getGoal() {
        return goal;
    }
}
