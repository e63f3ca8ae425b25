import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator once, then drives a game tick by tick and key by key, painting
// each tick so that a drawing fault fails the test too.
public class Phone {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    static Main midlet;
    static Game started;
    private static Graphics screen;

    static synchronized Main midlet() throws InterruptedException {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main", "--propertiesjad", "target/game.jad"});
            midlet = (Main) MIDletBridge.getCurrentMIDlet();
            while (Display.getDisplay(midlet).getCurrent() == null) {
                Thread.sleep(10);
            }
            started = (Game) Display.getDisplay(midlet).getCurrent();
            screen = Image.createImage(176, 208).getGraphics();
        }
        return midlet;
    }

    // A new game on its first title stage, made as Main makes it.
    static Game game() throws Exception {
        return new Game(midlet());
    }

    static void ticks(Game game, int count) {
        while (count-- > 0) {
            game.step(BaseCanvas.TICK_MS);
            game.paint(screen);
        }
    }

    // Ticks until the game is in the state, for at most 2000 ticks.
    static void until(Game game, int state) {
        for (int i = 0; i < 2000 && game.state != state; i++) {
            ticks(game, 1);
        }
        Assert.assertEquals(state, game.state);
    }

    // A game action (Canvas.UP, FIRE ...) or a soft key's code.
    static void press(Game game, int key) {
        int code = key < 0 ? key : game.getKeyCode(key);
        game.keyPressed(code);
        game.keyReleased(code);
        ticks(game, 1);
    }

    // A new game past its title stages, on the open main menu.
    static Game menu() throws Exception {
        Game game = game();
        ticks(game, 120);
        press(game, Canvas.FIRE);
        ticks(game, 12);
        return game;
    }

    // Moves the menu highlight down to the entry and chooses it.
    static void choose(Game game, int entry) {
        for (int i = 0; i < entry; i++) {
            press(game, Canvas.DOWN);
        }
        press(game, Canvas.FIRE);
        ticks(game, 12);
    }
}
