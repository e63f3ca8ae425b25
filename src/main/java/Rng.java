public class Rng {
    // -- Sequence --
    private static int seed = (int) System.currentTimeMillis();

    // A linear congruential step; the top bit is dropped, so the result is 0 to 2^31-1.
    // Example: next() % 6 picks one of six items.
    public static int next() {
        seed = seed * 1103515245 + 12345;
        return seed & 0x7fffffff;
    }
}
