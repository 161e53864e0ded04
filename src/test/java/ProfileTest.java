import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The profile by multi-tap, its rules, saving, and the greeting. */
public class ProfileTest {
    static String name() throws Exception {
        return Phone.get("GameScreen", "playerName").toString();
    }

    static int subState() throws Exception {
        return Phone.getInt("subState");
    }

    @Test
    public void profileIsEnteredCheckedAndSaved() throws Exception {
        Phone.start();
        Phone.waitState(2);
        // No leaves sound and music off: the splash plays nothing.
        Phone.pressTo(Phone.SOFT_RIGHT, 4);
        assertTrue((Boolean) Phone.get("GameScreen", "soundOff"));
        assertNull(Phone.get("GameScreen", "player"));
        Phone.pressTo(Phone.FIRE, 14);
        // An empty name shows the message, and any key returns to the name.
        Phone.press(Phone.FIRE);
        assertEquals(4, subState());
        Phone.press(Phone.DOWN);
        assertEquals(0, subState());
        // Multi-tap: 2 twice is B, 3 adds D, * deletes, at most 7 letters.
        Phone.press('2');
        Phone.press('2');
        assertEquals("B", name());
        Phone.press('3');
        assertEquals("BD", name());
        Phone.press('*');
        assertEquals("B", name());
        for (char key = '3'; key <= '9'; key++) {
            Phone.press(key);
        }
        assertEquals("BDGJMPT", name());
        Phone.press(Phone.LEFT);
        assertEquals("BDGJMP", name());
        // An age of 0 shows the message; a leading zero and a third digit are ignored.
        Phone.press(Phone.FIRE);
        assertEquals(1, subState());
        Phone.press(Phone.FIRE);
        assertEquals(4, subState());
        Phone.press(Phone.DOWN);
        assertEquals(1, subState());
        for (char key : "0427".toCharArray()) {
            Phone.press(key);
        }
        Phone.press(Phone.FIRE);
        assertEquals(42, Phone.getInt("playerAge"));
        assertEquals(2, subState());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt("selectedField"));
        Phone.press(Phone.FIRE);
        assertEquals(3, subState());
        Phone.pressTo(Phone.FIRE, 17);
        // The greeting puts the name where the text holds "***".
        String[] strings = (String[]) Phone.get("GameScreen", "strings");
        assertTrue(strings[50].contains("***"));
        assertTrue(Phone.reload());
        assertEquals("BDGJMP", name());
        assertEquals(42, Phone.getInt("playerAge"));
        assertEquals(1, Phone.getInt("selectedField"));
        Phone.pressTo(Phone.SOFT_RIGHT, 15);
    }
}
