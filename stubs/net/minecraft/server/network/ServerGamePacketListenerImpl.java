// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final List<Object> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
        // The in-process client takes the boss bars sent to its own player.
        Minecraft client = Minecraft.getInstance();
        if (packet instanceof ClientboundBossEventPacket boss && client != null && client.player == player) client.gui.getBossOverlay().update(boss);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        sent.add(new SystemMessage(message, overlay));
    }

    // A chat line typed by the player: the event may cancel it, else everyone gets it.
    public void handleChat(String message) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, Component.literal(message)));
        if (!event.isCanceled()) player.server.getPlayerList().broadcastChatMessage(event.getMessage(), player);
    }

    // A right click on an entity: the interact-at step (no stand-in entity acts on it), then the plain interact.
    public InteractionResult handleInteract(Entity target, InteractionHand hand) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, target)).isCanceled()) {
            return InteractionResult.PASS;
        }
        return player.interactOn(target, hand);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        sent.add(new Teleport());
    }

    public List<Object> getSent() {
        return sent;
    }

    public record SystemMessage(Component message, boolean overlay) {
    }

    public record Teleport() {
    }
}
