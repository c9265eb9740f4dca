// Stand-in for NeoForge's BabyEntitySpawnEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final Player causedByPlayer;

    public BabyEntitySpawnEvent(Player causedByPlayer) {
        this.causedByPlayer = causedByPlayer;
    }

    public Player getCausedByPlayer() {
        return causedByPlayer;
    }
}
