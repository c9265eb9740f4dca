// Stand-in for Minecraft's ServerRecipeBook: only what this mod calls.
package net.minecraft.stats;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ServerRecipeBook {
    private final Set<ResourceLocation> known = new LinkedHashSet<>();

    public void add(RecipeHolder<?> recipe) {
        add(recipe.id());
    }

    public void add(ResourceLocation id) {
        known.add(id);
    }

    public boolean contains(ResourceLocation id) {
        return known.contains(id);
    }

    // No recipe book screen here: the client is sent nothing.
    public void sendInitialRecipeBook(ServerPlayer player) {
    }
}
