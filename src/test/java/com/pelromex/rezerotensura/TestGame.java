package com.pelromex.rezerotensura;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

/**
 * The mod loads once per JVM, as in the game: one client start through the launcher, a world in
 * a fresh folder and one logged-in player, shared by the tests. What the load logged is kept.
 */
final class TestGame {
    static final Launcher GAME;
    static final ServerPlayer PLAYER;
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
}
