// Stand-in for Minecraft's Animal: only what this mod calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;

public abstract class Animal extends PathfinderMob {
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    // Fed by a player: that player is credited with the baby.
    public void setInLove(Player player) {
        // Only the cause is kept; the game also starts the love timer.
        loveCause = player == null ? null : player.getUUID();
    }

    public ServerPlayer getLoveCause() {
        return loveCause != null && level().getPlayerByUUID(loveCause) instanceof ServerPlayer p ? p : null;
    }

    public void resetLove() {
        loveCause = null;
    }

    // No per-species rules in the stand-ins: the baby is of this parent's type.
    public Animal getBreedOffspring(ServerLevel level, Animal partner) {
        return getType().create(level) instanceof Animal a ? a : null;
    }

    /**
     * Unlike the game's, there is no baby flag, parent cooldown or experience drop.
     */
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        Animal child = getBreedOffspring(level, partner);
        ServerPlayer cause = getLoveCause() != null ? getLoveCause() : partner.getLoveCause();
        boolean cancelled = NeoForge.EVENT_BUS.post(new BabyEntitySpawnEvent(cause)).isCanceled();
        resetLove();
        partner.resetLove();
        if (cancelled || child == null) return;
        child.moveTo(getX(), getY(), getZ(), 0.0F, 0.0F);
        level.addFreshEntity(child);
    }
}
