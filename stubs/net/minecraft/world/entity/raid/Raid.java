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

    public boolean isLoss() {
        return status == Status.LOSS;
    }

    public boolean isStopped() {
        return status == Status.STOPPED;
    }

    public boolean isOver() {
        return status != Status.ONGOING;
    }

    public void stop() {
        status = Status.STOPPED;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public enum Status {
        ONGOING,
        VICTORY,
        LOSS,
        STOPPED
    }
}
