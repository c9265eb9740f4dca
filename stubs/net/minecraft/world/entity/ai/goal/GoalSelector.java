// Stand-in for Minecraft's GoalSelector: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public record WrappedGoal(int priority, Goal goal) {
    }
}
