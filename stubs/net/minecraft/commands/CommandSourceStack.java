// Stand-in for Minecraft's CommandSourceStack: only what this mod calls.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final int permissionLevel;
    private final boolean silent;
    private final List<Component> feedback;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permissionLevel, boolean silent) {
        this(server, level, entity, permissionLevel, silent, new ArrayList<>());
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permissionLevel, boolean silent, List<Component> feedback) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
        this.feedback = feedback;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, entity, permissionLevel, true, feedback);
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, this.level, entity, level, silent, feedback);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Failures go into one list shared by every copy made with withSuppressedOutput or
     * withPermission, not to a command source as in Minecraft; silent copies still drop them.
     */
    public void sendFailure(Component message) {
        if (!silent) feedback.add(message);
    }
}
