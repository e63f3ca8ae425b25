public class Timer {
    // -- Clock --
    private static final long start = System.currentTimeMillis();

    // Whole seconds since the game started, 0 to 25 and round again. drawHud's loading bar is 50
    // px full at 25, so it fills once every 26 seconds.
    public static int now() {
        return (int) ((System.currentTimeMillis() - start) / 1000 % 26);
    }
}
