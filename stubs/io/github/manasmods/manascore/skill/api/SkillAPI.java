// Stand-in for ManasCore's SkillAPI: only what this mod calls.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.EntityStorage;
import net.minecraft.world.entity.LivingEntity;

public final class SkillAPI {
    private SkillAPI() {
    }

    public static Registrar<ManasSkill> getSkillRegistry() {
        return SkillRegistry.SKILLS;
    }

    public static SkillStorage getSkillsFrom(LivingEntity entity) {
        return EntityStorage.get(entity, SkillStorage.ID, e -> new SkillStorage((LivingEntity) e));
    }
}
