// Stand-in for Minecraft's AbstractClientPlayer: only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractClientPlayer extends Player {
    private static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"));

    protected AbstractClientPlayer(Level level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    /**
     * Always one fixed skin here; the game picks each player's own.
     */
    public PlayerSkin getSkin() {
        return DEFAULT_SKIN;
    }
}
