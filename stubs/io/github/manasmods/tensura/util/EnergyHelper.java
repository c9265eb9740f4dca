// Stand-in for Tensura's EnergyHelper: only what this mod calls.
package io.github.manasmods.tensura.util;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraAbility;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

public final class EnergyHelper {
    private EnergyHelper() {
    }

    public static double getMaxMagicule(LivingEntity entity) {
        return attribute(entity, TensuraAttributes.MAX_MAGICULE);
    }

    public static double getMaxAura(LivingEntity entity) {
        return attribute(entity, TensuraAttributes.MAX_AURA);
    }

    public static double getMaxSpiritualHealth(LivingEntity entity) {
        return attribute(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH);
    }

    // Existence points: the two maximum pools together.
    public static double getMaxEP(LivingEntity entity) {
        return getMaxMagicule(entity) + getMaxAura(entity);
    }

    // true when the entity cannot pay the ability's cost for this mode; otherwise the cost is paid.
    public static boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (!(instance.getSkill() instanceof TensuraAbility ability)) return false;
        double magicule = ability.getMagiculeCost(entity, instance, mode);
        double aura = ability.getAuraCost(entity, instance, mode);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() < magicule || existence.getAura() < aura) return true;
        existence.setMagicule(existence.getMagicule() - magicule);
        existence.setAura(existence.getAura() - aura);
        existence.markDirty();
        return false;
    }

    private static double attribute(LivingEntity entity, Holder<Attribute> attribute) {
        return entity.getAttribute(attribute) == null ? 0.0D : entity.getAttributeValue(attribute);
    }
}
