// Stand-in for Minecraft's MapColor: only what this mod calls.
package net.minecraft.world.level.material;

/**
 * Bare markers: Minecraft's MapColor also holds an id and color.
 */
public class MapColor {
    public static final MapColor DIRT = new MapColor();
    public static final MapColor STONE = new MapColor();
    public static final MapColor COLOR_BLACK = new MapColor();
    public static final MapColor COLOR_PURPLE = new MapColor();
    public static final MapColor SAND = new MapColor();
    public static final MapColor DEEPSLATE = new MapColor();
    public static final MapColor FIRE = new MapColor();
    public static final MapColor WATER = new MapColor();
    public static final MapColor WOOD = new MapColor();

    private MapColor() {
    }
}
