// Stand-in for Minecraft's ServerPlayer: only what this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(this, stat, amount);
    }

    public void awardStat(Stat<?> stat) {
        awardStat(stat, 1);
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        Abilities a = getAbilities();
        a.instabuild = mode == GameType.CREATIVE;
        a.invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        a.mayfly = a.invulnerable;
        a.flying = mode == GameType.SPECTATOR || (a.flying && a.mayfly);
        a.mayBuild = mode.isSurvival() ? mode == GameType.SURVIVAL : mode == GameType.CREATIVE;
        onUpdateAbilities();
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (level != from) {
            from.removeEntityFromLevel(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        connection.teleport(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
    }

    public boolean drop(boolean fullStack) {
        Inventory inv = getInventory();
        ItemStack selected = inv.getSelected();
        if (selected.isEmpty()) return false;
        ItemStack removed = inv.removeItem(inv.selected, fullStack ? selected.getCount() : 1);
        return drop(removed, true) != null;
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.sendSystemMessage(message, overlay);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }
}
