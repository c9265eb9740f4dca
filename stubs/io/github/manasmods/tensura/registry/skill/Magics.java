// Stand-in for Tensura's magic registrations: only what this mod calls.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.magic.aspectual.ice.FreezeMagic;

// Freeze Magic, whose release the Greed handler watches for.
public final class Magics {
    private static final DeferredRegister<ManasSkill> MAGICS = DeferredRegister.create("tensura", SkillRegistry.KEY);
    public static final RegistrySupplier<ManasSkill> FREEZE_MAGIC = MAGICS.register("freeze_magic", FreezeMagic::new);

    static {
        MAGICS.register();
    }

    private Magics() {
    }
}
