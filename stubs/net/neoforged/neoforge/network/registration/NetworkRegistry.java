// Stand-in for NeoForge's NetworkRegistry: only what this mod calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

// Payload types by direction, what was sent, and the work handlers queued for each side's next tick.
public final class NetworkRegistry {
    private static final Map<PacketFlow, Map<ResourceLocation, PayloadRegistration<?>>> REGISTRATIONS = new HashMap<>();
    private static final Map<UUID, List<CustomPacketPayload>> SENT_TO_PLAYER = new HashMap<>();
    private static final List<CustomPacketPayload> SENT_TO_SERVER = new ArrayList<>();
    private static final Map<PacketFlow, Queue<Runnable>> WORK = new HashMap<>();
    private static Supplier<? extends Player> clientPlayer;
    private static Supplier<? extends ServerPlayer> clientServerPlayer;

    private NetworkRegistry() {
    }

    public record PayloadRegistration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow) {
    }

    static void register(PayloadRegistration<?> registration) {
        Map<ResourceLocation, PayloadRegistration<?>> byId = REGISTRATIONS.computeIfAbsent(registration.flow(), f -> new HashMap<>());
        if (byId.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Payload " + registration.type().id() + " is already registered for " + registration.flow());
        }
    }

    public static PayloadRegistration<?> getRegistration(PacketFlow flow, ResourceLocation id) {
        return REGISTRATIONS.getOrDefault(flow, Map.of()).get(id);
    }

    // The in-process client: clientPlayer is its player, serverPlayer the server's player for the same connection.
    public static void connectClient(Supplier<? extends Player> clientPlayer, Supplier<? extends ServerPlayer> serverPlayer) {
        NetworkRegistry.clientPlayer = clientPlayer;
        NetworkRegistry.clientServerPlayer = serverPlayer;
    }

    /**
     * NeoForge writes to the player's connection, and the client handles the payload later. This
     * stub instead encodes and decodes the payload in process and records the result. It runs the
     * client handler at once on the calling thread, but only when the target is the connected
     * player.
     */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        CustomPacketPayload received = transfer(PacketFlow.CLIENTBOUND, payload);
        SENT_TO_PLAYER.computeIfAbsent(target.getUUID(), u -> new ArrayList<>()).add(received);
        ServerPlayer connected = clientServerPlayer == null ? null : clientServerPlayer.get();
        if (connected != null && connected.getUUID().equals(target.getUUID())) {
            handle(PacketFlow.CLIENTBOUND, received, clientPlayer.get());
        }
    }

    /**
     * Every serverbound payload is recorded. It is handled on the calling thread as the connected
     * server player, and with no client connected it is only recorded, where NeoForge would send
     * it over the client's connection.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        CustomPacketPayload received = transfer(PacketFlow.SERVERBOUND, payload);
        SENT_TO_SERVER.add(received);
        ServerPlayer sender = clientServerPlayer == null ? null : clientServerPlayer.get();
        if (sender != null) {
            handle(PacketFlow.SERVERBOUND, received, sender);
        }
    }

    public static List<CustomPacketPayload> getSentTo(UUID player) {
        return Collections.unmodifiableList(SENT_TO_PLAYER.getOrDefault(player, List.of()));
    }

    public static List<CustomPacketPayload> getSentToServer() {
        return Collections.unmodifiableList(SENT_TO_SERVER);
    }

    // Runs what handlers on that side queued with enqueueWork, as the game does at the start of its next tick.
    public static void runQueuedWork(PacketFlow side) {
        Queue<Runnable> queue = WORK.computeIfAbsent(side, f -> new ArrayDeque<>());
        for (int n = queue.size(); n > 0; n--) {
            queue.poll().run();
        }
    }

    // Writes the payload with its codec into a real buffer and reads it back, as the wire would.
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T transfer(PacketFlow flow, T payload) {
        PayloadRegistration<T> reg = (PayloadRegistration<T>) getRegistration(flow, payload.type().id());
        if (reg == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for " + flow);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            reg.codec().encode(buf, payload);
            T decoded = reg.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
            return decoded;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(PacketFlow flow, T payload, Player receiver) {
        PayloadRegistration<T> reg = (PayloadRegistration<T>) getRegistration(flow, payload.type().id());
        reg.handler().handle(payload, new Context(flow, receiver));
    }

    /**
     * enqueueWork here waits for runQueuedWork, not for the game's main-thread executor as in
     * NeoForge, so queued work runs only when runQueuedWork is called.
     */
    private record Context(PacketFlow flow, Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            WORK.computeIfAbsent(flow, f -> new ArrayDeque<>()).add(() -> {
                try {
                    task.run();
                    done.complete(null);
                } catch (RuntimeException e) {
                    done.completeExceptionally(e);
                    throw e;
                }
            });
            return done;
        }
    }
}
