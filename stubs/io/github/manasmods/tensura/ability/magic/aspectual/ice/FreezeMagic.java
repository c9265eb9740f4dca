// Stand-in for Tensura's FreezeMagic: only what this mod calls.
package io.github.manasmods.tensura.ability.magic.aspectual.ice;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraAbility;
import net.minecraft.world.entity.LivingEntity;

public class FreezeMagic extends TensuraAbility {
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        return 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 100.0D;
    }
}
