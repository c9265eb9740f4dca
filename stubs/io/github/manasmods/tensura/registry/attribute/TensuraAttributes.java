// Stand-in for Tensura's TensuraAttributes: only what this mod calls.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class TensuraAttributes {
    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 100.0, 0.0, 1.0E12);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 100.0, 0.0, 1.0E12);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 100.0, 0.0, 1.0E12);
    public static final Holder<Attribute> MAGICULE_REGENERATION_MULTIPLIER = register("magicule_regeneration_multiplier", 1.0, 0.0, 1024.0);

    private TensuraAttributes() {
    }

    private static Holder<Attribute> register(String id, double defaultValue, double min, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", id),
                new RangedAttribute("tensura.attribute." + id, defaultValue, min, max));
    }
}
