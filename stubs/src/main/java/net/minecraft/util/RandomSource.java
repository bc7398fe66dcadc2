// Stand-in for Minecraft's RandomSource: a level's random numbers.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    public RandomSource(long seed) { random = new Random(seed); }

    /**
     * Seeded by nanoTime, not Minecraft's seed generator.
     */
    public static RandomSource create() { return new RandomSource(System.nanoTime()); }

    public double nextDouble() { return random.nextDouble(); }
    public int nextInt(int bound) { return random.nextInt(bound); }
}
