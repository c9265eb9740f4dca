// Stand-in for Minecraft's Arrow: only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class Arrow extends Projectile {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    // A hit deals twice the arrow's speed, rounded up, and the arrow is gone; a refused hit bounces it back.
    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (result.getEntity().hurt(damageSources().arrow(this, getOwner()), (float) Math.ceil(getDeltaMovement().length() * 2.0))) discard();
        else setDeltaMovement(getDeltaMovement().scale(-0.1));
    }
}
