// Stand-in for ManasCore's Skills: only what this mod calls.
package io.github.manasmods.manascore.skill.api;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public interface Skills {
    Collection<ManasSkillInstance> getLearnedSkills();

    Optional<ManasSkillInstance> getSkill(ManasSkill skill);

    boolean learnSkill(ManasSkill skill);

    boolean learnSkill(ManasSkillInstance instance, @Nullable Component message);

    void forgetSkill(ManasSkillInstance instance);

    void forgetSkill(ResourceLocation skillId, @Nullable Component message);

    void updateSkill(ManasSkillInstance instance, boolean sync);

    void markDirty();
}
