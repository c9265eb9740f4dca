// Stand-in for Minecraft's NeutralMob: only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    void setRemainingPersistentAngerTime(int ticks);

    void setPersistentAngerTarget(UUID target);

    void setTarget(LivingEntity target);

    void setLastHurtByMob(LivingEntity entity);

    default void stopBeingAngry() {
        setLastHurtByMob(null);
        setPersistentAngerTarget(null);
        setTarget(null);
        setRemainingPersistentAngerTime(0);
    }
}
