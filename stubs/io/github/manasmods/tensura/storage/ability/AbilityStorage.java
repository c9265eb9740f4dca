// Stand-in for Tensura's AbilityStorage: only what this mod calls.
package io.github.manasmods.tensura.storage.ability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.storage.EntityStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class AbilityStorage implements IAbility, EntityStorage.Entry {
    public static final String ID = "tensura:ability";
    public static final int PRESETS = 9;
    public static final int SLOTS = 3;
    private final List<List<AbilitySlot>> presets = new ArrayList<>();
    private int activePreset;

    public AbilityStorage() {
        for (int p = 0; p < PRESETS; p++) presets.add(new ArrayList<>(Collections.nCopies(SLOTS, (AbilitySlot) null)));
    }

    @Override
    public List<List<AbilitySlot>> getPresets() {
        return Collections.unmodifiableList(presets);
    }

    @Override
    public List<AbilitySlot> getAbilitySlots(int preset) {
        return Collections.unmodifiableList(presets.get(preset));
    }

    @Override
    @Nullable
    public AbilitySlot getAbilitySlot(int preset, int slot) {
        return presets.get(preset).get(slot);
    }

    @Override
    public void setAbilitySlot(int preset, int slot, @Nullable ManasSkill skill, int mode) {
        presets.get(preset).set(slot, skill == null ? null : new AbilitySlot(skill, mode));
        markDirty();
    }

    @Override
    public boolean isAbilityInActivePreset(ManasSkill skill) {
        for (AbilitySlot s : presets.get(activePreset)) if (s != null && s.getSkill() == skill) return true;
        return false;
    }

    @Override
    public boolean isAbilityInActivePreset(ManasSkill skill, int mode) {
        for (AbilitySlot s : presets.get(activePreset)) if (s != null && s.getSkill() == skill && s.getMode() == mode) return true;
        return false;
    }

    @Override
    public boolean isAbilityInActivePreset(int slot, ManasSkill skill) {
        if (slot < 0 || slot >= SLOTS) return false;
        AbilitySlot s = presets.get(activePreset).get(slot);
        return s != null && s.getSkill() == skill;
    }

    // Saved with its entity's NBT: nothing here waits for the mark.
    @Override
    public void markDirty() {
    }

    @Override
    public void save(CompoundTag tag) {
        tag.putInt("ActivePreset", activePreset);
        ListTag list = new ListTag();
        for (int p = 0; p < PRESETS; p++) {
            for (int s = 0; s < SLOTS; s++) {
                AbilitySlot slot = presets.get(p).get(s);
                ResourceLocation id = slot == null ? null : slot.getSkill().getRegistryName();
                if (id == null) continue;
                CompoundTag entry = new CompoundTag();
                entry.putInt("Preset", p);
                entry.putInt("Slot", s);
                entry.putString("Skill", id.toString());
                entry.putInt("Mode", slot.getMode());
                list.add(entry);
            }
        }
        tag.put("Slots", list);
    }

    @Override
    public void load(CompoundTag tag) {
        for (List<AbilitySlot> preset : presets) Collections.fill(preset, null);
        activePreset = Math.max(0, Math.min(PRESETS - 1, tag.getInt("ActivePreset")));
        ListTag list = tag.getList("Slots", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int p = entry.getInt("Preset");
            int s = entry.getInt("Slot");
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("Skill"));
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill != null && p >= 0 && p < PRESETS && s >= 0 && s < SLOTS) presets.get(p).set(s, new AbilitySlot(skill, entry.getInt("Mode")));
        }
        markDirty();
    }
}
