// Stand-in for ManasCore's RaceAPI: only what this mod calls.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.manascore.storage.EntityStorage;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    private RaceAPI() {
    }

    public static Races getRaceFrom(LivingEntity entity) {
        return EntityStorage.get(entity, RaceStorage.ID, e -> new RaceStorage((LivingEntity) e));
    }
}
