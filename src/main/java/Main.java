import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {
    private Game game;

    // The game screen is made once; a start after pauseApp finds it on its pause screen.
    protected void startApp() throws MIDletStateChangeException {
        if (game != null) {
            return;
        }
        try {
            game = new Game(this);
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
        game.pause();
    }

    protected void destroyApp(boolean unconditional) {
        game.stop();
    }
}
