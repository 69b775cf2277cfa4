/*
 * Shared random source; init reseeds it from the clock, and nextInt returns 0 to n-1.
 */
package unnamed;

import java.util.Random;

public class Rand {
    private static Random random = new Random();

    public static void init() {
        random.setSeed(System.currentTimeMillis());
    }

    public static int nextInt(int n) {
        return random.nextInt(n);
    }
}
