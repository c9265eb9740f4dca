// Stand-in for Minecraft's Stats: only what this mod calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("minecraft:custom");
    public static final StatType<Item> ITEM_USED = new StatType<>("minecraft:used");
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>("minecraft:killed");
    public static final ResourceLocation DEATHS = custom("deaths");
    public static final ResourceLocation MOB_KILLS = custom("mob_kills");
    public static final ResourceLocation PLAYER_KILLS = custom("player_kills");
    public static final ResourceLocation ANIMALS_BRED = custom("animals_bred");
    public static final ResourceLocation RAID_WIN = custom("raid_win");

    /**
     * Adds nothing to a custom-stat registry, unlike Minecraft, which registers each id before
     * creating its stat.
     */
    private static ResourceLocation custom(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        CUSTOM.get(id);
        return id;
    }
}
