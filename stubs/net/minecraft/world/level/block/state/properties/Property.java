// Stand-in for Minecraft's Property: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    /**
     * Prints only the name, where Minecraft's toString also lists the value class and possible
     * values.
     */
    @Override
    public String toString() {
        return name;
    }
}
