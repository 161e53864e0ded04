import javax.microedition.lcdui.Graphics;

// The "more games" screen. The operator names its entries in the MIDlet's application properties
// (JAD or manifest): Promo-1, Promo-2 and so on, each "name|url".
public final class PromoScreen {
    static boolean enabled;
    // Set when an entry is chosen; GameScreen.run hands it to the phone and ends the game.
    static String requestUrl;
    static String[] names;
    static String[] urls;
    static int cursor;
    static String loadingText;

    static void init() {
        int count = 0;
        while (GloftCOSE.instance.getAppProperty("Promo-" + (count + 1)) != null) {
            count++;
        }
        names = new String[count];
        urls = new String[count];
        for (int i = 0; i < count; i++) {
            String entry = GloftCOSE.instance.getAppProperty("Promo-" + (i + 1));
            int bar = entry.indexOf('|');
            names[i] = entry.substring(0, bar).trim();
            urls[i] = entry.substring(bar + 1).trim();
        }
        enabled = count > 0;
    }

    static void open(String text) {
        loadingText = text;
        cursor = 0;
        requestUrl = null;
    }

    // key: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back, 0 none; true when the screen is left.
    static boolean update(int key) {
        if (requestUrl != null) {
            return false;
        }
        if (key == 21 || key == 23) {
            cursor = (cursor + names.length - 1) % names.length;
        } else if (key == 32 || key == 24) {
            cursor = (cursor + 1) % names.length;
        } else if (key == 25) {
            requestUrl = urls[cursor];
        }
        return key == 26;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        GameScreen.drawLabel(g, GameScreen.strings[56], 104, 12, 1, 0, 1);
        // Once an entry is chosen the phone opens it; the loading text shows meanwhile.
        if (requestUrl != null) {
            GameScreen.drawLabel(g, loadingText, 104, 98, 1, 0, 0);
            return;
        }
        for (int i = 0; i < names.length; i++) {
            if (i == cursor) {
                g.setColor(0x3366cc);
                g.fillRect(10, 38 + i * 24, 188, 18);
            }
            GameScreen.drawLabel(g, names[i], 104, 42 + i * 24, 1, 0, 0);
        }
        GameScreen.drawLabel(g, GameScreen.strings[25], 188, 195, 1, 0, 1);
    }
}
