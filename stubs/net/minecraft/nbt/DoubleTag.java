// Stand-in for Minecraft's DoubleTag: only what this mod calls.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private DoubleTag(double value) {
        super(TAG_DOUBLE, value);
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }
}
