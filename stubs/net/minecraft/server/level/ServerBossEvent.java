// Stand-in for Minecraft's ServerBossEvent: only what this mod calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    // A change is sent to the players who see the bar.
    @Override
    public void setProgress(float progress) {
        // Progress is clamped to 0..1 here before the change check, so setting 1.5 on a bar
        // already at 1 sends nothing; the game's ServerBossEvent does not clamp and stores the
        // value as given.
        float clamped = Math.max(0.0F, Math.min(1.0F, progress));
        if (clamped != getProgress()) {
            super.setProgress(clamped);
            broadcast(ClientboundBossEventPacket.Operation.UPDATE_PROGRESS);
        }
    }

    @Override
    public void setName(Component name) {
        if (!name.equals(getName())) {
            super.setName(name);
            broadcast(ClientboundBossEventPacket.Operation.UPDATE_NAME);
        }
    }

    private void broadcast(ClientboundBossEventPacket.Operation operation) {
        if (visible) players.forEach(p -> p.connection.send(new ClientboundBossEventPacket(operation, this)));
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) player.connection.send(new ClientboundBossEventPacket(ClientboundBossEventPacket.Operation.ADD, this));
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) player.connection.send(new ClientboundBossEventPacket(ClientboundBossEventPacket.Operation.REMOVE, this));
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : List.copyOf(players)) removePlayer(player);
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }

    public void setVisible(boolean visible) {
        if (visible == this.visible) return;
        this.visible = visible;
        for (ServerPlayer player : players) {
            player.connection.send(new ClientboundBossEventPacket(visible ? ClientboundBossEventPacket.Operation.ADD : ClientboundBossEventPacket.Operation.REMOVE, this));
        }
    }
}
