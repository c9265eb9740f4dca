/*
 * Keeps two world-wide sets of string keys in saved data: authorities that count as obtained and
 * beasts that have spawned naturally. All lookups go through the overworld's data storage, and any
 * change that alters a set marks the data dirty so it is written on the next save.
 * isAuthorityObtained falls back to scanning online players' skills and records a match, so an
 * obtained authority stays marked until setObtained clears it.
 */
package net.pririrex.iseng.world;

import com.pelromex.rezerotensura.registry.ModSkills;

import io.github.manasmods.tensura.ability.SkillUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public class AuthorityWorldData extends SavedData {

    private static final String DATA_NAME = "rezero_tensura_authorities";

    /**
     * Builds an empty instance when no saved file exists and uses load otherwise; the null
     * data-fix type means no data upgrade step runs.
     */
    public static final Factory<AuthorityWorldData> FACTORY = new Factory<>(
            AuthorityWorldData::new,
            AuthorityWorldData::load,
            null
    );

    private final Set<String> obtainedAuthorities = new HashSet<>();
    private final Set<String> spawnedBeasts = new HashSet<>();

    public static AuthorityWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        AuthorityWorldData data = new AuthorityWorldData();
        // A missing or mismatched key gives an empty list, which loads as an empty set.
        ListTag list = tag.getList("ObtainedAuthorities", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            data.obtainedAuthorities.add(list.getString(i));
        }
        
        ListTag beastList = tag.getList("SpawnedBeasts", Tag.TAG_STRING);
        for (int i = 0; i < beastList.size(); i++) {
            data.spawnedBeasts.add(beastList.getString(i));
        }
        
        return data;
    }

    /**
     * Each set is written as a list of strings under the keys that load reads. HashSet order is
     * unspecified, which does not matter because load rebuilds them as sets.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (String auth : obtainedAuthorities) {
            list.add(StringTag.valueOf(auth));
        }
        tag.put("ObtainedAuthorities", list);

        ListTag beastList = new ListTag();
        for (String beast : spawnedBeasts) {
            beastList.add(StringTag.valueOf(beast));
        }
        tag.put("SpawnedBeasts", beastList);
        
        return tag;
    }

    public static AuthorityWorldData get(ServerLevel level) {
        // The overworld's storage is used whatever level is passed, so every dimension shares one
        // instance, which is created on first use.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public void setObtained(String authority, boolean obtained) {
        // Set add and remove report whether anything changed, so repeating the same call does not
        // mark the data dirty.
        boolean changed = obtained ? obtainedAuthorities.add(authority) : obtainedAuthorities.remove(authority);
        if (changed) this.setDirty();
    }

    public boolean isMarkedObtained(String authority) {
        return obtainedAuthorities.contains(authority);
    }

    public static boolean isBeastSpawnedNaturally(ServerLevel level, String beastKey) {
        return get(level).spawnedBeasts.contains(beastKey);
    }

    public static void markBeastSpawnedNaturally(ServerLevel level, String beastKey) {
        AuthorityWorldData data = get(level);
        if (data.spawnedBeasts.add(beastKey)) {
            data.setDirty();
        }
    }

    /**
     * Only online players are scanned. The first one holding the authority's skills stores the
     * marker, so later calls return from the stored set without scanning.
     */
    public static boolean isAuthorityObtained(ServerLevel level, String authority) {
        AuthorityWorldData data = get(level);
        if (data.isMarkedObtained(authority)) return true;

        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (playerHasAuthority(player, authority)) {
                data.setObtained(authority, true);
                return true;
            }
        }
        return false;
    }

    public static boolean playerHasAuthority(ServerPlayer player, String authority) {
        return switch (authority) {
            // Keys must match exactly in lowercase. Greed is satisfied by any of four skills,
            // every other authority by its own skill or its Witch variant, and an unknown key
            // gives false.
            case "greed" -> SkillUtils.hasSkill(player, ModSkills.GREED_LION_HEART.get()) || SkillUtils.hasSkill(player, ModSkills.GREED_COR_LEONIS.get()) || SkillUtils.hasSkill(player, ModSkills.GREED.get()) || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_GREED.get());
            case "sloth" -> SkillUtils.hasSkill(player, ModSkills.SLOTH.get()) || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_SLOTH.get());
            case "pride" -> SkillUtils.hasSkill(player, ModSkills.PRIDE.get()) || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_PRIDE.get());
            case "gluttony" -> SkillUtils.hasSkill(player, ModSkills.GLUTTONY.get()) || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_GLUTTONY.get());
            case "lust" -> SkillUtils.hasSkill(player, ModSkills.LUST.get()) || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_LUST.get());
            case "wrath" -> SkillUtils.hasSkill(player, ModSkills.WRATH.get()) || SkillUtils.hasSkill(player, ModSkills.WITCH_OF_WRATH.get());
            default -> false;
        };
    }
}
