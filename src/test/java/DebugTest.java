/*
 * Tests that share one running phone and run in name order, so each one leaves the game back at
 * the menu (state 15) for the next. The setup plays one test to its final view before any debug
 * work, and toggleDebug flips the mode from whatever the last test left. The id helper reads the
 * playing question through Phone.member. quit leaves play by the pause menu's first item and its
 * confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Debug mode, the score editor, the question list with step mode, and the id lookup. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DebugTest {
    /**
     * Plays a whole test (subState 2 is its final view), then leaves through states 9 and 21 back
     * to the menu.
     */
    @BeforeClass
    public static void firstTest() throws Exception {
        Phone.start();
        Phone.toGreeting(false);
        Phone.pressTo(Phone.FIRE, 3);
        Phone.playTest();
        Phone.waitFor("the final view", () -> Phone.getInt("subState") == 2);
        Phone.pressTo(Phone.FIRE, 9);
        Phone.pressTo(Phone.SOFT_LEFT, 21);
        Phone.press(Phone.SOFT_LEFT);
        Phone.pressTo(Phone.SOFT_LEFT, 15);
    }

    /** The menu's key sequence; with debug on, its first key opens the score editor, left again with OK. */
    static void toggleDebug() throws Exception {
        // Any non-zero mode counts as on, including step mode 2 set by the list.
        boolean on = Phone.getInt("debugMode") != 0;
        // When debug is on, the first key of the sequence would open the score editor, so the
        // editor is opened and closed first and only the rest is typed. From off, "1973*#" gives
        // mode 1; from on, "973*#" gives 0.
        if (on) {
            Phone.pressTo('1', 18);
            Phone.pressTo(Phone.SOFT_LEFT, 15);
        }
        for (char key : (on ? "973*#" : "1973*#").toCharArray()) {
            Phone.press(key);
        }
        assertEquals(on ? 0 : 1, Phone.getInt("debugMode"));
    }

    static int id() throws Exception {
        return (Integer) Phone.member(Phone.question(), "id");
    }

    static void quit() throws Exception {
        Phone.pressTo(Phone.SOFT_LEFT, 8);
        Phone.choose(1, 2);
        Phone.pressTo(Phone.SOFT_LEFT, 15);
    }

    @Test
    public void a_editorChangesTheLatestScoresWithinBounds() throws Exception {
        toggleDebug();
        Phone.pressTo('1', 18);
        // The array is read once and then watched live while keys are held.
        byte[][] scores = (byte[][]) Phone.get("GameScreen", "scores");
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt("inputIndex"));
        Phone.hold(Phone.RIGHT, true);
        // Holding the key keeps raising the score; five more frames at 99 show the top bound
        // holds.
        Phone.waitFor("the top", () -> scores[1][0] == 99);
        int frame = Phone.getInt("frameCount");
        Phone.waitFor("more frames", () -> Phone.getInt("frameCount") > frame + 5);
        assertEquals(99, scores[1][0]);
        Phone.hold(Phone.RIGHT, false);
        Phone.hold('4', true);
        // Holding '4' lowers it the same way to the bottom bound of 0.
        Phone.waitFor("the bottom", () -> scores[1][0] == 0);
        int later = Phone.getInt("frameCount");
        Phone.waitFor("more frames", () -> Phone.getInt("frameCount") > later + 5);
        assertEquals(0, scores[1][0]);
        Phone.hold('4', false);
        // Two presses up from field 1 go to field 0 and then wrap to field 4.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(4, Phone.getInt("inputIndex"));
        Phone.pressTo(Phone.SOFT_LEFT, 15);
    }

    @Test
    public void b_listPlaysTheChosenQuestionAndStepModeWalksItsSteps() throws Exception {
        // In debug mode practice opens the list of the group (Logic is fourth on screen).
        Phone.choose(1, 10);
        // Practice opens the group list here only because debug mode is on.
        Phone.choose(3, 20);
        assertEquals(1, Phone.getInt("groupIndex"));
        Phone.press('6');
        assertEquals(1, Phone.getInt("listPage"));
        // A second '6' leaves the page at 1, so paging stops at the last page rather than
        // wrapping.
        Phone.press('6');
        assertEquals(1, Phone.getInt("listPage"));
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.getInt("listPage"));
        // "7979" in the list switches to step mode, debug mode 2.
        for (char key : "7979".toCharArray()) {
            Phone.press(key);
        }
        assertEquals(2, Phone.getInt("debugMode"));
        // Slot 1 of Logic has four steps: each plays in turn, then the list walks on to slot 2.
        Phone.press(Phone.DOWN);
        Phone.pressTo(Phone.FIRE, 3);
        for (int step = 0; step < 4; step++) {
            Phone.waitState(7);
            assertEquals(202, id());
            assertEquals(step, ((Number) Phone.get("Question", "stepIndex")).intValue());
            Phone.answer(true);
            // After each right answer the game either replays the question (7) or passes through
            // the menu (15) first.
            Phone.waitFor("the replay", () -> Phone.state() == 7 || Phone.state() == 15);
        }
        Phone.waitFor("the next slot", () -> Phone.state() == 7 && id() == 203);
        // The list walked on by itself from slot 1 to slot 2.
        assertEquals(2, Phone.getInt("chosenSlot"));
        // The clock stands still in debug mode.
        assertEquals(60, Phone.getInt("timeLeft"));
        quit();
        // Back in plain mode, practice picks questions as usual, one after another.
        toggleDebug();
        Phone.choose(1, 10);
        Phone.pressTo(Phone.FIRE, 16);
        Phone.pressTo(Phone.FIRE, 3);
        Phone.waitState(7);
        // In plain mode no slot is chosen, so AssetLoader picks the next question with findSlot
        // instead of chosenSlot + 1.
        assertEquals(-1, Phone.getInt("chosenSlot"));
        Phone.answer(true);
        Phone.next(0);
        assertEquals(7, Phone.state());
        assertEquals(1, Phone.getInt("currentQuestion"));
        quit();
    }

    @Test
    public void c_lookupPlaysAQuestionByIdAndUnknownIdsReturn() throws Exception {
        toggleDebug();
        // '0' opens the id lookup (state 13); the typed digits form the id.
        Phone.pressTo('0', 13);
        for (char key : "305".toCharArray()) {
            Phone.press(key);
        }
        Phone.pressTo(Phone.SOFT_LEFT, 3);
        Phone.waitState(7);
        assertEquals(305, id());
        assertEquals(2, Phone.getInt("groupIndex"));
        quit();
        Phone.pressTo('0', 13);
        for (char key : "999".toCharArray()) {
            Phone.press(key);
        }
        // An unknown id returns to the menu and leaves debug mode on.
        Phone.pressTo(Phone.SOFT_LEFT, 15);
        assertTrue(Phone.getInt("debugMode") != 0);
    }
}
