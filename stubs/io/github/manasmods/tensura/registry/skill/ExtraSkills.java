// Stand-in for Tensura's ExtraSkills: only what this mod calls.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.skill.Skill;

public final class ExtraSkills {
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create("tensura", SkillRegistry.KEY);
    public static final RegistrySupplier<ManasSkill> ULTRASPEED_REGENERATION = SKILLS.register("ultraspeed_regeneration", () -> new CommonSkills.ToggleSkill(Skill.SkillType.EXTRA));
    // Found by its id by the mod's barrier checks.
    public static final RegistrySupplier<ManasSkill> MULTILAYER_BARRIER = SKILLS.register("multilayer_barrier", () -> new CommonSkills.ToggleSkill(Skill.SkillType.EXTRA));

    static {
        SKILLS.register();
    }

    private ExtraSkills() {
    }
}
