// Stand-in for Minecraft's Squid: only what the registry needs for the id the mod names.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Squid extends PathfinderMob {
    public Squid(EntityType<? extends Squid> type, Level level) {
        super(type, level);
    }
}
