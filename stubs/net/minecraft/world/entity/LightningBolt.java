// Stand-in for Minecraft's LightningBolt: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    // A bolt here strikes nothing (it only lives two ticks), so a visual-only one is the same.
    public void setVisualOnly(boolean visualOnly) {
    }

    @Override
    public void tick() {
        super.tick();
        if (--life < 0 && !level().isClientSide()) {
            discard();
        }
    }
}
