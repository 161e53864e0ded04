import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu in play, and a hidden screen in play and elsewhere. */
public class PauseTest {
    @Test
    public void pauseResumesTogglesHelpsQuitsAndExits() throws Exception {
        Phone.start();
        Phone.toMenu();
        // Hidden outside play, the game only stops the music.
        assertEquals(0, Phone.getInt("currentMusic"));
        Phone.shown(false);
        assertNull(Phone.get("GameScreen", "player"));
        assertEquals(0, Phone.getInt("pausedMusic"));
        Phone.shown(true);
        assertEquals(15, Phone.state());
        Phone.pressTo(Phone.FIRE, 3);
        Phone.waitState(7);
        Phone.pressTo(Phone.SOFT_LEFT, 8);
        Phone.pressTo(Phone.FIRE, 7);
        Phone.pressTo(Phone.SOFT_LEFT, 8);
        Phone.choose(2, 8);
        assertTrue((Boolean) Phone.get("GameScreen", "soundOff"));
        Phone.choose(3, 8);
        assertTrue((Boolean) Phone.get("GameScreen", "musicOff"));
        Phone.choose(4, 5);
        Phone.pressTo(Phone.SOFT_RIGHT, 8);
        Phone.pressTo(Phone.SOFT_RIGHT, 7);
        // Hidden in play, the game pauses and resumes where it was.
        Phone.shown(false);
        assertEquals(8, Phone.state());
        Phone.shown(true);
        Phone.pressTo(Phone.FIRE, 7);
        // Quitting asks first and takes the unfinished test back.
        Phone.pressTo(Phone.SOFT_LEFT, 8);
        Phone.choose(1, 2);
        assertEquals(17, Phone.getInt("confirmText"));
        Phone.pressTo(Phone.SOFT_RIGHT, 8);
        Phone.pressTo(Phone.FIRE, 2);
        Phone.pressTo(Phone.SOFT_LEFT, 15);
        assertEquals(-1, Phone.getInt("testIndex"));
        // Exit from the pause menu asks, then ends the MIDlet.
        Phone.pressTo(Phone.FIRE, 3);
        Phone.waitState(7);
        Phone.pressTo(Phone.SOFT_LEFT, 8);
        Phone.choose(5, 2);
        assertEquals(15, Phone.getInt("confirmText"));
        Phone.hold(Phone.SOFT_LEFT, true);
        Phone.waitEnded();
    }
}
