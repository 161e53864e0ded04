/*
 * Menu tests that share one running phone and run in name order; each leaves at the menu (state
 * 15) so the next can start there, and the exit test comes last because it ends the MIDlet. Page
 * and cursor numbers are read from GameScreen's subState and cursor after each key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and its screens, each reached from the menu: chart, best scores, options with the sound settings, about, help and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.start();
        Phone.toMenu();
    }

    static int subState() throws Exception {
        return Phone.getInt("subState");
    }

    @Test
    public void a_mainMenuHasEightItemsAndKeepsItsCursor() throws Exception {
        assertFalse((Boolean) Phone.get("GameScreen", "promoEnabled"));
        // The menu holds eight text ids and no promo entry.
        assertArrayEquals(new byte[] {18, 19, 22, 24, 20, 23, 21, 4}, (byte[]) Phone.get("GameScreen", "currentMenu"));
        // Nine presses down on eight items end on the last one, so the cursor stops at the end
        // rather than wrapping.
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(7, Phone.getInt("cursor"));
        Phone.choose(1, 10);
        Phone.pressTo(Phone.SOFT_RIGHT, 15);
        // Returning from practice keeps the cursor on the item that was chosen.
        assertEquals(1, Phone.getInt("cursor"));
    }

    @Test
    public void b_progressChartPagesThroughGroupsAllAndAverage() throws Exception {
        Phone.choose(2, 21);
        assertEquals(7, subState());
        // The chart opens on page 7; SOFT_LEFT moves to page 6 and RIGHT wraps from 6 to 0.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(6, subState());
        Phone.press(Phone.RIGHT);
        assertEquals(0, subState());
        Phone.press('6');
        assertEquals(1, subState());
        Phone.press(Phone.LEFT);
        // Two presses left from page 1 go to 0 and then wrap to 6; '6' and '4' page like RIGHT and
        // LEFT.
        Phone.press(Phone.LEFT);
        assertEquals(6, subState());
        Phone.press('4');
        assertEquals(5, subState());
        Phone.pressTo(Phone.SOFT_RIGHT, 15);
    }

    @Test
    public void c_bestScoresPageThroughTheGroups() throws Exception {
        Phone.choose(3, 22);
        // Left from page 0 wraps to 4, and two rights go 4, 0, 1: five pages in a ring.
        Phone.press(Phone.LEFT);
        assertEquals(4, subState());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, subState());
        Phone.pressTo(Phone.SOFT_RIGHT, 15);
    }

    @Test
    public void d_optionsSetSoundMusicProfileAndErase() throws Exception {
        Phone.choose(4, 23);
        // Sound off stops the player and silences every track.
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("GameScreen", "soundOff"));
        assertNull(Phone.get("GameScreen", "player"));
        // Music off also leaves no player.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("GameScreen", "musicOff"));
        assertNull(Phone.get("GameScreen", "player"));
        // With sound back on and music off, the menu's effect plays but no music.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("GameScreen", "soundOff"));
        assertEquals(19, Phone.getInt("currentSfx"));
        assertEquals(-1, Phone.getInt("currentMusic"));
        // Editing the profile and cancelling reloads the stored one.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.pressTo(Phone.FIRE, 14);
        Phone.press('*');
        Phone.press('9');
        assertEquals("W", Phone.get("GameScreen", "playerName").toString());
        // Cancelling the profile edit reloads the stored name.
        Phone.pressTo(Phone.SOFT_RIGHT, 23);
        assertEquals("A", Phone.get("GameScreen", "playerName").toString());
        // Erasing asks first; No keeps the progress, Yes clears it and saves.
        byte[][] scores = (byte[][]) Phone.get("GameScreen", "scores");
        // The score is set directly so both answers of the erase question can be checked against
        // it.
        scores[2][0] = 50;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.pressTo(Phone.FIRE, 2);
        assertEquals(16, Phone.getInt("confirmText"));
        Phone.pressTo(Phone.SOFT_RIGHT, 23);
        assertEquals(50, scores[2][0]);
        Phone.pressTo(Phone.FIRE, 2);
        Phone.pressTo(Phone.SOFT_LEFT, 23);
        assertEquals(0, scores[2][0]);
        // Erasing also drops any unfinished test.
        assertEquals(-1, Phone.getInt("testIndex"));
        Phone.pressTo(Phone.SOFT_RIGHT, 15);
    }

    @Test
    public void e_aboutShowsTheMidletVersion() throws Exception {
        Phone.choose(6, 6);
        String about = (String) Phone.get("GameScreen", "aboutText");
        assertTrue(about, about.contains("Version 1.0.0|||INFO"));
        int top = Phone.getInt("frameCount");
        // Waits some frames so the scrolling text runs before leaving.
        Phone.waitFor("the text to scroll", () -> Phone.getInt("frameCount") > top + 5);
        Phone.pressTo(Phone.SOFT_RIGHT, 15);
    }

    @Test
    public void f_helpShowsAndReturns() throws Exception {
        Phone.choose(5, 5);
        Phone.pressTo(Phone.SOFT_RIGHT, 15);
    }

    @Test
    public void g_exitAsksThenEndsTheMidlet() throws Exception {
        Phone.choose(7, 2);
        assertEquals(15, Phone.getInt("confirmText"));
        // SOFT_RIGHT declines the exit and returns to the menu; holding SOFT_LEFT on the second
        // ask accepts it.
        Phone.pressTo(Phone.SOFT_RIGHT, 15);
        Phone.choose(7, 2);
        Phone.hold(Phone.SOFT_LEFT, true);
        Phone.waitEnded();
    }
}
