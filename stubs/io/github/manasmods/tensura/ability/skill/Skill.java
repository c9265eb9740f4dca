// Stand-in for Tensura's Skill: only what this mod calls.
package io.github.manasmods.tensura.ability.skill;

import java.util.ArrayList;
import java.util.List;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraAbility;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public class Skill extends TensuraAbility {
    public Skill(SkillType type) {
    }

    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    public MutableComponent getSkillDescription() {
        ResourceLocation id = getRegistryName();
        return id == null ? Component.empty() : Component.translatable(id.getNamespace() + ".skill." + id.getPath() + ".description");
    }

    // Modes that must be learned before use; by default every mode.
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        List<Integer> modes = new ArrayList<>();
        for (int i = 0; i < getModes(instance); i++) modes.add(i);
        return modes;
    }

    public enum SkillType {
        COMMON,
        EXTRA,
        INTRINSIC,
        UNIQUE,
        ULTIMATE,
        RESISTANCE
    }
}
