// Stand-in for Minecraft's Camera: only what this mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public void setup(Entity entity, float partialTick) {
        position = entity.getEyePosition(partialTick);
    }

    public Vec3 getPosition() {
        return position;
    }
}
