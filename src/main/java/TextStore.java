public class TextStore {
    // -- Shared text --
    // The font and the dialogue lines that GameScreen.loadResources and loadTexts hand on.
    public static BitmapFont font;

    public static String[] dialogue;
}
