// Stand-in for Minecraft's ByteTag: only what this mod calls.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private ByteTag(byte value) {
        super(TAG_BYTE, value);
    }

    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }
}
