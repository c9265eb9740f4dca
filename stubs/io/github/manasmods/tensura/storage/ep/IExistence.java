// Stand-in for Tensura's IExistence: only what this mod calls.
package io.github.manasmods.tensura.storage.ep;

public interface IExistence {
    double getMagicule();

    void setMagicule(double magicule);

    double getAura();

    void setAura(double aura);

    double getSpiritualHealth();

    void setSpiritualHealth(double spiritualHealth);

    double getGainedEP();

    void setGainedEP(double gainedEP);

    boolean isDemonLordSeed();

    void setDemonLordSeed(boolean value);

    boolean isTrueDemonLord();

    void setTrueDemonLord(boolean value);

    boolean isHeroEgg();

    void setHeroEgg(boolean value);

    boolean isTrueHero();

    void setTrueHero(boolean value);

    boolean isBlessed();

    void setBlessed(boolean value);

    int getSoulPoints();

    void setSoulPoints(int soulPoints);

    int getHumanKill();

    void setHumanKill(int humanKill);

    boolean isSpiritualForm();

    void setSpiritualForm(boolean value);

    void markDirty();
}
