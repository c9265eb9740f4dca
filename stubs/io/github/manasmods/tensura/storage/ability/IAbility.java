// Stand-in for Tensura's IAbility: only what this mod calls.
package io.github.manasmods.tensura.storage.ability;

import java.util.List;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import org.jetbrains.annotations.Nullable;

public interface IAbility {
    List<List<AbilitySlot>> getPresets();

    List<AbilitySlot> getAbilitySlots(int preset);

    @Nullable
    AbilitySlot getAbilitySlot(int preset, int slot);

    void setAbilitySlot(int preset, int slot, @Nullable ManasSkill skill, int mode);

    // In any slot of the active preset.
    boolean isAbilityInActivePreset(ManasSkill skill);

    // In a slot of the active preset, bound with that mode.
    boolean isAbilityInActivePreset(ManasSkill skill, int mode);

    // In that slot of the active preset.
    boolean isAbilityInActivePreset(int slot, ManasSkill skill);

    void markDirty();
}
