// Stand-in for Minecraft's FoodProperties: only what this mod calls.
package net.minecraft.world.food;

public record FoodProperties(int nutrition) {
    public static class Builder {
        private int nutrition;

        public Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        // Only the nutrition is read here.
        public Builder saturationModifier(float saturationModifier) {
            return this;
        }

        public Builder alwaysEdible() {
            return this;
        }

        public FoodProperties build() {
            return new FoodProperties(nutrition);
        }
    }
}
