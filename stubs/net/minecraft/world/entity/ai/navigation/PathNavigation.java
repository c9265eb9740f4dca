// Stand-in for Minecraft's PathNavigation: only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private Vec3 targetPos;

    public PathNavigation(Mob mob) {
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetPos = new Vec3(x, y, z);
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        targetPos = entity.position();
        return true;
    }

    // Where the last request leads, while one is on.
    public BlockPos getTargetPos() {
        return targetPos == null ? null : BlockPos.containing(targetPos);
    }

    public void stop() {
        targetPos = null;
    }
}
