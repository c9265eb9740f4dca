// Stand-in for Minecraft's ClientboundBossEventPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

public record ClientboundBossEventPacket(UUID id, boolean add, Component name, float progress) implements Packet<ClientGamePacketListener> {
    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), true, event.getName(), event.getProgress());
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, false, null, 0.0F);
    }
}
