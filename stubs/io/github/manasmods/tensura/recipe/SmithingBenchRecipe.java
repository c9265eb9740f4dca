// Stand-in for Tensura's SmithingBenchRecipe: only what this mod calls.
package io.github.manasmods.tensura.recipe;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

public class SmithingBenchRecipe implements Recipe<RecipeInput> {
    private final List<ResourceLocation> requiredSchematics;

    public SmithingBenchRecipe(List<ResourceLocation> requiredSchematics) {
        this.requiredSchematics = List.copyOf(requiredSchematics);
    }

    public List<ResourceLocation> getRequiredSchematics() {
        return requiredSchematics;
    }
}
