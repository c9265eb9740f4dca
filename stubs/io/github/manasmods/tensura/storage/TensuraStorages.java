// Stand-in for Tensura's TensuraStorages: only what this mod calls.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.manascore.storage.EntityStorage;
import io.github.manasmods.tensura.storage.ability.AbilityStorage;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.storage.player.TensuraPlayerStorage;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public final class TensuraStorages {
    private TensuraStorages() {
    }

    public static IExistence getExistenceFrom(LivingEntity entity) {
        return EntityStorage.get(entity, ExistenceStorage.ID, e -> new ExistenceStorage((LivingEntity) e));
    }

    public static IAbility getAbilityFrom(Player player) {
        return EntityStorage.get(player, AbilityStorage.ID, e -> new AbilityStorage());
    }

    // Only players carry player data.
    @Nullable
    public static ITensuraPlayer getPlayerDataFrom(LivingEntity entity) {
        if (!(entity instanceof Player)) return null;
        return EntityStorage.get(entity, TensuraPlayerStorage.ID, e -> new TensuraPlayerStorage());
    }
}
