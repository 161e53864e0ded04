import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Practice rounds, answering right, wrong, giving up and time up, and the slot rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMenu();
    }

    static byte slotState(Object question) throws Exception {
        int group = (Integer) Phone.member(question, "category");
        byte[] table = ((byte[][]) Phone.get("GameScreen", "slotTable"))[group];
        for (int slot = 0; slot < table.length / 6; slot++) {
            if (((table[slot * 6] & 0xff) << 8 | table[slot * 6 + 1] & 0xff) == (Integer) Phone.member(question, "id")) {
                return table[slot * 6 + 4];
            }
        }
        throw new AssertionError("no slot");
    }

    static int score() throws Exception {
        return ((short[]) Phone.get("GameScreen", "groupScores"))[2];
    }

    /** From the menu to the round of the first group on screen (Nature, group 2) at the given level. */
    static void practice(int level) throws Exception {
        Phone.choose(1, 10);
        Phone.press(Phone.UP);
        assertEquals(4, Phone.getInt("cursor"));
        Phone.press(Phone.DOWN);
        Phone.pressTo(Phone.FIRE, 16);
        assertEquals(2, Phone.getInt("groupIndex"));
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(level - 1, Phone.getInt("cursor"));
        Phone.pressTo(Phone.FIRE, 3);
        Phone.waitState(7);
        assertEquals(level, Phone.getInt("practiceLevel"));
    }

    @Test
    public void a_roundAnswersRightWrongAndGivesUpUntilTheClockEnds() throws Exception {
        practice(1);
        assertEquals(60, Phone.getInt("timeLeft"));
        Object first = Phone.question();
        Phone.answer(false);
        assertEquals(0, score());
        assertEquals(1, slotState(first));
        Phone.next(0);
        Object second = Phone.question();
        assertNotEquals(Phone.member(first, "id"), Phone.member(second, "id"));
        Phone.answer(true);
        // Level 1 pays 75 for a right answer: 6/5 of it under 5 units, 3/5 over 15, 4/5 over 10.
        int spent = Phone.getInt("questionTime");
        int won = spent < 5 ? 90 : spent > 15 ? 45 : spent > 10 ? 60 : 75;
        assertEquals(won, score());
        assertEquals(2, slotState(second));
        Phone.next(1);
        Phone.pressTo(Phone.SOFT_RIGHT, 11);
        assertTrue((Boolean) Phone.get("GameScreen", "gaveUp"));
        assertEquals(Math.max(0, won - 60), score());
        Phone.next(2);
        // The shared clock runs out during the fourth question: the summary counts the three.
        Phone.waitState(19);
        assertEquals(0, Phone.getInt("timeLeft"));
        byte[] flags = (byte[]) Phone.get("GameScreen", "resultFlags");
        assertEquals(2, flags[0]);
        assertEquals(1, flags[1]);
        assertEquals(2, flags[2]);
        assertEquals(3, Phone.getInt("currentQuestion"));
        Phone.waitFor("the counted score", () -> Phone.getInt("subState") == 1);
        Phone.pressTo(Phone.FIRE, 10);
        Phone.pressTo(Phone.SOFT_RIGHT, 15);
        // Saved: the best score of the group and level, and the answer states.
        ((short[][]) Phone.get("GameScreen", "bestScores"))[2][0] = 0;
        assertTrue(Phone.reload());
        assertEquals(Math.max(0, won - 60), ((short[][]) Phone.get("GameScreen", "bestScores"))[2][0]);
        // The next round starts with a question not answered before.
        practice(1);
        assertEquals(0, slotState(Phone.question()));
        Phone.pressTo(Phone.SOFT_LEFT, 8);
        Phone.choose(1, 2);
        Phone.pressTo(Phone.SOFT_LEFT, 15);
    }

    @Test
    public void b_theGroupScoreUnlocksLevelsWhoseQuestionsFit() throws Exception {
        // A score of 45 opens levels 1 to 3; level 3 asks questions for scores 40 to 59.
        ((byte[][]) Phone.get("GameScreen", "scores"))[2][0] = 45;
        practice(3);
        byte[] table = ((byte[][]) Phone.get("GameScreen", "slotTable"))[2];
        int id = (Integer) Phone.member(Phone.question(), "id");
        for (int slot = 0; slot < table.length / 6; slot++) {
            if (((table[slot * 6] & 0xff) << 8 | table[slot * 6 + 1] & 0xff) == id) {
                assertTrue(table[slot * 6 + 2] - 1 <= 40 && table[slot * 6 + 3] - 1 >= 59);
            }
        }
    }
}
