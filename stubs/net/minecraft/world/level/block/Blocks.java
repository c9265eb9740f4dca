// Stand-in for Minecraft's Blocks: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * Plain Block objects replace the game's dedicated classes for air, farmland, tinted glass and the
 * amethyst cluster, and water is a Block that differs only in its fluid state, not a liquid block.
 */
public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().air().noCollission()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F)));
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.6F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50.0F, 1200.0F)));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).strength(3.0F, 6.0F)));
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.8F)));
    public static final Block BONE_BLOCK = register("bone_block", new Block(Properties.of().mapColor(MapColor.SAND).strength(2.0F)));
    public static final Block TINTED_GLASS = register("tinted_glass", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(0.3F)));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new Block(Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(1.5F)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).ignitedByLava()));
    public static final Block WATER = register("water", new Block(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F)) {
        @Override
        public FluidState getFluidState(BlockState state) {
            return Fluids.WATER.defaultFluidState();
        }
    });
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().mapColor(MapColor.FIRE).noCollission()));

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
