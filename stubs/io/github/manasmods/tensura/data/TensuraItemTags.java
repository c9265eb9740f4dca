// Stand-in for Tensura's TensuraItemTags: only what this mod calls.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class TensuraItemTags {
    public static final TagKey<Item> SCHEMATICS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", "schematics"));

    private TensuraItemTags() {
    }
}
