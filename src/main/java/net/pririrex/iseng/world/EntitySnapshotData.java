/*
 * Stores a list of entity NBT compounds for each dimension in the overworld's saved data. On disk
 * this is one Dimensions list, whose entries hold the dimension id as DimKey and the compounds
 * under Mobs. load rebuilds the map from that layout and save writes it back.
 */
package net.pririrex.iseng.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class EntitySnapshotData extends SavedData {
    private static final String DATA_NAME = "iseng_entity_snapshot";

    // Menyimpan daftar NBT entiti untuk setiap dimensi
    public final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, java.util.List<CompoundTag>> snapshots = new java.util.HashMap<>();

    /**
     * Creates an empty map when no saved file exists; the null data-fix type skips any data
     * upgrade.
     */
    public static final SavedData.Factory<EntitySnapshotData> FACTORY = new SavedData.Factory<>(
            EntitySnapshotData::new,
            EntitySnapshotData::load,
            null
    );

    public static EntitySnapshotData load(CompoundTag tag, net.minecraft.core.HolderLookup.Provider provider) {
        EntitySnapshotData data = new EntitySnapshotData();
        // A missing key loads as no dimensions.
        net.minecraft.nbt.ListTag dimList = tag.getList("Dimensions", Tag.TAG_COMPOUND);
        
        for (int i = 0; i < dimList.size(); i++) {
            CompoundTag dimTag = dimList.getCompound(i);
            String dimStr = dimTag.getString("DimKey");
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimKey = 
                    net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation.parse(dimStr));
            
            java.util.ArrayList<CompoundTag> mobList = new java.util.ArrayList<>();
            net.minecraft.nbt.ListTag mobsTag = dimTag.getList("Mobs", Tag.TAG_COMPOUND);
            for (int j = 0; j < mobsTag.size(); j++) mobList.add(mobsTag.getCompound(j));
            // If a DimKey appears twice, the later list replaces the earlier one, because put
            // keeps only the last value.
            data.snapshots.put(dimKey, mobList);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, net.minecraft.core.HolderLookup.Provider provider) {
        net.minecraft.nbt.ListTag dimList = new net.minecraft.nbt.ListTag();
        for (java.util.Map.Entry<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, java.util.List<CompoundTag>> entry : snapshots.entrySet()) {
            CompoundTag dimTag = new CompoundTag();
            dimTag.putString("DimKey", entry.getKey().location().toString());
            
            net.minecraft.nbt.ListTag mobsTag = new net.minecraft.nbt.ListTag();
            for (CompoundTag mobData : entry.getValue()) mobsTag.add(mobData);
            
            dimTag.put("Mobs", mobsTag);
            dimList.add(dimTag);
        }
        tag.put("Dimensions", dimList);
        return tag;
    }

    public static EntitySnapshotData get(ServerLevel level) {
        // The overworld's storage is used for any level passed, so all dimensions share one
        // snapshot.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }
}
