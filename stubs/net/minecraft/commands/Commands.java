// Stand-in for Minecraft's Commands: only what this mod calls.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.SummonCommand;

public class Commands {
    private final Map<String, Handler> roots = new HashMap<>();
    private final List<String> executed = new ArrayList<>();

    // The game's own commands the host needs.
    public Commands() {
        SummonCommand.register(this);
    }

    // Stands in for the Brigadier dispatcher: one handler per root literal, given the whole argument list.
    public void register(String root, Handler handler) {
        roots.put(root, handler);
    }

    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        executed.add(cmd);
        String[] parts = cmd.trim().split("\\s+");
        Handler handler = roots.get(parts[0]);
        if (handler == null) {
            source.sendFailure(Component.literal("Unknown or incomplete command: " + cmd));
            return 0;
        }
        return handler.run(source, parts);
    }

    public List<String> getExecuted() {
        return executed;
    }

    @FunctionalInterface
    public interface Handler {
        int run(CommandSourceStack source, String[] args);
    }
}
