package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.pririrex.iseng.init.ModEntities;

import org.junit.jupiter.api.Test;

class LoadingTest {
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(ReZeroTensura.MODID, path);
    }

    @Test
    void registersSkillsEntitiesItemsAndSounds() {
        assertNotNull(TestGame.GAME);
        assertEquals(22, BuiltInRegistries.get(SkillRegistry.KEY).keySet().stream()
                .filter(k -> k.getNamespace().equals(ReZeroTensura.MODID)).count());

        Map<String, float[]> sizes = Map.of("shadow_clone", new float[] {0.6F, 1.8F}, "zombie_greed", new float[] {0.6F, 1.95F},
                "zombie_gluttony", new float[] {0.5F, 1.35F}, "great_rabbit", new float[] {0.6F, 0.6F});
        sizes.forEach((name, size) -> {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id(name));
            assertEquals(size[0], type.getDimensions().width(), name);
            assertEquals(size[1], type.getDimensions().height(), name);
        });
        assertEquals(10, BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(k -> k.getNamespace().equals(ReZeroTensura.MODID)).count());

        for (EntityType<?> boss : List.of(ModEntities.ZOMBIE_GREED.get(), ModEntities.ZOMBIE_SLOTH.get(), ModEntities.ZOMBIE_PRIDE.get(),
                ModEntities.ZOMBIE_GLUTTONY.get(), ModEntities.ZOMBIE_LUST.get(), ModEntities.ZOMBIE_WRATH.get())) {
            @SuppressWarnings("unchecked")
            AttributeSupplier attributes = DefaultAttributes.getSupplier((EntityType) boss);
            assertEquals(5000.0, attributes.createInstance(Attributes.MAX_HEALTH).getBaseValue());
            assertEquals(10.0, attributes.createInstance(Attributes.ATTACK_DAMAGE).getValue());
            assertEquals(8.0, attributes.createInstance(Attributes.ARMOR).getValue());
            assertEquals(SpawnPlacementTypes.ON_GROUND, SpawnPlacements.getPlacementType(boss));
        }
        assertEquals(20.0, DefaultAttributes.getSupplier(ModEntities.SHADOW_CLONE.get()).createInstance(Attributes.MAX_HEALTH).getValue());

        assertEquals(ReZeroTensura.EXAMPLE_BLOCK.get(), BuiltInRegistries.BLOCK.get(id("example_block")));
        assertEquals(1, ReZeroTensura.EXAMPLE_ITEM.get().getFoodProperties().nutrition());
        assertEquals(9, BuiltInRegistries.ITEM.keySet().stream().filter(k -> k.getNamespace().equals(ReZeroTensura.MODID) && k.getPath().endsWith("_spawn_egg")).count());
        ResourceLocation heartbeat = ResourceLocation.fromNamespaceAndPath("iseng", "heartbeat_in_ears");
        assertEquals(heartbeat, BuiltInRegistries.SOUND_EVENT.get(heartbeat).getLocation());
        assertNotNull(BuiltInRegistries.SOUND_EVENT.get(id("boss_greed")));
    }
}
