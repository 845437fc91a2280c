/*
 * Draws random ints in an inclusive range and doubles in a half-open range from the calling
 * thread's generator.
 */
package solnotra.zpe.core;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Class that generates random numbers within a range
 */
public class ZPERandomizer {
    private static final Random rand = new Random();
    public static int generate(int minimum, int maximum) {
        // Example: 3..5 calls nextInt(3), giving 0..2, which is shifted to 3..5; a maximum below
        // minimum makes nextInt throw.
        return ThreadLocalRandom.current().nextInt(maximum - minimum + 1) + minimum;
    }
    public static double generate(double minimum, double maximum) {
        return ThreadLocalRandom.current().nextDouble() * (maximum - minimum) + minimum;
    }
}
