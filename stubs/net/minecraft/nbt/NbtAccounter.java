// Stand-in for Minecraft's NbtAccounter: only what this mod calls.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
        }
    }
}
