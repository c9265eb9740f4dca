// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Object> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        sent.add(new SystemMessage(message, overlay));
    }

    // Anything handed to the client besides packets (custom payloads) is recorded here too.
    public void record(Object sentObject) {
        sent.add(sentObject);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        sent.add(new Teleport(x, y, z, yRot, xRot));
    }

    public List<Object> getSent() {
        return sent;
    }

    public record SystemMessage(Component message, boolean overlay) {
    }

    public record Teleport(double x, double y, double z, float yRot, float xRot) {
    }
}
