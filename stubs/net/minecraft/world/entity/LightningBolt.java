// Stand-in for Minecraft's LightningBolt: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private ServerPlayer cause;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    @Override
    public void tick() {
        super.tick();
        if (--life < 0 && !level().isClientSide()) {
            discard();
        }
    }
}
