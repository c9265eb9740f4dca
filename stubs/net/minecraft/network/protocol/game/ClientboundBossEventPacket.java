// Stand-in for Minecraft's ClientboundBossEventPacket: what a boss bar sends its players, as they would read it.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

public record ClientboundBossEventPacket(Operation operation, UUID id, Component name, float progress, BossEvent.BossBarColor color,
        BossEvent.BossBarOverlay overlay) implements Packet<ClientGamePacketListener> {
    public ClientboundBossEventPacket(Operation operation, BossEvent event) {
        this(operation, event.getId(), event.getName(), event.getProgress(), event.getColor(), event.getOverlay());
    }

    public enum Operation {
        ADD,
        REMOVE,
        UPDATE_PROGRESS,
        UPDATE_NAME
    }
}
