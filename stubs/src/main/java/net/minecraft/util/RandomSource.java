// Stand-in for Minecraft 1.20.1: net.minecraft.util.RandomSource (only what Draroza calls).
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    /** create: a new source with a random seed. */
    static RandomSource m_216327_() {
        return new JavaRandom(new Random());
    }

    /** nextInt(bound) */
    int m_188503_(int bound);

    default int nextInt(int bound) {
        return m_188503_(bound);
    }

    /** nextFloat */
    float m_188501_();

    /** nextDouble */
    double m_188500_();

    /** A RandomSource over java.util.Random. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) {
            this.random = random;
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }
    }
}
