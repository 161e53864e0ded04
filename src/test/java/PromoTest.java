/*
 * Starts the game from a JAD listing promo entries, checks the main menu, opens the promo screen
 * from menu item 4 and checks that the visit is stored. Choosing an entry there ends the MIDlet,
 * and the request URL it set is read last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With a JAD of two entries the menu offers more games, marked new until visited. */
public class PromoTest {
    @Test
    public void promoEntriesAreListedAndTheChosenOneEndsTheGame() throws Exception {
        Phone.startWithJad(PromoTest.class.getResource("/promo.jad").getPath());
        Phone.toMenu();
        assertTrue((Boolean) Phone.get("GameScreen", "promoEnabled"));
        assertArrayEquals(new byte[] {18, 19, 22, 24, 56, 20, 23, 21, 4}, (byte[]) Phone.get("GameScreen", "currentMenu"));
        assertFalse((Boolean) Phone.get("GameScreen", "promoVisited"));
        Phone.choose(4, 24);
        // The first visit clears the "new" mark, and that is saved.
        Phone.set("GameScreen", "promoVisited", false);
        // Clearing the flag in memory first means only the stored record can bring it back true.
        assertTrue(Phone.reload());
        assertTrue((Boolean) Phone.get("GameScreen", "promoVisited"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(1, ((Number) Phone.get("PromoScreen", "cursor")).intValue());
        Phone.pressTo(Phone.SOFT_RIGHT, 15);
        Phone.pressTo(Phone.FIRE, 24);
        Phone.press(Phone.RIGHT);
        // Held, not pressed: press waits for a frame to see the release, which never comes once
        // the MIDlet has ended.
        Phone.hold(Phone.FIRE, true);
        Phone.waitEnded();
        assertEquals("http://localhost:8080/math-race", Phone.get("PromoScreen", "requestUrl"));
    }
}
