// Stand-in for Tensura's UniqueSkills: only what this mod reads (its Envy, found by id among a player's learned skills).
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;

public final class UniqueSkills {
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create("tensura", SkillRegistry.KEY);
    public static final RegistrySupplier<ManasSkill> ENVY = SKILLS.register("envy", () -> new Skill(Skill.SkillType.UNIQUE));

    static {
        SKILLS.register();
    }

    private UniqueSkills() {
    }
}
