// Stand-in for Minecraft's CreativeModeTabs: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = register("building_blocks");
    public static final ResourceKey<CreativeModeTab> COMBAT = register("combat");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = register("spawn_eggs");

    private static ResourceKey<CreativeModeTab> register(String id) {
        ResourceLocation loc = ResourceLocation.withDefaultNamespace(id);
        // No generator is set, so these tabs list nothing of their own, unlike Minecraft's.
        CreativeModeTab tab = CreativeModeTab.builder().title(Component.translatable("itemGroup." + id)).build();
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, loc, tab);
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, loc);
    }
}
