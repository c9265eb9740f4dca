// Stand-in for Minecraft's PathNavigation: only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    private Vec3 targetPos;
    private Entity targetEntity;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        targetPos = new Vec3(x, y, z);
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        targetEntity = entity;
        targetPos = entity.position();
        speedModifier = speed;
        return true;
    }

    // Where the last request leads, while one is on.
    public BlockPos getTargetPos() {
        return targetPos == null ? null : BlockPos.containing(targetPos);
    }

    public void stop() {
        targetPos = null;
        targetEntity = null;
    }
}
