// Stand-in for Tensura's CommonSkills: only what this mod calls.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.entity.LivingEntity;

public final class CommonSkills {
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create("tensura", SkillRegistry.KEY);
    public static final RegistrySupplier<ManasSkill> SELF_REGENERATION = SKILLS.register("self_regeneration", () -> new ToggleSkill(Skill.SkillType.COMMON));

    static {
        SKILLS.register();
    }

    private CommonSkills() {
    }

    static final class ToggleSkill extends Skill {
        ToggleSkill(SkillType type) {
            super(type);
        }

        @Override
        public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
            return true;
        }
    }
}
