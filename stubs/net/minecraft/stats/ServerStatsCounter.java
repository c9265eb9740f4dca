// Stand-in for Minecraft's ServerStatsCounter: only what this mod calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> stats = new HashMap<>();

    public int getValue(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    /**
     * Marks nothing dirty, so no change is sent to the player, unlike Minecraft.
     */
    public void setValue(Player player, Stat<?> stat, int value) {
        stats.put(stat, value);
    }

    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE));
    }
}
