// Stand-in for ManasCore's ManasSkillInstance: only what this mod calls.
package io.github.manasmods.manascore.skill.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ManasSkillInstance {
    private final ManasSkill skill;
    private double mastery;
    private boolean toggled;
    private int mode;
    private CompoundTag tag;

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public ResourceLocation getSkillId() {
        return skill.getRegistryName();
    }

    public double getMastery() {
        return mastery;
    }

    public void setMastery(double mastery) {
        this.mastery = mastery;
    }

    public boolean isMastered(LivingEntity entity) {
        return skill.isMastered(this, entity);
    }

    public void addMasteryPoint(LivingEntity entity) {
        skill.addMasteryPoint(this, entity, 1.0);
    }

    public boolean isToggled() {
        return toggled;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getSkillId();
        nbt.putString("skill", id == null ? "" : id.toString());
        nbt.putDouble("Mastery", mastery);
        nbt.putBoolean("Toggled", toggled);
        nbt.putInt("Mode", mode);
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) throw new IllegalArgumentException("Unknown skill: " + nbt.getString("skill"));
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.mastery = nbt.getDouble("Mastery");
        instance.toggled = nbt.getBoolean("Toggled");
        instance.mode = nbt.getInt("Mode");
        instance.tag = nbt.contains("tag") ? nbt.getCompound("tag").copy() : null;
        return instance;
    }

    @Override
    public String toString() {
        return "ManasSkillInstance[" + getSkillId() + ", mastery=" + mastery + ", toggled=" + toggled + ", mode=" + mode + "]";
    }
}
