// Stand-in for Tensura's SubordinateHelper: only what this mod calls.
package io.github.manasmods.tensura.util;

import java.util.UUID;

import io.github.manasmods.manascore.storage.EntityStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public final class SubordinateHelper {
    private static final String ID = "tensura:subordinate";

    private SubordinateHelper() {
    }

    @Nullable
    public static UUID getSubordinateOwnerUUID(LivingEntity entity) {
        return entity == null ? null : data(entity).owner;
    }

    public static boolean isSubordinate(LivingEntity owner, LivingEntity entity) {
        UUID id = getSubordinateOwnerUUID(entity);
        return owner != null && id != null && id.equals(owner.getUUID());
    }

    private static Data data(LivingEntity entity) {
        return EntityStorage.get(entity, ID, e -> new Data());
    }

    private static final class Data implements EntityStorage.Entry {
        UUID owner;

        @Override
        public void save(CompoundTag tag) {
            if (owner != null) tag.putUUID("Owner", owner);
        }

        @Override
        public void load(CompoundTag tag) {
            owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        }
    }
}
