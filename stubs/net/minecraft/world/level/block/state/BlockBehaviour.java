// Stand-in for Minecraft's BlockBehaviour: only what this mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.MapColor;

/**
 * Properties is a chained builder whose setters each change one field and return the same object.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    public static class Properties {
        private float destroyTime;
        private float explosionResistance;
        private boolean hasCollision = true;
        private boolean isAir;
        boolean ignitedByLava;
        boolean replaceable;

        public static Properties of() {
            return new Properties();
        }

        // No maps here: the colour is not kept.
        public Properties mapColor(MapColor color) {
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        /**
         * Only collision is turned off; the game's version also stops the block occluding.
         */
        public Properties noCollission() {
            this.hasCollision = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        // A block item placed at it takes its place.
        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        // Burnable: a fire beside it burns it away.
        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public float destroyTime() { return destroyTime; }
        public float explosionResistance() { return explosionResistance; }
        public boolean hasCollision() { return hasCollision; }
        public boolean isAir() { return isAir; }
    }
}
