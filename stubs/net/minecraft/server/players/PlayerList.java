// Stand-in for Minecraft's PlayerList: only what this mod calls.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import io.github.manasmods.manascore.storage.EntityStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    // A player seen before gets back what was saved when they left: position, inventory, persistent data, skills.
    public void placeNewPlayer(ServerPlayer player) {
        File saved = playerFile(player);
        if (saved.exists()) {
            try {
                player.load(NbtIo.readCompressed(saved.toPath(), NbtAccounter.unlimitedHeap()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        players.add(player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        try {
            playerFile(player).getParentFile().mkdirs();
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), playerFile(player).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    // A new player object takes the old one's place (after death, or back from the End when keepAllPlayerData), at the overworld spawn.
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        player.serverLevel().removePlayerImmediately(player, reason);
        // The new player is always made in the overworld, with no respawn point looked up, unlike
        // Minecraft, which uses the player's bed or anchor position and its dimension.
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), player.getGameProfile());
        fresh.connection = player.connection;
        fresh.connection.player = fresh;
        fresh.restoreFrom(player, keepAllPlayerData);
        EntityStorage.copy(player, fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player));
        players.set(players.indexOf(player), fresh);
        fresh.serverLevel().addNewPlayer(fresh);
        return fresh;
    }

    private File playerFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat").toFile();
    }

    public void broadcastChatMessage(Component message, ServerPlayer sender) {
        // Sent to everyone as a system message built from a translation key, not as a signed
        // player chat message as in Minecraft.
        broadcastSystemMessage(Component.translatable("chat.type.text", sender.getDisplayName(), message), false);
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : players) p.connection.send(packet);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }
}
