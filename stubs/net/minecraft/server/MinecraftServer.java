// Stand-in for Minecraft's MinecraftServer: only what this mod calls.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final HolderLookup.Provider registryAccess = new HolderLookup.Provider() { };
    private final PrimaryLevelData worldData = new PrimaryLevelData();
    private final GameRules gameRules = new GameRules();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RecipeManager recipeManager = new RecipeManager();
    private final Commands commands = new Commands();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        File levelDat = this.worldDir.resolve("level.dat").toFile();
        if (levelDat.exists()) {
            try {
                CompoundTag data = NbtIo.readCompressed(levelDat.toPath(), NbtAccounter.unlimitedHeap()).getCompound("Data");
                worldData.load(data);
                gameRules.loadFromTag(data.getCompound("GameRules"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Only the three vanilla dimensions get a level here; the game creates a level for every
        // dimension in its registry, including datapack ones.
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key, worldData));
        }
    }

    public HolderLookup.Provider registryAccess() {
        return registryAccess;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null, 4, false);
    }

    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    // The launcher stops ticking it: nothing here runs on its own.
    public void halt(boolean wait) {
    }

    public void tick() {
        Collection<Runnable> tasks = new ArrayList<>();
        for (int n = pendingTasks.size(); n > 0; n--) tasks.add(pendingTasks.poll());
        tasks.forEach(Runnable::run);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre());
        worldData.setGameTime(worldData.getGameTime() + 1);
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) worldData.setDayTime(worldData.getDayTime() + 1);
        for (ServerLevel level : levels.values()) level.tick(() -> true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    /**
     * Only each level's saved data and level.dat (world data with the game rules under Data) are
     * written here; the game's save also writes chunks and player data.
     */
    public void saveEverything() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        CompoundTag data = worldData.save();
        data.put("GameRules", gameRules.createTag());
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        try {
            worldDir.toFile().mkdirs();
            NbtIo.writeCompressed(root, worldDir.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
