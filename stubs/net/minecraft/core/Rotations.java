// Stand-in for Minecraft's Rotations: only what this mod calls.
package net.minecraft.core;

public class Rotations {
    private final float x;
    private final float y;
    private final float z;

    public Rotations(float x, float y, float z) {
        this.x = wrap(x);
        this.y = wrap(y);
        this.z = wrap(z);
    }

    private static float wrap(float angle) {
        return Float.isInfinite(angle) || Float.isNaN(angle) ? 0.0F : angle % 360.0F;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Rotations r && r.x == x && r.y == y && r.z == z;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(x) * 961 + Float.hashCode(y) * 31 + Float.hashCode(z);
    }

    @Override
    public String toString() {
        return "Rotations[" + x + ", " + y + ", " + z + "]";
    }
}
