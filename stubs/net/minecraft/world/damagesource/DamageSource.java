// Stand-in for Minecraft's DamageSource: only what this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final boolean bypassesInvulnerability;

    /**
     * A message id and a flag stand in for Minecraft's damage type, whose tags decide whether
     * invulnerability is bypassed.
     */
    public DamageSource(String msgId, Entity directEntity, Entity causingEntity, boolean bypassesInvulnerability) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this(msgId, directEntity, causingEntity, false);
    }

    public DamageSource(String msgId, Entity entity) {
        this(msgId, entity, entity);
    }

    public DamageSource(String msgId) {
        this(msgId, null, null);
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean bypassesInvulnerability() {
        return bypassesInvulnerability;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
