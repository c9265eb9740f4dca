// Stand-in for Tensura's existence storage: only what this mod calls.
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.manascore.storage.EntityStorage;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public class ExistenceStorage implements IExistence, EntityStorage.Entry {
    public static final String ID = "tensura:existence";
    private double magicule;
    private double aura;
    private double spiritualHealth;
    private double gainedEP;
    private boolean demonLordSeed;
    private boolean trueDemonLord;
    private boolean heroEgg;
    private boolean trueHero;
    private boolean blessed;
    private int soulPoints;
    private int humanKill;
    private boolean spiritualForm;

    // A new existence starts with full pools, read from the entity's maximum attributes.
    public ExistenceStorage(LivingEntity owner) {
        this.magicule = EnergyHelper.getMaxMagicule(owner);
        this.aura = EnergyHelper.getMaxAura(owner);
        this.spiritualHealth = EnergyHelper.getMaxSpiritualHealth(owner);
    }

    @Override public double getMagicule() { return magicule; }
    @Override public void setMagicule(double magicule) { this.magicule = magicule; }
    @Override public double getAura() { return aura; }
    @Override public void setAura(double aura) { this.aura = aura; }
    @Override public double getSpiritualHealth() { return spiritualHealth; }
    @Override public void setSpiritualHealth(double spiritualHealth) { this.spiritualHealth = spiritualHealth; }
    @Override public double getGainedEP() { return gainedEP; }
    @Override public void setGainedEP(double gainedEP) { this.gainedEP = gainedEP; }
    @Override public boolean isDemonLordSeed() { return demonLordSeed; }
    @Override public void setDemonLordSeed(boolean value) { this.demonLordSeed = value; }
    @Override public boolean isTrueDemonLord() { return trueDemonLord; }
    @Override public void setTrueDemonLord(boolean value) { this.trueDemonLord = value; }
    @Override public boolean isHeroEgg() { return heroEgg; }
    @Override public void setHeroEgg(boolean value) { this.heroEgg = value; }
    @Override public boolean isTrueHero() { return trueHero; }
    @Override public void setTrueHero(boolean value) { this.trueHero = value; }
    @Override public boolean isBlessed() { return blessed; }
    @Override public void setBlessed(boolean value) { this.blessed = value; }
    @Override public int getSoulPoints() { return soulPoints; }
    @Override public void setSoulPoints(int soulPoints) { this.soulPoints = soulPoints; }
    @Override public int getHumanKill() { return humanKill; }
    @Override public void setHumanKill(int humanKill) { this.humanKill = humanKill; }
    @Override public boolean isSpiritualForm() { return spiritualForm; }
    @Override public void setSpiritualForm(boolean value) { this.spiritualForm = value; }
    // Saved with its entity's NBT: nothing here waits for the mark.
    @Override public void markDirty() { }

    @Override
    public void save(CompoundTag tag) {
        tag.putDouble("Magicule", magicule);
        tag.putDouble("Aura", aura);
        tag.putDouble("SpiritualHealth", spiritualHealth);
        tag.putDouble("GainedEP", gainedEP);
        tag.putBoolean("DemonLordSeed", demonLordSeed);
        tag.putBoolean("TrueDemonLord", trueDemonLord);
        tag.putBoolean("HeroEgg", heroEgg);
        tag.putBoolean("TrueHero", trueHero);
        tag.putBoolean("Blessed", blessed);
        tag.putInt("SoulPoints", soulPoints);
        tag.putInt("HumanKill", humanKill);
        tag.putBoolean("SpiritualForm", spiritualForm);
    }

    @Override
    public void load(CompoundTag tag) {
        magicule = tag.getDouble("Magicule");
        aura = tag.getDouble("Aura");
        spiritualHealth = tag.getDouble("SpiritualHealth");
        gainedEP = tag.getDouble("GainedEP");
        demonLordSeed = tag.getBoolean("DemonLordSeed");
        trueDemonLord = tag.getBoolean("TrueDemonLord");
        heroEgg = tag.getBoolean("HeroEgg");
        trueHero = tag.getBoolean("TrueHero");
        blessed = tag.getBoolean("Blessed");
        soulPoints = tag.getInt("SoulPoints");
        humanKill = tag.getInt("HumanKill");
        spiritualForm = tag.getBoolean("SpiritualForm");
        markDirty();
    }
}
