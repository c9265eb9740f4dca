// Stand-in for Minecraft's Raid: only what this mod calls.
package net.minecraft.world.entity.raid;

public class Raid {
    private final int id;
    private Status status = Status.ONGOING;

    public Raid(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isVictory() {
        return status == Status.VICTORY;
    }

    public enum Status {
        ONGOING,
        VICTORY,
        LOSS,
        STOPPED
    }
}
