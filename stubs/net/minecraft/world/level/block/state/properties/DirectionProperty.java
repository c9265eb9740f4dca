// Stand-in for Minecraft's DirectionProperty: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name) {
        super(name, Direction.class);
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name);
    }
}
