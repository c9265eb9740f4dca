// Stand-in for Minecraft's RandomSource: only what this mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Wraps java.util.Random, unlike Minecraft, whose create() returns its own generator.
     */
    static RandomSource create() {
        return new JavaRandom(new Random());
    }

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) {
            this.random = random;
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }
    }
}
