public class Settings {
    // -- Text variant --
    // variantDirs[variant] is the resource folder the texts are read from. Example: variant 0
    // reads /en/menu.bin.
    public static final String[] variantDirs = {"en"};

    public static int variant = 0;

    // -1 when no variant is requested. loadTexts applies a requested one unless forceDefault is set.
    public static int requestedVariant = -1;

    public static boolean forceDefault = false;
}
