// Stand-in for ManasCore's SkillRegistry: only what this mod calls.
package io.github.manasmods.manascore.skill.impl;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SkillRegistry {
    public static final ResourceKey<Registry<ManasSkill>> KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    public static final Registrar<ManasSkill> SKILLS;

    static {
        BuiltInRegistries.REGISTRY.register(ResourceKey.create(BuiltInRegistries.REGISTRY.key(), KEY.location()), new MappedRegistry<>(KEY));
        SKILLS = Registrar.of(KEY);
    }

    private SkillRegistry() {
    }
}
