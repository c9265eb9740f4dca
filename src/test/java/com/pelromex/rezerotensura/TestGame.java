package com.pelromex.rezerotensura;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.pririrex.iseng.world.AuthorityWorldData;

/**
 * The mod loads once per JVM, as in the game: one client start through the launcher, a world in
 * a fresh folder and one logged-in player, shared by the tests. What the load logged is kept.
 */
final class TestGame {
    static final Launcher GAME;
    static ServerPlayer PLAYER;
    static final String LOAD_LOG;

    static {
        try {
            Path gameDir = Files.createTempDirectory("rezero_game");
            PrintStream err = System.err;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            System.setErr(new PrintStream(log, true));
            try {
                GAME = Launcher.load(Dist.CLIENT, gameDir, "Dev");
                GAME.startServer(gameDir.resolve("world"));
                PLAYER = GAME.login("Dev");
            } finally {
                System.setErr(err);
            }
            LOAD_LOG = log.toString();
            err.print(LOAD_LOG);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TestGame() {
    }

    private static int logins;

    // A fresh name each time: a player who logs out is saved and comes back as they left.
    static ServerPlayer login(String name) {
        return GAME.login(name + "_" + ++logins);
    }

    // The one client plays as this player; tests hand it back to PLAYER when they are done.
    static void client(ServerPlayer p) {
        Minecraft.getInstance().player = p;
        Minecraft.getInstance().level = p.level();
        NetworkRegistry.connectClient(() -> p, () -> p);
    }

    // Dev logs out (his file is saved) and the client with him, then joins again as PLAYER: as a first-time player
    // when his file is set aside, and with his file (put back) otherwise.
    static void rejoin(boolean asNew) {
        GAME.server.getPlayerList().remove(PLAYER);
        Minecraft.getInstance().player = null;
        NetworkRegistry.connectClient(() -> null, () -> null);
        Path file = GAME.server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(PLAYER.getUUID() + ".dat"), aside = file.resolveSibling("aside");
        try {
            if (asNew) Files.move(file, aside, StandardCopyOption.REPLACE_EXISTING);
            else if (Files.exists(aside)) Files.move(aside, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PLAYER = GAME.login("Dev");
    }

    // The last line the player's action bar was sent (an overlay message or an action-bar packet), null for none.
    static String actionBar(ServerPlayer p) {
        String last = null;
        for (Object o : p.connection.getSent()) {
            if (o instanceof ClientboundSetActionBarTextPacket a) last = a.text().getString();
            if (o instanceof ServerGamePacketListenerImpl.SystemMessage m && m.overlay()) last = m.message().getString();
        }
        return last;
    }

    // A living entity of this type added to the overworld at x, y, z, with that max health when above 0.
    static <T extends LivingEntity> T spawn(EntityType<T> type, double x, double y, double z, double maxHealth) {
        ServerLevel level = GAME.server.overworld();
        T e = type.create(level);
        e.moveTo(x, y, z);
        if (maxHealth > 0) {
            e.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHealth);
            e.setHealth((float) maxHealth);
        }
        level.addFreshEntity(e);
        return e;
    }

    // What the action gives while the player holds sneak.
    static <T> T sneaking(ServerPlayer p, Supplier<T> action) {
        p.setShiftKeyDown(true);
        try {
            return action.get();
        } finally {
            p.setShiftKeyDown(false);
        }
    }

    private static final List<String> AUTHORITIES = List.of("greed", "sloth", "pride", "gluttony", "lust", "wrath");

    // The world's marks of obtained authorities as they are now (a holder online marks one); running the result puts them back.
    static Runnable authorityMarks() {
        List<String> marked = AUTHORITIES.stream().filter(AuthorityWorldData.get(GAME.server.overworld())::isMarkedObtained).toList();
        return () -> AUTHORITIES.forEach(a -> AuthorityWorldData.get(GAME.server.overworld()).setObtained(a, marked.contains(a)));
    }
}
