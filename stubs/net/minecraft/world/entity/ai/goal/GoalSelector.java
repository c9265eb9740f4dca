// Stand-in for Minecraft's GoalSelector: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;

// No AI here: goals are kept, not run.
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }
}
