// Stand-in for Minecraft's OwnableEntity: only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public interface OwnableEntity {
    UUID getOwnerUUID();

    Level level();

    // The owner is looked up among the level's players by the stored UUID.
    default LivingEntity getOwner() {
        UUID ownerUUID = getOwnerUUID();
        return ownerUUID == null || level() == null ? null : level().getPlayerByUUID(ownerUUID);
    }
}
