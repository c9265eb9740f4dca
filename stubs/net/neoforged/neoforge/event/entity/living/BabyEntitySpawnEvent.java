// Stand-in for NeoForge's BabyEntitySpawnEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final Mob parentA;
    private final Mob parentB;
    private final Mob child;
    private final Player causedByPlayer;

    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, Mob child, Player causedByPlayer) {
        this.parentA = parentA;
        this.parentB = parentB;
        this.child = child;
        this.causedByPlayer = causedByPlayer;
    }

    public Player getCausedByPlayer() {
        return causedByPlayer;
    }
}
