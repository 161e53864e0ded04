import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the game jar in the headless emulator: keys in, GameScreen's state out. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final long TIMEOUT = 30000;
    private static ClassLoader loader;
    private static Object screen;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet from the jar, as a phone does, with its records kept in memory. */
    static void start() throws Exception {
        start(System.getProperty("game.jar"));
    }

    /** Starts the MIDlet by class name with a JAD's properties, as an operator's JAD gives them. */
    static void startWithJad(String jad) throws Exception {
        start("--propertiesjad", jad, "--appclasspath", System.getProperty("game.jar"), "GloftCOSE");
    }

    private static void start(String... launch) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        args.addAll(Arrays.asList(launch));
        Headless.main(args.toArray(new String[0]));
        waitFor("the MIDlet", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null;
            }
        });
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the game screen", new Condition() {
            public boolean holds() throws Exception {
                return get("GloftCOSE", "gameScreen") != null;
            }
        });
        screen = get("GloftCOSE", "gameScreen");
    }

    private static Field field(String type, String name) throws Exception {
        Field field = Class.forName(type, true, loader).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String type, String name) throws Exception {
        return field(type, name).get(null);
    }

    static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get("GameScreen", name)).intValue();
    }

    /** Reads element index of a GameScreen array (index -1: its length). */
    static Object element(String name, int index) throws Exception {
        Object array = get("GameScreen", name);
        return index < 0 ? Array.getLength(array) : Array.get(array, index);
    }

    /** A field of an object of the game, such as a question. */
    static Object member(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static Object call(String type, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = Class.forName(type, true, loader).getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    static int state() throws Exception {
        return getInt("state");
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + (loader == null ? -1 : state()) + ")");
            }
            Thread.sleep(2);
        }
    }

    static void waitState(final int expected) throws Exception {
        waitFor("state " + expected, new Condition() {
            public boolean holds() throws Exception {
                return state() == expected;
            }
        });
    }

    /** Presses a key until a frame has seen it, then releases it until a frame has seen that. */
    static void press(int keyCode) throws Exception {
        final int bit = (Integer) call("GameScreen", "getKeyBit", new Class<?>[] {int.class}, keyCode);
        key("keyPressed", keyCode);
        waitFor("key " + keyCode + " seen", new Condition() {
            public boolean holds() throws Exception {
                return (getInt("keysHeld") & bit) != 0;
            }
        });
        key("keyReleased", keyCode);
        waitFor("key " + keyCode + " released", new Condition() {
            public boolean holds() throws Exception {
                return (getInt("keysHeld") & bit) == 0;
            }
        });
    }

    static void hold(int keyCode, boolean down) throws Exception {
        key(down ? "keyPressed" : "keyReleased", keyCode);
    }

    private static void key(String name, int keyCode) throws Exception {
        Method method = screen.getClass().getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        method.invoke(screen, keyCode);
    }

    /** The phone hides the screen (a call comes in) or shows it again. */
    static void shown(boolean shown) throws Exception {
        screen.getClass().getDeclaredMethod(shown ? "showNotify" : "hideNotify").invoke(screen);
    }

    /** Moves a menu cursor to item and confirms it. */
    static void choose(int item, int expected) throws Exception {
        while (getInt("cursor") > item) {
            press(UP);
        }
        while (getInt("cursor") < item) {
            press(DOWN);
        }
        pressTo(FIRE, expected);
    }

    /** Presses a key, then waits for the state it should lead to. */
    static void pressTo(int keyCode, int expected) throws Exception {
        press(keyCode);
        waitState(expected);
    }

    /** From the start to the greeting: sound on or off, a new player "A", age 4, first field. */
    static void toGreeting(boolean sound) throws Exception {
        waitState(2);
        pressTo(sound ? SOFT_LEFT : SOFT_RIGHT, 4);
        pressTo(FIRE, 14);
        press('2');
        press(FIRE);
        press('4');
        press(FIRE);
        press(FIRE);
        pressTo(FIRE, 17);
    }

    /** From the start to the main menu, sound on. */
    static void toMenu() throws Exception {
        toGreeting(true);
        pressTo(SOFT_RIGHT, 15);
    }

    static Object question() throws Exception {
        return element("questions", getInt("currentQuestion"));
    }

    /** The screen position of the question's right answer. */
    static int rightPosition(Object question) throws Exception {
        byte[] steps = (byte[]) member(question, "steps");
        int right = steps != null ? steps[((Number) get("Question", "stepIndex")).intValue()] : (Integer) member(question, "rightAnswer");
        byte[] order = (byte[]) member(question, "order");
        for (int i = 0; i < order.length; i++) {
            if (order[i] == right) {
                return i;
            }
        }
        throw new AssertionError("no right answer");
    }

    /** Chooses the right or a wrong answer and confirms it; returns once the result shows. */
    static void answer(boolean right) throws Exception {
        waitState(7);
        Object question = question();
        int target = rightPosition(question);
        if (!right) {
            target = (target + 1) % ((byte[]) member(question, "order")).length;
        }
        for (int i = 0; i < target; i++) {
            press(DOWN);
        }
        pressTo(FIRE, 11);
    }

    /** Waits until the result is over: the next question plays, or another screen shows. */
    static void next(final int question) throws Exception {
        waitFor("the next question", new Condition() {
            public boolean holds() throws Exception {
                return state() != 11 && (state() != 7 || getInt("currentQuestion") != question);
            }
        });
    }

    /** Answers every question of a test rightly, to the results. */
    static void playTest() throws Exception {
        while (state() != 12) {
            int question = getInt("currentQuestion");
            answer(true);
            next(question);
        }
    }

    /** Reads the record store back as the game does at start, and tells whether a profile was there. */
    static boolean reload() throws Exception {
        call("GameScreen", "accessRecordStore", new Class<?>[] {boolean.class}, false);
        return !(Boolean) get("GameScreen", "isNewProfile");
    }

    /** Waits until the MIDlet has ended, as exit and a chosen promo entry do. */
    static void waitEnded() throws Exception {
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null;
            }
        });
    }
}
