// Stand-in for Minecraft's Recipe: only what this mod calls.
package net.minecraft.world.item.crafting;

public interface Recipe<T extends RecipeInput> {
}
