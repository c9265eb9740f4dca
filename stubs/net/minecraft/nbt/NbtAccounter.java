// Stand-in for Minecraft's NbtAccounter: only what this mod calls.
package net.minecraft.nbt;

public class NbtAccounter {
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
