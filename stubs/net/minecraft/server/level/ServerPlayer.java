// Stand-in for Minecraft's ServerPlayer: only what this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

// The one in-process client sees this player itself, so it is also the client's player that is drawn.
public class ServerPlayer extends AbstractClientPlayer {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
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
        return gameMode.getGameModeForPlayer();
    }

    public boolean setGameMode(GameType mode) {
        // No event is posted and no packet is sent here; NeoForge's server posts
        // PlayerChangeGameModeEvent first, and a listener can cancel the change or choose another
        // mode.
        if (mode == getGameMode()) return false;
        gameMode.setGameModeForPlayer(mode);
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
        return getGameMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return getGameMode() == GameType.CREATIVE;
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
        if (level != from) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
    }

    // What a respawned player takes over from the one it replaces.
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        Inventory from = that.getInventory(), to = getInventory();
        if (keepEverything || level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY) || that.isSpectator()) {
            for (int i = 0; i < from.getContainerSize(); i++) to.setItem(i, from.getItem(i));
            to.selected = from.selected;
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
        if (keepEverything) {
            setHealth(that.getHealth());
            foodData = that.foodData;
        }
        for (int i = 0; i < getEnderChestInventory().getContainerSize(); i++) getEnderChestInventory().setItem(i, that.getEnderChestInventory().getItem(i));
        setGameMode(that.getGameMode());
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
