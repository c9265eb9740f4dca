package net.pririrex.iseng.world;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.VehicleEntity;

public class EntityJournal {
    
    /**
     * Replaces the whole snapshot: earlier lists for every dimension are cleared before capturing.
     */
    public static void captureGlobalEntities(net.minecraft.server.MinecraftServer server) {
        EntitySnapshotData db = EntitySnapshotData.get(server.overworld());
        db.snapshots.clear();

        for (ServerLevel level : server.getAllLevels()) {
            java.util.ArrayList<CompoundTag> levelSnapshot = new java.util.ArrayList<>();

            for (Entity entity : level.getAllEntities()) {
                // Only mobs, dropped items, experience orbs and vehicles are captured. Players and
                // all other kinds are not.
                boolean isSaveable = entity instanceof Mob || entity instanceof ItemEntity || entity instanceof ExperienceOrb || entity instanceof VehicleEntity;
                
                if (isSaveable) {
                    if (entity.isAlive()) {
                        CompoundTag nbt = new CompoundTag();
                        // This also writes the type id that EntityType.create needs at restore. It
                        // returns false when the entity cannot be serialized, and such entities
                        // are skipped.
                        if (entity.saveAsPassenger(nbt)) levelSnapshot.add(nbt);
                    }
                }
            }
            db.snapshots.put(level.dimension(), levelSnapshot);
        }
        db.setDirty();
    }

    public static void restoreGlobalEntities(net.minecraft.server.MinecraftServer server) {
        EntitySnapshotData db = EntitySnapshotData.get(server.overworld());

        for (ServerLevel level : server.getAllLevels()) {
            // A dimension with no saved list uses an empty one, so every entity in it of the
            // captured kinds is discarded below.
            java.util.List<CompoundTag> pastMobs = db.snapshots.getOrDefault(level.dimension(), new java.util.ArrayList<>());
            java.util.HashSet<UUID> snapshotUUIDs = new java.util.HashSet<>();

            // 1. KLONING
            for (CompoundTag tag : pastMobs) {
                UUID snapshotUUID = tag.getUUID("UUID");
                snapshotUUIDs.add(snapshotUUID);

                // Only x and z matter here, because loaded state is per chunk column, so y is fixed
                // at 0.
                net.minecraft.nbt.ListTag posList = tag.getList("Pos", Tag.TAG_DOUBLE);
                double x = posList.getDouble(0);
                double z = posList.getDouble(2);
                BlockPos pastPos = BlockPos.containing(x, 0, z);
                if (!level.isLoaded(pastPos)) continue;

                Entity existingEntity = level.getEntity(snapshotUUID);
                // An entity still present with the same UUID is overwritten in place instead of
                // being duplicated.
                if (existingEntity != null) {
                    existingEntity.load(tag);
                } else {
                    EntityType.create(tag, level).ifPresent(entity -> {
                        entity.load(tag);
                        level.addFreshEntity(entity);
                    });
                }
            }

            // 2. MUSNAHKAN ENTITI YANG TIDAK ADA DI SNAPSHOT (Bukan Pemain)
            Iterable<Entity> currentEntities = level.getAllEntities();
            // Entities are collected first and discarded afterwards, so the level's collection is
            // not changed while it is being iterated.
            java.util.ArrayList<Entity> toRemove = new java.util.ArrayList<>();

            for (Entity currentEntity : currentEntities) {
                boolean isFromPast = snapshotUUIDs.contains(currentEntity.getUUID());
                // Only entities of the kinds the capture records are discarded when their UUID is
                // not in the snapshot; players and all other kinds stay.
                boolean isSaveable = currentEntity instanceof Mob || currentEntity instanceof ItemEntity || currentEntity instanceof ExperienceOrb || currentEntity instanceof VehicleEntity;
                if (!isFromPast && isSaveable) toRemove.add(currentEntity);
            }

            for (Entity staleEntity : toRemove) staleEntity.discard();
        }
    }
}
