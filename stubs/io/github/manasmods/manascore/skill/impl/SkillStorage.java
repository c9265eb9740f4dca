// Stand-in for ManasCore's SkillStorage: only what this mod calls.
package io.github.manasmods.manascore.skill.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.storage.EntityStorage;
import io.github.manasmods.manascore.utils.Changeable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public class SkillStorage implements Skills, EntityStorage.Entry {
    public static final String ID = "manascore:skills";
    private final LivingEntity owner;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();

    public SkillStorage(LivingEntity owner) {
        this.owner = owner;
    }

    @Override
    public Collection<ManasSkillInstance> getLearnedSkills() {
        return Collections.unmodifiableCollection(skills.values());
    }

    @Override
    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        ResourceLocation id = skill == null ? null : skill.getRegistryName();
        return Optional.ofNullable(id == null ? null : skills.get(id));
    }

    @Override
    public boolean learnSkill(ManasSkill skill) {
        return learnSkill(skill.createDefaultInstance(), null);
    }

    // UNLOCK_SKILL runs first and may change the message or stop the learning.
    @Override
    public boolean learnSkill(ManasSkillInstance instance, @Nullable Component message) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        Changeable<Component> msg = Changeable.of(message);
        if (SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(instance, owner, msg).isFalse()) return false;
        skills.put(id, instance);
        markDirty();
        instance.getSkill().onLearnSkill(instance, owner);
        sendMessage(msg.get());
        return true;
    }

    @Override
    public void forgetSkill(ManasSkillInstance instance) {
        forgetSkill(instance.getSkillId(), null);
    }

    // REMOVE_SKILL runs while the skill is still learned.
    @Override
    public void forgetSkill(ResourceLocation skillId, @Nullable Component message) {
        ManasSkillInstance instance = skillId == null ? null : skills.get(skillId);
        if (instance == null) return;
        Changeable<Component> msg = Changeable.of(message);
        if (SkillEvents.REMOVE_SKILL.invoker().removeSkill(instance, owner, msg).isFalse()) return;
        skills.remove(skillId);
        markDirty();
        instance.getSkill().onForgetSkill(instance, owner);
        sendMessage(msg.get());
    }

    @Override
    public void updateSkill(ManasSkillInstance instance, boolean sync) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || !skills.containsKey(id)) return;
        skills.put(id, instance);
        markDirty();
    }

    // Saved with its entity's NBT: nothing here waits for the mark.
    @Override
    public void markDirty() {
    }

    private void sendMessage(@Nullable Component message) {
        if (message != null && owner instanceof ServerPlayer player) player.sendSystemMessage(message);
    }

    public void pressSkill(ManasSkillInstance instance, int keyNumber, int mode) {
        if (instance.getSkill().canActivateSkill(instance, owner, mode)) instance.getSkill().onPressed(instance, owner, keyNumber, mode);
    }

    public boolean holdSkill(ManasSkillInstance instance, int keyNumber, int mode) {
        return instance.getSkill().canActivateSkill(instance, owner, mode) && instance.getSkill().onHeld(instance, owner, keyNumber, mode);
    }

    // RELEASE_SKILL may swap the instance, change the held ticks, or stop the release; true when the skill was released.
    public boolean releaseSkill(ManasSkillInstance instance, int keyNumber, int mode, int heldTicks) {
        Changeable<ManasSkillInstance> inst = Changeable.of(instance);
        Changeable<Integer> ticks = Changeable.of(heldTicks);
        EventResult result = SkillEvents.RELEASE_SKILL.invoker().releaseSkill(inst, owner, keyNumber, mode, ticks);
        if (result.isFalse() || inst.get() == null) return false;
        inst.get().getSkill().onRelease(inst.get(), owner, keyNumber, mode, ticks.get() == null ? 0 : ticks.get());
        return true;
    }

    public void toggleSkill(ManasSkillInstance instance) {
        if (!instance.getSkill().canBeToggled(instance, owner)) return;
        instance.setToggled(!instance.isToggled());
        if (instance.isToggled()) instance.getSkill().onToggleOn(instance, owner);
        else instance.getSkill().onToggleOff(instance, owner);
        markDirty();
    }

    public void scrollMode(ManasSkillInstance instance, boolean forward) {
        if (!instance.getSkill().canScroll(instance, owner, instance.getMode())) return;
        instance.setMode(instance.getSkill().nextMode(owner, instance, instance.getMode(), forward));
        markDirty();
    }

    public void tick() {
        for (ManasSkillInstance instance : new ArrayList<>(skills.values())) {
            if (instance.getSkill().canTick(instance, owner)) instance.getSkill().onTick(instance, owner);
        }
    }

    // true when a learned skill cancels the death.
    public boolean handleDeath(DamageSource source) {
        boolean cancelled = false;
        for (ManasSkillInstance instance : new ArrayList<>(skills.values())) {
            if (instance.getSkill().onDeath(instance, owner, source)) cancelled = true;
        }
        return cancelled;
    }

    // true when a learned skill cancels the damage.
    public boolean handleDamage(DamageSource source, float amount) {
        boolean cancelled = false;
        for (ManasSkillInstance instance : new ArrayList<>(skills.values())) {
            if (instance.getSkill().onBeingDamaged(instance, owner, source, amount)) cancelled = true;
        }
        return cancelled;
    }

    @Override
    public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (ManasSkillInstance instance : skills.values()) list.add(instance.toNBT());
        tag.put("skills", list);
    }

    // Entries for skills no longer registered are dropped.
    @Override
    public void load(CompoundTag tag) {
        skills.clear();
        ListTag list = tag.getList("skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            try {
                ManasSkillInstance instance = ManasSkillInstance.fromNBT(list.getCompound(i));
                skills.put(instance.getSkillId(), instance);
            } catch (IllegalArgumentException ignored) {
            }
        }
        markDirty();
    }
}
