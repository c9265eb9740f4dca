// Stand-in for Tensura's SkillUtils: only what this mod calls.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public final class SkillUtils {
    private SkillUtils() {
    }

    public static boolean hasSkill(LivingEntity entity, ManasSkill skill) {
        return getSkillOrNull(entity, skill) != null;
    }

    @Nullable
    public static ManasSkillInstance getSkillOrNull(LivingEntity entity, ManasSkill skill) {
        if (entity == null || skill == null) return null;
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).orElse(null);
    }

    public static boolean isSkillToggled(LivingEntity entity, ManasSkill skill) {
        ManasSkillInstance instance = getSkillOrNull(entity, skill);
        return instance != null && instance.isToggled();
    }
}
