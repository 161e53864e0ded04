import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Logo, loading, the startup text for 3 s, the sound question, the splash, a new player's profile. */
public class StartTest {
    @Test
    public void startLeadsThroughTheSoundQuestionToTheProfile() throws Exception {
        Phone.start();
        List<Integer> seen = new ArrayList<Integer>();
        long textShown = 0;
        while (Phone.state() != 2) {
            int state = Phone.state();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
                seen.add(state);
                if (state == 25) {
                    textShown = System.currentTimeMillis();
                }
            }
            Thread.sleep(1);
        }
        long textTime = System.currentTimeMillis() - textShown;
        assertEquals(0, (int) seen.get(0));
        assertEquals(25, (int) seen.get(seen.size() - 1));
        assertTrue("startup text shown " + textTime + " ms", textTime >= 2900 && textTime < 6000);
        assertEquals(14, Phone.getInt("confirmText"));
        // Yes turns sound and music on, and the splash's track reaches the emulator's player.
        Phone.pressTo(Phone.SOFT_LEFT, 4);
        assertFalse((Boolean) Phone.get("GameScreen", "soundOff"));
        assertFalse((Boolean) Phone.get("GameScreen", "musicOff"));
        assertNotNull(Phone.get("GameScreen", "player"));
        assertEquals(0, Phone.getInt("currentMusic"));
        // Nothing is stored yet, so the splash leads a new player to the profile.
        assertFalse(Phone.reload());
        Phone.pressTo('7', 14);
    }
}
