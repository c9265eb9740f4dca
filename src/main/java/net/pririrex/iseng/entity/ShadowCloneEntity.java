package net.pririrex.iseng.entity;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The dark double of a dying player in the first-death scene. ReturnByDeathHandler spawns it in
 * front of the player and raises its darkness tick by tick; ShadowCloneRenderer draws it.
 */
public class ShadowCloneEntity extends Mob {
    private UUID owner;
    // 0 is the owner's own look, 100 is fully black.
    private int darkness;

    public ShadowCloneEntity(EntityType<? extends ShadowCloneEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0D);
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public void setDarkness(int darkness) {
        this.darkness = Math.max(0, Math.min(100, darkness));
    }

    public int getDarkness() {
        return darkness;
    }
}
