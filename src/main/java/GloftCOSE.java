import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it loads the sounds and shows the one game screen.
public final class GloftCOSE extends MIDlet {
    static GloftCOSE instance;
    static GameScreen gameScreen;

    public GloftCOSE() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause; the screen and its sounds are made only once.
        if (gameScreen == null) {
            GameScreen.loadSounds();
            gameScreen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
