// Stand-in for Tensura's SmithingSchematicItem: only what this mod calls.
package io.github.manasmods.tensura.item.misc;

import net.minecraft.world.item.Item;

public class SmithingSchematicItem extends Item {
    public SmithingSchematicItem(Item.Properties properties) {
        super(properties);
    }
}
