/*
 * Plays tests in one emulator started once, in method-name order, so the second test begins from
 * the menu the first one leaves. The first runs the first test of twenty questions from the
 * greeting with sound off, tracks each group's expected score, and checks the session, stored and
 * reloaded scores. The second fills a history row and checks that starting a test at index 8
 * shifts it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The test, its scoring by group and speed, the results, overview and chart, saving and the history. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestRoundTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_greetingStartsTheFirstTestOfTwentyQuestionsScoredByGroupAndSpeed() throws Exception {
        Phone.toGreeting(false);
        Phone.pressTo(Phone.FIRE, 3);
        Phone.waitState(7);
        assertEquals(0, Phone.getInt("testIndex"));
        int[] expected = new int[5];
        for (int n = 0; n < 20; n++) {
            Phone.waitState(7);
            assertEquals(n, Phone.getInt("currentQuestion"));
            assertEquals(20, Phone.getInt("questionTime"));
            Object question = Phone.question();
            // The questions take the groups in turn, each fitting the group's score.
            int group = (Integer) Phone.member(question, "category");
            assertEquals(n % 5, group);
            // Every fourth answer is wrong: -3, never below 0; a right one +4, +3 or +2 by the units spent.
            boolean right = n % 4 != 0;
            Phone.answer(right);
            int spent = Phone.getInt("questionTime");
            // Example: group 0's first answer (n = 0) is wrong, so 0 - 3 is clamped to 0.
            expected[group] = Math.max(0, expected[group] + (!right ? -3 : spent < 5 ? 4 : spent > 10 ? 2 : 3));
            assertEquals(expected[group], ((byte[]) Phone.get("GameScreen", "sessionScores"))[group]);
            Phone.next(n);
        }
        Phone.waitState(12);
        Phone.waitFor("the final view", () -> Phone.getInt("subState") == 2);
        byte[][] scores = (byte[][]) Phone.get("GameScreen", "scores");
        for (int group = 0; group < 5; group++) {
            assertEquals(expected[group], scores[group][0]);
        }
        Phone.pressTo(Phone.FIRE, 9);
        Phone.pressTo(Phone.SOFT_LEFT, 21);
        assertEquals(7, Phone.getInt("subState"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.pressTo(Phone.SOFT_LEFT, 15);
        // Saved: the stored record holds the test and its scores.
        scores[0][0] = 0;
        assertTrue(Phone.reload());
        assertEquals(0, Phone.getInt("testIndex"));
        assertEquals(expected[0], ((byte[][]) Phone.get("GameScreen", "scores"))[0][0]);
    }

    @Test
    public void b_aTenthTestShiftsTheOldestOut() throws Exception {
        byte[][] scores = (byte[][]) Phone.get("GameScreen", "scores");
        for (int test = 0; test < 9; test++) {
            scores[1][test] = (byte) (test * 10);
        }
        Phone.set("GameScreen", "testIndex", 8);
        Phone.pressTo(Phone.FIRE, 3);
        Phone.waitState(7);
        assertEquals(8, Phone.getInt("testIndex"));
        // Row 1 was 0, 10, ..., 80; after the shift, slots 0 to 7 hold 10 to 80, slot 8 keeps 80,
        // and the session score starts from it.
        for (int test = 0; test < 8; test++) {
            assertEquals((test + 1) * 10, scores[1][test]);
        }
        assertEquals(80, scores[1][8]);
        assertEquals(80, ((byte[]) Phone.get("GameScreen", "sessionScores"))[1]);
    }
}
