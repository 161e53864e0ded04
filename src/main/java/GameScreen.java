import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All game data is static, so the instance only supplies the paint, key and visibility callbacks
 * and the run loop, and every helper reads and writes the same fields.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * A character's glyph index is its position in this string; the text routines use font frame
     * index + font * glyphCount, and a character not found falls back to index 0, the first
     * character.
     */
    private static final String FONT_CHARACTERS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}``\u00c4\u00c1\u00c0\u00c2\u00c3\u00dc\u00da\u00d9\u00db\u00d6\u00d3\u00d2\u00d4\u00d5\u00c9\u00c8\u00ca\u00cd\u00cc\u00ce\u00d1\u00c7\u0152\u00e4\u00e1\u00e0\u00e2\u00e3\u00fc\u00fa\u00f9\u00fb\u00f6\u00f3\u00f2\u00f4\u00f5\u00e9\u00e8\u00ea\u00ed\u00ec\u00ee\u00f1\u00e7\u0153\u00a5\u00a3\u20ac\u00bf\u00df\u00cb\u00eb\u00a1\u00cf\u00ef\u00aa\u00ae";

    // Key sequence on the main menu that toggles the debug mode.
    static final int[] debugKeySequence = {32, 8192, 2048, 128, 16384, 32768};
    // Key sequence on the question list that toggles the step debug mode.
    static final int[] listKeySequence = {2048, 8192, 2048, 8192};
    /**
     * Set by changeState(11) in debug mode 2: false while the question still has steps after
     * Question.stepIndex, true once its last step was shown; state 11 replays the same question
     * while it is false.
     */
    static boolean allStepsShown;
    static boolean menuMusicStarted;
    /**
     * Position reached in debugKeySequence on the main menu or in listKeySequence on the debug
     * list; both screens share it and reset it to 0 on any other key, so the keys must come as an
     * unbroken run.
     */
    static int sequenceIndex;
    /**
     * 0 is off; the main-menu sequence toggles between 0 and 1, the list sequence between 1 and 2.
     * Any non-zero value freezes the timer, sends group choice to the question list, and lets NUM0
     * and NUM1 on menus open id entry and the score editor.
     */
    static int debugMode;
    /**
     * Page of the debug question list, eight slots per page; changeState resets it when the list
     * opens.
     */
    static int listPage;
    /**
     * Set true before a load and false only when a saved record is read; the splash screen sends a
     * new profile to profile entry (state 14) instead of the main menu.
     */
    static boolean isNewProfile;
    /**
     * Copied from PromoScreen.enabled in the constructor; it chooses mainMenuPromo over mainMenu.
     */
    static boolean promoEnabled;
    /**
     * Saved as the last byte of the record; until the promo screen has been opened once, its menu
     * entry shows a blinking marker.
     */
    static boolean promoVisited;
    /**
     * Screen id handled by paint; only changeState assigns it.
     */
    static int state;
    /**
     * State before the last changeState; several screens use it to pick their back target, texts
     * and soft-key labels.
     */
    static int prevState;
    /**
     * Play or result state (7 or 11) interrupted by hideNotify; leaving the pause menu returns
     * there and sets it back to 0.
     */
    static int resumeState;
    /**
     * Zeroed by changeState and raised at the end of every paint, so it counts frames on the
     * current screen; it times blinking, scrolling and count-ups, and states 9 and 12 raise it a
     * second time per paint.
     */
    static int frameCount;
    /**
     * Phase within the current screen; changeState resets it to 0, and the chart screen then
     * overrides it with 7.
     */
    static int subState;
    /**
     * Practice level 1 to 5 taken from the level cursor + 1; it sets the level window used by
     * claimSlot and findSlot and the base of practice points.
     */
    static int practiceLevel;
    /**
     * Marks per sprite index; clearLevelAssets sets all to -1, the first question's answer sprite
     * gets 1, and between questions state 11 releases only sprites whose mark is exactly 0.
     */
    static byte[] spriteFlags = new byte[50];
    public static Sprite fontSprite;
    public static Sprite buttonsSprite;
    public static Sprite numberSprite;
    /**
     * Loaded sprites by spritePaths index; after loading, index 0 serves as buttonsSprite and the
     * last index as numberSprite.
     */
    public static Sprite[] sprites = new Sprite[50];
    public static Sprite menuSprite;
    public static boolean returnToMenu;
    /**
     * Decoded questions of the run: a test fills the first sessionQuestionCount entries, while
     * practice and single-slot runs start at index 0.
     */
    public static Question[] questions = new Question[200];
    /**
     * Record count of each group's question file, read from its first two bytes; it bounds slot
     * searches and the debug list.
     */
    public static int[] questionCounts;
    /**
     * Questions in the current run: set to 20 for a test and to 1 for a single chosen slot.
     */
    public static int sessionQuestionCount;
    public static int currentQuestion;
    /**
     * Column of scores for the current or latest test, -1 before the first; updateLoading advances
     * it up to 8 and then shifts older columns left instead.
     */
    public static int testIndex = -1;
    /**
     * Per group and test a value 0 to 99; screens show value + 1 as a percentage, so 0 appears as
     * 1%.
     */
    public static byte[][] scores = new byte[5][9];
    /**
     * Working copy of the test column; answers during a test change it, and changeState(12) writes
     * it back into scores.
     */
    public static byte[] sessionScores = new byte[5];
    /**
     * Random book frame per group and stack row for the overview screen, filled when state 9
     * opens.
     */
    public static byte[][] bookFrames = new byte[5][20];
    /**
     * Row and group of the book currently falling on the overview screen; groups before barGroup
     * are complete, and setting barGroup past 4 makes every stack complete at once.
     */
    static int barRow;
    static int barGroup;
    /**
     * Remaining time in units of 250 ms of elapsedTime: 20 units for each test question, 60 for a
     * whole practice run; updateTimer recomputes it from elapsedTime and clamps it at 0.
     */
    public static int timeLeft;
    /**
     * timeLeft when the current question began; changeState(11) subtracts the final timeLeft, so
     * from then on it holds the units used, which choose points, sounds and praise.
     */
    public static int questionTime;
    /**
     * Set at question start and by loadGameData; state 25 times its 3-second wait from it and
     * handleTextInput uses it as the multi-tap window.
     */
    public static long startTime;
    /**
     * timeLeft of the previous play frame; drawTimer plays the tick only when the value changed.
     */
    public static long lastTimeLeft;
    /**
     * Time spent in play; run adds each frame's duration only while state is 7, so pause and
     * result screens stop the clock.
     */
    public static long elapsedTime;
    /**
     * Practice points per group for the current run; only the active group changes, and entering
     * state 19 merges them into bestScores.
     */
    public static short[] groupScores;
    /**
     * Best practice points per group and level (index level - 1), saved as big-endian shorts.
     */
    public static short[][] bestScores;
    /**
     * Screen images reused by index across screens; each changeState branch loads the ones its
     * screen draws.
     */
    public static Image[] images;
    public static Image buttonImage;
    /**
     * Loading progress in steps of 10; updateLoading does one chunk per paint and drawProgressBar
     * finishes the load at 100.
     */
    private static int loadStep;
    /**
     * Raw question file per group: a two-byte record count N, N four-byte cumulative end offsets,
     * then the records back to back; loadSlot slices one record out.
     */
    public static byte[][] questionData;
    // Each slot entry is six bytes: id (two bytes), lowest level, highest level, answer state and an in-use mark.
    public static byte[][] slotTable;
    /**
     * Active group 0 to 4 in practice; 5 marks a mixed test that draws questions from all five
     * groups.
     */
    public static int groupIndex;
    /**
     * Multi-purpose sprite reloaded per screen: progress bar, profile widgets, grade frames, books
     * or hint.
     */
    public static Sprite spriteSheet;
    /**
     * Player name of at most 7 letters typed through handleTextInput; the record stores one byte
     * per character.
     */
    public static StringBuffer playerName;
    /**
     * Which of the two profile options is marked: 0 draws the marker at y 89, 1 at y 107; -1
     * before a profile is set.
     */
    public static int selectedField;
    public static int playerAge;
    public static Sprite characterSprite;
    /**
     * Per practice question 1 for right and 2 for wrong, counted by the practice summary;
     * resetLevel replaces it at the start of each practice run.
     */
    public static byte[] resultFlags;
    /**
     * DirectGraphics for the Graphics of the current paint, fetched anew every frame.
     */
    static DirectGraphics directGraphics;
    /**
     * Set on a wrong answer so drawHitPopup first plays the wrong animation until it wraps.
     */
    static boolean showWrongAnim;
    /**
     * Marks a question ended without an answer, either time out in a test or the give-up key;
     * drawResultPopup clears it when its popup ends.
     */
    static boolean gaveUp;
    /**
     * Checked by run, which then destroys the app instead of drawing another frame.
     */
    static boolean exitRequested;
    /**
     * True between hideNotify and showNotify; run skips repaint meanwhile.
     */
    static boolean hidden;
    static boolean timerRunning;
    static final String[] spritePaths;
    /**
     * Six text-id boundaries from /libconfig: ids below groupOffsets[0] index the common strings,
     * ids from groupOffsets[g] up to groupOffsets[g + 1] belong to group g's string file.
     */
    static short[] groupOffsets;
    /**
     * Texts used by the loaded questions, indexed by the renumbered ids written back into each
     * question.
     */
    static String[] levelStringPool;
    /**
     * All strings of the practice group's file, read by loadLevelStrings and copied from by
     * updateLoading.
     */
    static String[] groupStrings;
    static final String[] groupStringPaths;
    /**
     * Next free index of levelStringPool while practice texts are copied.
     */
    static short textCount;
    /**
     * Common string table from /common.strings; nearly every screen text is an index into it.
     */
    static String[] strings;
    /**
     * Built once from strings[172] with the MIDlet-Version property inserted, then scrolled by
     * state 6.
     */
    static String aboutText;
    /**
     * Background colour per chart series 0 to 4 in state 21; series 5 and 6 use a fixed fill
     * instead.
     */
    static final int[] colors;
    /**
     * Animation triples (id, frame, timer) driven by setAnimation and advanceFrame: face
     * expression, result popup, logo and hit animation, and a question's answer sprite.
     */
    static byte[] faceAnim;
    static byte[] popupAnim;
    static byte[] mainAnim;
    static byte[] answerAnim;
    /**
     * One animation triple per main-menu button, enough for both menu variants.
     */
    static byte[][] menuAnims;
    static byte reservedByte;
    /**
     * True until the first play frame after a load, which starts the level music once.
     */
    static boolean firstFrame;
    /**
     * Set when loading finishes and cleared on the next level draw.
     */
    static boolean levelLoaded;
    static long frameStart;
    /**
     * Music id that hideNotify stopped, restarted by showNotify while soundInterrupted is still
     * set.
     */
    static int pausedMusic;
    /**
     * Set when the app is hidden during loading, so loading ends in the pause menu instead of
     * play.
     */
    static boolean pauseAfterLoad;
    /**
     * Key bits: keysRaw is the live OR of held keys from the key callbacks, keysHeld its value at
     * the last paint, keysPressed the bits new at this paint, keysDoubled a repeat of the same
     * press within 4 paints.
     */
    static int keysHeld;
    static int keysPressed;
    static int keysDoubled;
    /**
     * Last single press and the paints since it, used to detect double presses.
     */
    static int lastPressed;
    static int pressTimer;
    static int keysRaw;
    /**
     * Line colour per group on the chart; the average series is drawn in colour 0 instead.
     */
    static final int[] barColors;
    /**
     * Menus are lists of string ids; handleMenuInput acts on the id under the cursor, so an id
     * does the same thing in every menu.
     */
    static final byte[] pauseMenu;
    static final byte[] optionsMenu;
    static final byte[] mainMenu;
    /**
     * Same as mainMenu with id 56 inserted at index 4 for the promo entry, which shifts later
     * items down by one.
     */
    static final byte[] mainMenuPromo;
    /**
     * Group titles in on-screen order; each equals 39 + the groupIndex its cursor position selects
     * (41 for cursor 0 and group 2), the same ids state 22 uses as titles.
     */
    static final byte[] groupNames;
    /**
     * String ids of the five level names; the level screen shows ??? for locked levels instead.
     */
    static final byte[] levelNames;
    /**
     * y positions of the five visible main-menu buttons and their labels.
     */
    static final short[] menuButtonY;
    static final short[] menuLabelY;
    /**
     * Coordinates above 127 are stored as negative bytes and read back with & 0xff; for example
     * -125 & 0xff gives 131.
     */
    static final byte[] groupLabelX;
    static final byte[] groupLabelY;
    static final byte[] groupIconY;
    static final byte[] levelLabelX;
    static final byte[] levelLabelY;
    static final byte[] levelIconY;
    /**
     * Row y positions of the highscore screen, read with & 0xff like the other byte coordinates.
     */
    static final byte[] highscoreRowY;
    /**
     * Highlighted item of the current screen; changeState saves and restores it around screen
     * changes.
     */
    static int cursor;
    /**
     * Cursor saved when leaving a menu-like screen and restored when leaving any other screen.
     */
    static int savedCursor;
    /**
     * Main-menu cursor kept apart so the menu reopens on the item last used.
     */
    static int mainMenuCursor;
    /**
     * Menu that handleMenuInput navigates; screens assign it before calling handleMenuInput.
     */
    static byte[] currentMenu;
    /**
     * String id of the confirm dialog's question; 14, 15, 16 and 17 each select a different action
     * in state 2.
     */
    static int confirmText;
    /**
     * Glyphs per font; frames of font f start at f * glyphCount in the font sprite.
     */
    static final int glyphCount;
    /**
     * Per-font overlap subtracted from every glyph width when text is laid out.
     */
    static final int[] fontSpacing;
    /**
     * Glyph indices of one line, filled by drawGlyphsLine; a drawn line can hold at most 50
     * characters.
     */
    static short[] glyphIndices;
    /**
     * The one Player for all sound; prepareTrack replaces it and stopTrack closes it.
     */
    static Player player;
    /**
     * First byte of each sound blob, stored when the track is prepared.
     */
    static byte[] soundFlags;
    /**
     * Sound off blocks every track; music off blocks only tracks up to 17.
     */
    static boolean soundOff;
    static boolean musicOff;
    /**
     * Asks the next return to play from pause or results to restart currentSfx.
     */
    static boolean resumeSound;
    /**
     * Set when stopTrack stops a running Player; showNotify resumes music while it is set, and
     * several paths clear it.
     */
    static boolean soundInterrupted;
    /**
     * Ids of the last started effect and music, -1 when none or after stopTrack.
     */
    static int currentSfx;
    static int currentMusic;
    /**
     * Raw sound blobs from /sou, one per track id.
     */
    static byte[][] soundData;
    /**
     * One entry per track id 0 to 28; playTrack skips any track whose entry is not 1.
     */
    static final int[] soundEnabled;
    /**
     * Number entry: digits typed so far. Name entry: position of the letter within the last key's
     * letters.
     */
    static int inputIndex;
    /**
     * Number entry: the value typed. Name entry: index of the last letter key, -1 after a delete
     * so the next key starts a new letter.
     */
    static int inputValue;
    /**
     * Scratch text for the id-entry screen.
     */
    static StringBuffer inputBuffer;
    /**
     * -1 for a normal run; otherwise a slot chosen from the debug list or by id, loaded alone,
     * which state 11 advances to walk through the list.
     */
    static int chosenSlot;
    /**
     * Bar frame shown and loadStep of the previous frame, used to tell that a fresh load has just
     * begun.
     */
    static int progressFrame;
    static int prevLoadStep;
    /**
     * Letters for NUM2 to NUM9 and, at index 8, a space for NUM0; handleTextInput cycles through a
     * row on repeated presses.
     */
    static final char[][] keyLetters;

    static {
        byte[] table = {0, -35, -36, -10, -22, 36, 22, 30, 36, -10};
        images = new Image[20];
        loadStep = 0;
        playerName = new StringBuffer();
        selectedField = -1;
        resultFlags = new byte[150];
        // Sprite file per index; index 0 and the last index are loaded for every question, the
        // others only when a question refers to them.
        spritePaths = new String[]{"/buttons.bsprite", "/Answer_SO.bsprite", "/Answer_NA.bsprite", "/Answer_pic.bsprite",
                "/Answer_AH.bsprite", "/Answer_SC.bsprite", "/Answer_lo.bsprite", "/Logic_01.bsprite",
                "/Logic_02.bsprite", "/Question_AH.bsprite", "/Question_AH_1.bsprite", "/Question_lo.bsprite",
                "/cha_1.bsprite", "/barrel.bsprite", "/crab.bsprite", "/cricket.bsprite", "/scorpion.bsprite",
                "/candle.bsprite", "/Logic_circle.bsprite", "/Logic_block.bsprite", "/hand_ring.bsprite",
                "/football.bsprite", "/time_number.bsprite"};
        groupStringPaths = new String[]{"/Society.strings", "/Logic.strings", "/Nature.strings", "/Arts.strings", "/Science.strings"};
        colors = new int[]{16171676, 16053132, 11793550, 10405878, 15250883};
        faceAnim = new byte[3];
        popupAnim = new byte[3];
        mainAnim = new byte[3];
        answerAnim = new byte[3];
        menuAnims = new byte[10][3];
        firstFrame = true;
        levelLoaded = false;
        barColors = new int[]{14950912, 16750095, 5425666, 29439, 16711831};
        pauseMenu = new byte[]{8, 2, 9, 10, 23, 4};
        optionsMenu = new byte[]{9, 10, 35, 36};
        mainMenu = new byte[]{18, 19, 22, 24, 20, 23, 21, 4};
        mainMenuPromo = new byte[]{18, 19, 22, 24, 56, 20, 23, 21, 4};
        groupNames = new byte[]{41, 43, 39, 40, 42};
        levelNames = new byte[]{58, 59, 60, 61, 62};
        menuButtonY = new short[]{8, 59, 110, 135, 160};
        menuLabelY = new short[]{20, 71, 115, 140, 165};
        groupLabelX = new byte[]{104, -125, 58, -120, 83};
        groupLabelY = new byte[]{36, 72, 90, -122, -101};
        groupIconY = new byte[]{-10, 10, 15, 12, 20};
        levelLabelX = new byte[]{109, 58, -108, 82, -126};
        levelLabelY = new byte[]{58, 92, 102, -120, -87};
        levelIconY = new byte[]{0, 0, 0, 0, 0};
        highscoreRowY = new byte[]{65, 88, 110, -123, -101};
        glyphCount = FONT_CHARACTERS.length();
        fontSpacing = new int[]{2, 2};
        glyphIndices = new short[50];
        soundEnabled = new int[]{1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0};
        inputBuffer = new StringBuffer();
        progressFrame = 0;
        prevLoadStep = 0;
        keyLetters = new char[][]{{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'},
                {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}, {' '}};
    }

    /**
     * Enters state 0, which loads the logo sprite, then starts the frame loop on a new thread;
     * later frames are queued by run through callSerially.
     */
    public GameScreen() {
        setFullScreenMode(true);
        // PromoScreen is initialised before its enabled flag is copied.
        PromoScreen.init();
        promoEnabled = PromoScreen.enabled;
        changeState(0);
        new Thread(this).start();
    }

    /**
     * Swaps each of the first count entries with an entry at an index from Question.nextInt(0,
     * count - 1); count must not exceed data.length.
     */
    static void shuffle(byte[] data, int count) {
        for (int i = 0; i < count; i++) {
            int j = Question.nextInt(0, count - 1);
            byte tmp = data[j];
            data[j] = data[i];
            data[i] = tmp;
        }
    }

    private static int readUnsignedShort(byte[] data, int offset) {
        // Big-endian: bytes 0x01, 0x2C give 256 + 44 = 300; masking keeps bytes above 127 from
        // turning negative.
        return (data[offset++] & 0xff) << 8 | data[offset] & 0xff;
    }

    private static int readInt(byte[] data, int offset) {
        // Big-endian 32-bit value; bytes 0, 0, 1, 0 give 256.
        return (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset] & 0xff;
    }

    // anim holds animation id, frame and frame timer; returns true when the animation wraps around.
    static boolean advanceFrame(Sprite sprite, byte[] anim) {
        // A negative animation id or timer leaves the animation stopped, and a frame time of 0
        // holds the current frame. Otherwise the timer counts calls: with frame time 3 the frame
        // advances on the third call, and stepping past the last frame returns to frame 0 and
        // reports the wrap once.
        if (anim[2] >= 0 && anim[0] >= 0) {
            int frameTime;
            if ((frameTime = sprite.getFrameTime(anim[0], anim[1])) == 0) {
                return false;
            }
            anim[2]++;
            if (frameTime > anim[2]) {
                return false;
            }
            anim[2] = 0;
            anim[1]++;
            if (anim[1] >= sprite.getFrameCount(anim[0])) {
                anim[1] = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    static void setAnimation(byte[] anim, int animId) {
        // Asking for the animation already running keeps its frame and timer, so callers may set
        // it on every paint without restarting it.
        if (anim[0] == animId) {
            return;
        }
        anim[0] = (byte) animId;
        anim[1] = 0;
        anim[2] = 0;
    }

    /**
     * Keys are sampled once per paint, so a wasPressed test is true in exactly one frame; each
     * case draws and handles one screen, and frameCount rises after the switch.
     */
    protected final void paint(Graphics graphics) {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        checkKeystate();
        switch (state) {
            case 0:
                fillArea(graphics, 0, 0, 208, 208, 0);
                // Logo animation; once it wraps the game moves on to loading its data.
                characterSprite.paintAnimFrame(graphics, mainAnim[0], mainAnim[1], 104, 104, 0, 0, 0);
                if (advanceFrame(characterSprite, mainAnim)) {
                    changeState(1);
                }
                break;
            case 1:
                // Reads all start-up data in one frame and ends in state 25; on failure the state
                // stays 1 and the load is retried next paint.
                loadGameData();
                break;
            case 2:
                {
                    // Confirm dialog: confirmText chooses both the question shown and what the
                    // left soft key bit (65536) does; the right soft key bit (131072) answers no.
                    fillArea(graphics, 0, 0, 208, 208, 0);
                    menuSprite.paintAnimFrame(graphics, 32, 0, 16, 0, 0, 0, 0);
                    drawLabel(graphics, strings[confirmText], 104, 93, 1, 0, 0);
                    drawSoftKeys(graphics, strings[5], strings[6]);
                    System.out.println(keysPressed);
                    if (wasPressed(65536)) {
                        // 15: exit, acted on by run at its next call.
                        if (confirmText == 15) {
                            exitRequested = true;
                            break;
                        }
                        // 14: start-up sound question; yes turns sound and music on, and both
                        // answers continue to the splash.
                        if (confirmText == 14) {
                            soundOff = false;
                            musicOff = false;
                            changeState(4);
                            break;
                        }
                        if (confirmText == 17) {
                            // 17: back to the menu from pause; during a test the column that
                            // updateLoading advanced is stepped back.
                            if (testIndex >= 0 && groupIndex == 5) {
                                testIndex--;
                            }
                            changeState(15);
                            break;
                        }
                        if (confirmText == 16) {
                            // 16: wipes every test score, answer-state byte and best score, clears
                            // testIndex, saves, and returns to options.
                            for (int group = 0; group < 5; group++) {
                                for (int test = 0; test < 9; test++) {
                                    scores[group][test] = 0;
                                }
                                for (int slot = 0; slot < slotTable[group].length / 6; slot++) {
                                    slotTable[group][slot * 6 + 4] = 0;
                                }
                                for (int level = 0; level < 5; level++) {
                                    bestScores[group][level] = 0;
                                }
                            }
                            testIndex = -1;
                            accessRecordStore(true);
                            changeState(23);
                        }
                        break;
                    }
                    if (wasPressed(131072)) {
                        if (confirmText == 14) {
                            // No to the sound question turns sound and music off before the
                            // splash.
                            soundOff = true;
                            musicOff = true;
                            changeState(4);
                            break;
                        }
                        // Marking a return keeps the main menu from restarting its music.
                        if (prevState == 15) {
                            returnToMenu = true;
                        }
                        changeState(prevState);
                    }
                    break;
                }
            case 3:
                // One loading chunk per paint, then the bar reflects the new progress.
                updateLoading();
                drawProgressBar(graphics);
                break;
            case 4:
                graphics.drawImage(images[0], 0, 0, 0);
                // Blinking prompt: visible 6 of every 10 frames.
                if (frameCount % 10 < 6) {
                    drawLabel(graphics, strings[47], 104, 113, 1, 0, 1);
                }
                if (anyKeyPressed()) {
                    // Without a saved profile, profile entry comes first.
                    if (isNewProfile) {
                        changeState(14);
                        break;
                    }
                    changeState(15);
                }
                break;
            case 5:
                {
                    graphics.drawImage(images[1], 0, 0, 0);
                    graphics.drawImage(images[2], 104, 60, 17);
                    drawLabel(graphics, strings[23], 104, 46, 1, 0, 0);
                    // strings[51] scrolls upward inside a 145 by 60 box under the title.
                    drawScrollingText(graphics, strings[51], 0, 36, 75, 4, 20, 145, false, 0, 11, 1, 60, 1);
                    drawSoftKeys(graphics, null, strings[25]);
                    if (wasPressed(131072)) {
                        if (prevState == 15) {
                            returnToMenu = true;
                        }
                        changeState(prevState);
                    }
                    break;
                }
            case 6:
                {
                    // The right soft key leaves before anything is drawn.
                    if (wasPressed(131072)) {
                        returnToMenu = true;
                        changeState(15);
                        break;
                    }
                    graphics.drawImage(images[0], 0, 0, 0);
                    graphics.setClip(0, 0, 208, 190);
                    // The text starts at the bottom and rises 2 px per frame; its line count is
                    // the one measureText stored when the screen opened.
                    boolean finished = drawTextBlock(graphics, aboutText, 0, 104, 208 - frameCount * 2, 1,
                            Question.textMetrics[0] & 0xff, 208, true, 0, 11, 1);
                    graphics.setClip(0, 0, 208, 208);
                    drawSoftKeys(graphics, null, strings[25]);
                    // drawTextBlock reports true once the last line is above the top, and zeroing
                    // frameCount restarts the scroll from the bottom.
                    if (finished) {
                        frameCount = 0;
                    }
                    break;
                }
            case 7:
                // Music starts once per load: a test picks one of tracks 1 to 5 at random,
                // practice plays 1 + groupIndex.
                if (firstFrame) {
                    firstFrame = false;
                    if (groupIndex == 5) {
                        playTrack(1 + Question.nextInt(0, 4));
                    } else {
                        playTrack(1 + groupIndex);
                    }
                }
                // updateTimer also runs the question's own update before the timer is recomputed.
                updateTimer();
                drawLevelView(graphics);
                // Out of time: practice ends the run with its summary, a test counts the question
                // as given up and shows its result.
                if (timeLeft <= 0) {
                    timeLeft = 0;
                    if (groupIndex != 5) {
                        playTrack(24);
                        changeState(19);
                    } else {
                        gaveUp = true;
                        changeState(11);
                    }
                }
                // The left soft key pauses; the right soft key gives up only once the question's
                // answerState is 2.
                if (wasPressed(65536)) {
                    changeState(8);
                } else if (wasPressed(131072) && questions[currentQuestion].answerState == 2) {
                    gaveUp = true;
                    changeState(11);
                }
                drawSoftKeys(graphics, strings[52], strings[53]);
                break;
            case 8:
                {
                    // Pause menu over the level view; drawLevelView omits the question in state 8,
                    // so only background and timer show behind it.
                    currentMenu = pauseMenu;
                    drawLevelView(graphics);
                    menuSprite.paintAnimFrame(graphics, 32, 0, 15, 10, 0, 0, 0);
                    for (int item = 0; item < currentMenu.length; item++) {
                        if (item == cursor) {
                            menuSprite.paintAnimFrame(graphics, 34, 0, 41, 20 + item * 27, 0, 0, 0);
                        } else {
                            menuSprite.paintAnimFrame(graphics, 33, 0, 43, 22 + item * 27, 0, 0, 0);
                        }
                        String label = strings[currentMenu[item]];
                        // Sound and music entries get a suffix from strings 12 or 11 reflecting
                        // their switch.
                        if (currentMenu[item] == 9) {
                            label = label + (soundOff ? strings[12] : strings[11]);
                        } else if (currentMenu[item] == 10) {
                            label = label + (musicOff ? strings[12] : strings[11]);
                        }
                        drawLabel(graphics, label, 109, 25 + item * 27, 1, 0, 0);
                    }
                    handleMenuInput();
                    drawSoftKeys(graphics, strings[55], strings[25]);
                    if (wasPressed(131072)) {
                        // Resumes the state hideNotify interrupted, otherwise play.
                        if (resumeState != 0) {
                            changeState(resumeState);
                            resumeState = 0;
                            break;
                        }
                        changeState(7);
                    }
                    break;
                }
            case 9:
                {
                    // Overview of the test: one stack of score / 10 + 1 books per group, dropped
                    // one by one; frameCount rises twice per paint here.
                    frameCount++;
                    graphics.drawImage(images[0], 0, 0, 0);
                    int lowestGroup = 0;
                    int highestGroup = 0;
                    // Lowest and highest group of the test column; average is the integer mean of
                    // the raw 0 to 99 values.
                    byte lowest = scores[0][testIndex];
                    byte highest = scores[0][testIndex];
                    int sum = 0;
                    for (int group = 0; group < 5; group++) {
                        sum += scores[group][testIndex];
                    }
                    int average = sum / 5;
                    for (int group = 0; group < 5; group++) {
                        boolean showPercent = true;
                        if (group > 0) {
                            if (scores[group][testIndex] < lowest) {
                                lowest = scores[group][testIndex];
                                lowestGroup = group;
                            } else if (scores[group][testIndex] == lowest && lowest > average - 5) {
                                lowestGroup = -1;
                            }
                            if (scores[group][testIndex] > highest) {
                                highest = scores[group][testIndex];
                                highestGroup = group;
                            } else if (scores[group][testIndex] == highest) {
                                highestGroup = -1;
                            }
                        }
                        // Rows below the falling book are drawn at rest; reaching the falling book
                        // or any later row or group stops this group's loop. Example: score 34
                        // gives rows 0 to 3.
                        for (int row = 0; row <= scores[group][testIndex] / 10; row++) {
                            if (group == barGroup && row == barRow) {
                                // Fire or NUM5 (262656) moves barGroup past all groups, so every
                                // stack shows complete from the next frame.
                                if (wasPressed(262656)) {
                                    barGroup = 10;
                                }
                                int bookY;
                                // The book falls from y 19 by 24 px per frameCount until its
                                // resting y of 108 - row * 6; then the next row starts, and after
                                // the last row the next group starts with track 28.
                                if ((bookY = 19 + frameCount * 6 * 4) > 108 - row * 6) {
                                    bookY = 108 - row * 6;
                                    barRow++;
                                    frameCount = 0;
                                    if (barRow > scores[group][testIndex] / 10) {
                                        barRow = 0;
                                        barGroup++;
                                        playTrack(28);
                                    }
                                }
                                spriteSheet.paintAnimFrame(graphics, bookFrames[group][row], 0, 22 + group * 39, bookY, 0, 0, 0);
                                // strings[48] shows while a book is still falling.
                                drawTextBlock(graphics, strings[48], 0, 6, 150, 4, 20, 89, false, 0, 11, 1);
                                showPercent = false;
                                break;
                            }
                            if (group > barGroup || group == barGroup && row > barRow) {
                                showPercent = false;
                                break;
                            }
                            spriteSheet.paintAnimFrame(graphics, bookFrames[group][row], 0, 22 + group * 39, 108 - row * 6, 0, 0, 0);
                        }
                        // A finished stack gets its value + 1 as a percentage above it.
                        if (showPercent) {
                            drawLabel(graphics, "" + (scores[group][testIndex] + 1) + "%",
                                    22 + group * 39, 108 - scores[group][testIndex] / 10 * 6 - 18, 1, 0, 1);
                        }
                    }
                    // Face: an average of 99 or more, else a single lowest group, else a single
                    // highest group, else neutral; the texts 133 + 2g and 134 + 2g then refer to
                    // that group.
                    if (average >= 99) {
                        setAnimation(faceAnim, 2);
                    } else if (lowestGroup >= 0) {
                        setAnimation(faceAnim, 0);
                    } else if (highestGroup >= 0) {
                        setAnimation(faceAnim, 2);
                    } else {
                        setAnimation(faceAnim, 1);
                    }
                    characterSprite.paintAnimFrame(graphics, faceAnim[0], faceAnim[1], 120, 146, 0, 0, 0);
                    // The comment waits a few frames; the left soft key opens the chart.
                    if (frameCount > 5) {
                        if (average >= 99) {
                            drawScrollingText(graphics, strings[117], 0, 6, 150, 4, 20, 89, false, 0, 11, 1, 43, 1);
                        } else if (lowestGroup >= 0) {
                            drawScrollingText(graphics, strings[133 + lowestGroup * 2], 0, 6, 150, 4, 20, 89, false, 0, 11, 1, 43, 1);
                        } else if (highestGroup >= 0) {
                            drawScrollingText(graphics, strings[134 + highestGroup * 2], 0, 6, 150, 4, 20, 89, false, 0, 11, 1, 43, 1);
                        } else {
                            drawScrollingText(graphics, strings[143], 0, 6, 150, 4, 20, 89, false, 0, 11, 1, 43, 1);
                        }
                    }
                    if (wasPressed(65536)) {
                        changeState(21);
                    }
                    drawSoftKeys(graphics, strings[54], null);
                    break;
                }
            case 10:
                {
                    graphics.drawImage(images[0], 0, 0, 0);
                    for (int item = 0; item < groupNames.length; item++) {
                        // Every group icon is drawn in its idle animation 5 + item, then the
                        // selected one again with animation number cursor on top.
                        menuSprite.paintAnimFrame(graphics, 5 + item, 0, 0, groupIconY[item], 0, 0, 0);
                        drawLabel(graphics, strings[groupNames[item]], groupLabelX[item] & 0xff, groupLabelY[item] & 0xff, 1, 0, 0);
                    }
                    menuSprite.paintAnimFrame(graphics, cursor, 0, 0, groupIconY[cursor], 0, 0, 0);
                    drawLabel(graphics, strings[groupNames[cursor]], groupLabelX[cursor] & 0xff, groupLabelY[cursor] & 0xff, 1, 0, 0);
                    drawSoftKeys(graphics, strings[55], strings[25]);
                    // 4098 is NUM8 or the bit for key codes -2 and 6, 65 is NUM2 or the bit for
                    // codes -1 and 1; the cursor wraps around the five groups with track 23.
                    if (wasPressed(4098)) {
                        playTrack(23);
                        cursor++;
                        if (cursor == 5) {
                            cursor = 0;
                        }
                        break;
                    }
                    if (wasPressed(65)) {
                        playTrack(23);
                        cursor--;
                        if (cursor < 0) {
                            cursor = 4;
                        }
                        break;
                    }
                    // 328192 covers fire, the left soft key and NUM5. On-screen order differs from
                    // data order: cursor 0, 1, 2, 3, 4 selects groups 2, 4, 0, 1, 3.
                    if (wasPressed(328192)) {
                        if (cursor == 0) {
                            groupIndex = 2;
                        } else if (cursor == 1) {
                            groupIndex = 4;
                        } else if (cursor == 3) {
                            groupIndex = 1;
                        } else if (cursor == 2) {
                            groupIndex = 0;
                        } else if (cursor == 4) {
                            groupIndex = 3;
                        }
                        // In debug mode the question list opens instead of the level choice.
                        if (debugMode != 0) {
                            changeState(20);
                            break;
                        }
                        changeState(16);
                        break;
                    }
                    if (wasPressed(131072)) {
                        returnToMenu = true;
                        changeState(15);
                    }
                    break;
                }
            case 11:
                // Phase 0 plays the hit animation (skipped after giving up), phase 1 the sliding
                // verdict popup; after it the next question is set up.
                if (subState == 0) {
                    if (gaveUp) {
                        Question.resultTime = System.currentTimeMillis();
                        subState = 1;
                        frameCount = 0;
                        break;
                    }
                    // drawHitPopup returns true once its last animation has wrapped.
                    if (drawHitPopup(graphics)) {
                        Question.resultTime = System.currentTimeMillis();
                        subState = 1;
                        frameCount = 0;
                    }
                    drawTimer(graphics);
                } else if (subState == 1) {
                    // False while the popup is still animating.
                    if (!drawResultPopup(graphics)) {
                        break;
                    }
                    // Single-slot runs: debug mode 2 replays the question until all its steps were
                    // shown, then the next slot of the list follows, and past the last slot the
                    // menu opens.
                    if (chosenSlot >= 0) {
                        if (debugMode == 2 && !allStepsShown) {
                            questions[currentQuestion].reset();
                            changeState(7);
                            break;
                        }
                        chosenSlot++;
                        if (chosenSlot == questionCounts[groupIndex]) {
                            changeState(15);
                            break;
                        }
                    }
                    // Waits for the AssetLoader thread that changeState(11) started for the next
                    // question.
                    if (AssetLoader.loading) {
                        break;
                    }
                    // A test ends after sessionQuestionCount questions; practice ends once time
                    // has run out.
                    currentQuestion++;
                    if (groupIndex == 5) {
                        if (currentQuestion == sessionQuestionCount) {
                            changeState(12);
                            break;
                        }
                    } else if (timeLeft == 0) {
                        changeState(19);
                        break;
                    }
                    if (groupIndex == 5) {
                        // A failed loader ends the run with its summary; otherwise sprites marked
                        // 0 are released, skipping index 0 and the last index, which every
                        // question uses.
                        if (!AssetLoader.succeeded) {
                            changeState(12);
                            break;
                        }
                        for (int i = 1; i < spritePaths.length - 1; i++) {
                            if (spriteFlags[i] == 0) {
                                sprites[i] = null;
                            }
                        }
                    } else {
                        if (!AssetLoader.succeeded) {
                            changeState(19);
                            break;
                        }
                        for (int i = 1; i < spritePaths.length - 1; i++) {
                            if (spriteFlags[i] == 0) {
                                sprites[i] = null;
                            }
                        }
                    }
                    // The next question starts. A test grants each question a fresh 20 units,
                    // practice keeps the running clock; questionTime is set again after the test
                    // reset so it matches the new timeLeft.
                    questions[currentQuestion].reset();
                    questionTime = timeLeft;
                    changeState(7);
                    if (groupIndex == 5) {
                        timeLeft = 20;
                        startTime = System.currentTimeMillis();
                        elapsedTime = 0L;
                    }
                    questionTime = timeLeft;
                }
                drawSoftKeys(graphics, strings[52], strings[53]);
                break;
            case 12:
                {
                    graphics.setClip(0, 0, 208, 208);
                    graphics.drawImage(images[0], 0, 0, 0);
                    drawLabel(graphics, strings[150], 52, 24, 4, 0, 0);
                    drawLabel(graphics, strings[151], 35, 42, 4, 0, 0);
                    // Grade from the test column: mean of value + 1, divided by 10 and capped at
                    // 9. Example: 49, 59, 39, 69, 89 give 310, average 62, grade 6, so frame 17
                    // and texts 158 and 168.
                    int total = 0;
                    for (int group = 0; group < 5; group++) {
                        total += scores[group][testIndex] + 1;
                    }
                    int average = total / 5;
                    int grade = average / 10;
                    if (grade > 9) {
                        grade = 9;
                    }
                    spriteSheet.paintAnimFrame(graphics, 11 + grade, 0, 104, 89, 0, 0, 0);
                    // Phase 0 waits until frameCount passes the average, phase 1 counts the
                    // percentage up, phase 2 shows the final value with comment and advice;
                    // frameCount rises twice per paint here, so the count moves in steps of 2.
                    if (subState == 0 && frameCount > total / 5) {
                        subState = 1;
                        setAnimation(faceAnim, 1);
                        frameCount = 0;
                    }
                    frameCount++;
                    if (subState == 1) {
                        if (frameCount < average) {
                            drawLabel(graphics, frameCount + "%", 127, 84, 4, 1, 0);
                            break;
                        }
                        subState = 2;
                    }
                    if (subState == 2) {
                        characterSprite.paintAnimFrame(graphics, faceAnim[0], faceAnim[1], 120, 146, 0, 0, 0);
                        drawLabel(graphics, average + "%", 127, 84, 4, 1, 0);
                        drawScrollingText(graphics, strings[152 + grade], 0, 6, 150, 4, 20, 89, false, 0, 11, 1, 43, 1);
                        drawTextBlock(graphics, strings[162 + grade], 0, 104, 125, 1, 20, 208, false, 0, 11, 0);
                        drawSoftKeys(graphics, strings[54], null);
                        // Fire, the left soft key or NUM5 continues to the book overview.
                        if (wasPressed(328192)) {
                            changeState(9);
                        }
                    }
                    break;
                }
            case 13:
                {
                    fillArea(graphics, 0, 0, 208, 208, 0);
                    // Debug id entry: the digits typed so far are shown, and the left soft key
                    // confirms them.
                    inputBuffer.delete(0, inputBuffer.length());
                    inputBuffer.append(inputValue);
                    drawLabel(graphics, inputBuffer.toString(), 104, 104, 1, 0, 0);
                    drawSoftKeys(graphics, strings[54], strings[25]);
                    if (wasPressed(131072)) {
                        returnToMenu = true;
                        changeState(15);
                    }
                    // handleNumberInput(false) returns the value only when the left soft key is
                    // pressed, -1 otherwise, so this runs once per confirmation.
                    if (handleNumberInput(false) > 0 && inputValue > 0) {
                        boolean found = false;
                        // Searches each group's slot table for the id; a match loads that single
                        // slot, and no match clears the entry and returns to the menu.
                        for (int group = 0; group < 5; group++) {
                            int slot = 0;
                            while (slot < slotTable[group].length / 6) {
                                if (getSlotId(slot, group) != inputValue) {
                                    slot++;
                                    continue;
                                }
                                found = true;
                                groupIndex = group;
                                chosenSlot = slot;
                                changeState(3);
                                break;
                            }
                        }
                        if (!found) {
                            clearInput();
                            returnToMenu = true;
                            changeState(15);
                        }
                    }
                    break;
                }
            case 14:
                {
                    // Profile entry. Phases: 0 name, 1 age, 2 choice between the two options, 3
                    // confirmation, 4 notice after an empty name or age.
                    graphics.drawImage(images[0], 0, 0, 0);
                    graphics.drawImage(images[1], 0, 208, 36);
                    characterSprite.paintAnimFrame(graphics, 1, 0, 120, 146, 0, 0, 0);
                    // The first three phases show an instruction; when the editor was opened from
                    // options (prevState 23) strings[84] is used for all of them.
                    if (subState < 3) {
                        spriteSheet.paintAnimFrame(graphics, subState, 0, 7, 0, 0, 0, 0);
                        if (prevState == 23) {
                            drawScrollingText(graphics, strings[84], 0, 4, 150, 4, 10, 92, false, 0, 11, 1, 43, 1);
                        } else if (subState == 0) {
                            drawScrollingText(graphics, strings[79], 0, 4, 150, 4, 10, 92, false, 0, 11, 1, 43, 1);
                        } else {
                            drawScrollingText(graphics, strings[80 + subState], 0, 4, 150, 4, 10, 92, false, 0, 11, 1, 43, 1);
                        }
                    } else {
                        spriteSheet.paintAnimFrame(graphics, 2, 0, 7, 0, 0, 0, 0);
                        if (subState == 3) {
                            drawTextBlock(graphics, strings[45], 0, 4, 153, 4, 10, 92, false, 0, 11, 1);
                        } else {
                            drawTextBlock(graphics, strings[83], 0, 4, 150, 4, 10, 92, false, 0, 11, 1);
                        }
                    }
                    drawLabel(graphics, strings[72], 51, 30, 4, 0, 0);
                    drawLabel(graphics, strings[73], 51, 54, 4, 0, 0);
                    drawLabel(graphics, strings[74], 51, 75, 4, 0, 0);
                    drawLabel(graphics, strings[75], 127, 98, 8, 0, 1);
                    drawLabel(graphics, strings[76], 127, 115, 8, 0, 1);
                    // Confirmation: fire, the left soft key or NUM5 saves only with a name and an
                    // age above 0; a start from the splash continues to the greeting (17), other
                    // starts to options. The bit for key codes -1 and 1 returns to the option
                    // choice.
                    if (subState == 3) {
                        drawLabel(graphics, playerName.toString(), 105, 32, 4, 0, 1);
                        if (playerAge > 0) {
                            drawLabel(graphics, String.valueOf(playerAge), 105, 54, 4, 0, 1);
                        }
                        spriteSheet.paintAnimFrame(graphics, 3, 0, 145, selectedField == 1 ? 107 : 89, 0, 0, 0);
                        spriteSheet.paintAnimFrame(graphics, 4, 0, 0, 115, 0, 0, 0);
                        drawLabel(graphics, strings[77], 43, 124, 1, 0, 0);
                        if (wasPressed(328192)) {
                            if (playerAge > 0 && playerName.length() > 0) {
                                if (prevState == 4) {
                                    changeState(17);
                                } else {
                                    changeState(23);
                                }
                                accessRecordStore(true);
                            }
                            break;
                        }
                        if (wasPressed(1)) {
                            subState = 2;
                        }
                    } else if (subState == 4) {
                        drawLabel(graphics, playerName.toString(), 105, 32, 4, 0, 1);
                        if (playerAge > 0) {
                            drawLabel(graphics, String.valueOf(playerAge), 105, 54, 4, 0, 1);
                        }
                        // Any key leaves the notice for the field that still needs input.
                        if (anyKeyPressed()) {
                            if (playerName.length() == 0) {
                                subState = 0;
                            } else {
                                subState = 1;
                            }
                        }
                    } else if (subState == 0) {
                        drawLabel(graphics, playerName.toString(), 105, 32, 4, 0, 1);
                        // The text cursor sits after the name; measureText leaves the name's width
                        // in textMetrics[1].
                        measureText(playerName.toString(), 0, 208, false, 1, Question.textMetrics);
                        byte cursorOffset = Question.textMetrics[1];
                        if (playerAge > 0) {
                            drawLabel(graphics, String.valueOf(playerAge), 105, 54, 4, 0, 1);
                        }
                        spriteSheet.paintAnimFrame(graphics, 3, 0, 145, selectedField == 1 ? 107 : 89, 0, 0, 0);
                        // The blinking cursor shows only while the name still has room for a
                        // letter.
                        if (frameCount % 10 < 6 && playerName.length() < 7) {
                            graphics.setColor(16777215);
                            graphics.fillRect(105 + cursorOffset, 32, 4, 7);
                        }
                        handleTextInput();
                        // 327690 covers fire, the left soft key and the bits for key codes -4/5
                        // and -2/6. An empty name shows the notice; otherwise age entry starts
                        // from the stored age, so age 34 resumes with inputIndex 2 and inputValue
                        // 34.
                        if (wasPressed(327690)) {
                            if (playerName.length() == 0) {
                                subState = 4;
                                break;
                            }
                            subState = 1;
                            if (playerAge == 0) {
                                clearInput();
                            } else {
                                inputIndex = playerAge > 9 ? 2 : 1;
                                inputValue = playerAge;
                            }
                        }
                    } else if (subState == 2) {
                        drawLabel(graphics, playerName.toString(), 105, 32, 4, 0, 1);
                        if (playerAge > 0) {
                            drawLabel(graphics, String.valueOf(playerAge), 105, 54, 4, 0, 1);
                        }
                        // The marker blinks on the option being chosen.
                        if (frameCount % 10 < 5) {
                            spriteSheet.paintAnimFrame(graphics, 3, 0, 145, selectedField == 1 ? 107 : 89, 0, 0, 0);
                        }
                        // The bit for codes -1 and 1 moves the marker from the second option to
                        // the first, or from the first back to age entry; the bit for codes -2 and
                        // 6 moves it down or, outside options, on to confirmation.
                        if (wasPressed(1)) {
                            if (selectedField == 1) {
                                selectedField = 0;
                            } else {
                                subState = 1;
                                if (playerAge == 0) {
                                    clearInput();
                                } else {
                                    inputIndex = playerAge > 9 ? 2 : 1;
                                    inputValue = playerAge;
                                }
                            }
                        } else if (wasPressed(2)) {
                            if (selectedField == 0) {
                                selectedField = 1;
                            } else if (prevState != 23) {
                                subState = 3;
                            }
                        } else if (wasPressed(328200)) {
                            if (prevState == 23) {
                                accessRecordStore(true);
                                changeState(23);
                            } else {
                                subState = 3;
                            }
                        }
                    } else if (subState == 1) {
                        drawLabel(graphics, playerName.toString(), 105, 32, 4, 0, 1);
                        spriteSheet.paintAnimFrame(graphics, 3, 0, 145, selectedField == 1 ? 107 : 89, 0, 0, 0);
                        byte cursorOffset = 0;
                        if (playerAge > 0) {
                            drawLabel(graphics, String.valueOf(playerAge), 105, 54, 4, 0, 1);
                            measureText(String.valueOf(playerAge), 0, 208, false, 1, Question.textMetrics);
                            cursorOffset = Question.textMetrics[1];
                        }
                        if (frameCount % 10 < 6) {
                            graphics.setColor(16777215);
                            graphics.fillRect(105 + cursorOffset, 54, 4, 7);
                        }
                        // The age updates live as digits are typed: at most two digits and no
                        // leading zero.
                        playerAge = handleNumberInput(true);
                        // Confirming an age of 0 shows the notice; the bit for codes -1 and 1
                        // returns to name entry and keeps the age typed.
                        if (wasPressed(327690)) {
                            playerAge = inputValue;
                            if (playerAge <= 0) {
                                subState = 4;
                                break;
                            }
                            subState = 2;
                            selectedField = 0;
                            clearInput();
                        } else if (wasPressed(1)) {
                            playerAge = inputValue;
                            subState = 0;
                            clearInput();
                        }
                    }
                    // Only an edit opened from options offers a cancel key, which reloads the
                    // saved profile and so discards the changes.
                    if (prevState == 23) {
                        drawSoftKeys(graphics, strings[54], strings[25]);
                    } else {
                        drawSoftKeys(graphics, strings[54], null);
                    }
                    if (prevState == 23 && wasPressed(131072)) {
                        accessRecordStore(false);
                        changeState(23);
                    }
                    break;
                }
            case 15:
                {
                    // NUM1, NUM9, NUM7, NUM3, star and pound in a row flip debugMode between 0 and
                    // 1; any other key restarts the sequence.
                    if (wasPressed(debugKeySequence[sequenceIndex])) {
                        if (sequenceIndex++ >= 5) {
                            if (debugMode == 0) {
                                debugMode = 1;
                            } else {
                                debugMode = 0;
                            }
                            sequenceIndex = 0;
                        }
                    } else if (anyKeyPressed()) {
                        sequenceIndex = 0;
                    }
                    currentMenu = promoEnabled ? mainMenuPromo : mainMenu;
                    graphics.drawImage(images[0], 0, 0, 0);
                    for (int item = 0; item < currentMenu.length; item++) {
                        // Each button gets animation 10 + 2 * position, +1 when selected; the
                        // promo entry at index 4 uses 26 and 27, and items after it take the ids
                        // of one position earlier, so they look as they do without the promo
                        // entry.
                        if (promoEnabled) {
                            if (item < 4) {
                                setAnimation(menuAnims[item], cursor == item ? 10 + item * 2 + 1 : 10 + item * 2);
                            } else if (item == 4) {
                                setAnimation(menuAnims[item], cursor == item ? 27 : 26);
                            } else {
                                setAnimation(menuAnims[item], cursor == item ? 10 + (item - 1) * 2 + 1 : 10 + (item - 1) * 2);
                            }
                        } else {
                            setAnimation(menuAnims[item], cursor == item ? 10 + item * 2 + 1 : 10 + item * 2);
                        }
                        advanceFrame(menuSprite, menuAnims[item]);
                    }
                    // Animations 28 and 29 are placed according to whether the cursor is on the
                    // first, second, a middle or the last item.
                    if (cursor == 0) {
                        menuSprite.paintAnimFrame(graphics, 29, 0, 104, 52 - frameCount % 2, 0, 0, 0);
                    } else if (cursor == 1) {
                        menuSprite.paintAnimFrame(graphics, 28, 0, 104, 52 - frameCount % 2, 0, 0, 0);
                        menuSprite.paintAnimFrame(graphics, 29, 0, 104, 103 - frameCount % 2, 0, 0, 0);
                    } else if (cursor < currentMenu.length - 1) {
                        menuSprite.paintAnimFrame(graphics, 28, 0, 104, 103 - frameCount % 2, 0, 0, 0);
                        menuSprite.paintAnimFrame(graphics, 29, 0, 104, 190 - frameCount % 2, 0, 0, 0);
                    } else {
                        menuSprite.paintAnimFrame(graphics, 28, 0, 104, 103 + frameCount % 2, 0, 0, 0);
                    }
                    // Rows 0 and 1 are fixed; the three lower rows show items 2 to 4 while the
                    // cursor is below 5, otherwise items cursor - 2 to cursor. Example: cursor 6
                    // shows items 4, 5 and 6.
                    menuSprite.paintAnimFrame(graphics, menuAnims[0][0], menuAnims[0][1], 32, menuButtonY[0], 0, 0, 0);
                    drawLabel(graphics, strings[currentMenu[0]], 104, menuLabelY[0], 1, 0, 0);
                    menuSprite.paintAnimFrame(graphics, menuAnims[1][0], menuAnims[1][1], 32, menuButtonY[1], 0, 0, 0);
                    drawLabel(graphics, strings[currentMenu[1]], 104, menuLabelY[1], 1, 0, 0);
                    for (int row = 0; row < 3; row++) {
                        if (cursor < 5) {
                            menuSprite.paintAnimFrame(graphics, menuAnims[2 + row][0], menuAnims[2 + row][1], 32, menuButtonY[2 + row], 0, 0, 0);
                            // The promo entry is drawn with palette 1 and a blinking marker until
                            // the promo screen has been visited.
                            if (promoEnabled && currentMenu[2 + row] == 56) {
                                drawLabel(graphics, strings[currentMenu[2 + row]], 104, menuLabelY[2 + row], 1, 1, 0);
                                if (!promoVisited && frameCount % 10 < 6 && promoEnabled) {
                                    menuSprite.paintAnimFrame(graphics, 30, 0, 183, menuLabelY[2 + row] + 3, 0, 0, 0);
                                }
                            } else {
                                drawLabel(graphics, strings[currentMenu[2 + row]], 104, menuLabelY[2 + row], 1, 0, 0);
                            }
                        } else {
                            menuSprite.paintAnimFrame(graphics, menuAnims[cursor - 2 + row][0], menuAnims[cursor - 2 + row][1], 32, menuButtonY[2 + row], 0, 0, 0);
                            if (promoEnabled && currentMenu[cursor - 2 + row] == 56) {
                                drawLabel(graphics, strings[currentMenu[cursor - 2 + row]], 104, menuLabelY[2 + row], 1, 1, 0);
                                if (!promoVisited && frameCount % 10 < 6 && promoEnabled) {
                                    menuSprite.paintAnimFrame(graphics, 30, 0, 183, menuLabelY[2 + row] + 3, 0, 0, 0);
                                }
                            } else {
                                drawLabel(graphics, strings[currentMenu[cursor - 2 + row]], 104, menuLabelY[2 + row], 1, 0, 0);
                            }
                        }
                    }
                    drawSoftKeys(graphics, strings[55], null);
                    // Character frame 21 + grade in the corner follows the latest test grade,
                    // computed as on the result screen; before any test the total is 0, giving
                    // grade 0.
                    int total = 0;
                    if (testIndex >= 0) {
                        for (int group = 0; group < 5; group++) {
                            total += scores[group][testIndex] + 1;
                        }
                    }
                    int average = total / 5;
                    int grade = average / 10;
                    if (grade > 9) {
                        grade = 9;
                    }
                    characterSprite.paintAnimFrame(graphics, 21 + grade, 0, 156, 1, 0, 0, 0);
                    // Selection may call changeState before this paint ends.
                    handleMenuInput();
                    break;
                }
            case 16:
                {
                    int unlocked;
                    // Unlocked levels follow the group's latest test score, one level per 20
                    // points; before any test column 0 is used. Example: 45 / 20 = 2 opens levels
                    // 1 to 3, the rest show ???.
                    if (testIndex < 0) {
                        unlocked = scores[groupIndex][0] / 20;
                    } else {
                        unlocked = scores[groupIndex][testIndex] / 20;
                    }
                    graphics.drawImage(images[0], 0, 0, 0);
                    menuSprite.paintAnimFrame(graphics, 10, 0, 0, 0, 0, 0, 0);
                    for (int item = 0; item < levelNames.length; item++) {
                        menuSprite.paintAnimFrame(graphics, 5 + item, 0, 0, levelIconY[item], 0, 0, 0);
                        drawLabel(graphics, unlocked < item ? "???" : strings[levelNames[item]], levelLabelX[item] & 0xff, levelLabelY[item] & 0xff, 1, 0, 0);
                    }
                    menuSprite.paintAnimFrame(graphics, cursor, 0, 0, levelIconY[cursor], 0, 0, 0);
                    drawLabel(graphics, strings[levelNames[cursor]], levelLabelX[cursor] & 0xff, levelLabelY[cursor] & 0xff, 1, 0, 0);
                    drawLabel(graphics, strings[44], 104, 11, 1, 0, 0);
                    drawSoftKeys(graphics, strings[55], strings[25]);
                    if (wasPressed(4098)) {
                        playTrack(23);
                        // The cursor stops at the last unlocked level and does not wrap.
                        if (cursor < unlocked) {
                            cursor++;
                        }
                        break;
                    }
                    if (wasPressed(65)) {
                        playTrack(23);
                        if (cursor > 0) {
                            cursor--;
                        }
                        break;
                    }
                    if (wasPressed(328192)) {
                        // Level 1 to 5 for points and slot choice, then loading.
                        practiceLevel = cursor + 1;
                        changeState(3);
                        break;
                    }
                    if (wasPressed(131072)) {
                        changeState(10);
                    }
                    break;
                }
            case 17:
                {
                    graphics.drawImage(images[0], 0, 0, 0);
                    graphics.drawImage(images[1], 21, 12, 0);
                    // The greeting replaces the marker *** in strings[50] with the player name, so
                    // that marker must be present in the text.
                    int namePos = strings[50].indexOf("***");
                    String greeting = strings[50].substring(0, namePos) + " " + playerName.toString()
                            + strings[50].substring(namePos + 3);
                    drawScrollingText(graphics, greeting + " " + strings[69], 0, 31, 26, 4, 10,
                            145, false, 0, 11, 1, 65, 1);
                    characterSprite.paintAnimFrame(graphics, 1, 0, 120, 146, 0, 0, 0);
                    if (frameCount % 10 < 5) {
                        drawLabel(graphics, strings[46], 4, 153, 4, 0, 1);
                    }
                    graphics.drawImage(images[2], 0, 191, 0);
                    drawSoftKeys(graphics, strings[54], strings[52]);
                    // Confirming starts a test (group 5); the right soft key returns to the menu.
                    if (wasPressed(328192)) {
                        groupIndex = 5;
                        changeState(3);
                        break;
                    }
                    if (wasPressed(131072)) {
                        changeState(15);
                    }
                    break;
                }
            case 18:
                {
                    fillArea(graphics, 0, 0, 208, 208, 0);
                    drawSoftKeys(graphics, strings[54], null);
                    // Debug score editor for the latest test column, so testIndex must be 0 or
                    // above; rows are 50 px apart and inputIndex marks the edited group.
                    graphics.setColor(8947848);
                    graphics.fillRect(0, 49 + inputIndex * 50, 208, 12);
                    drawLabel(graphics, "Society : ", 50, 50, 4, 0, 0);
                    drawLabel(graphics, "Logic : ", 50, 100, 4, 0, 0);
                    drawLabel(graphics, "Nature : ", 50, 150, 4, 0, 0);
                    drawLabel(graphics, "ArtsHistory : ", 50, 200, 4, 0, 0);
                    drawLabel(graphics, "Science : ", 50, 250, 4, 0, 0);
                    for (int group = 0; group < 5; group++) {
                        drawLabel(graphics, "" + scores[group][testIndex], 160, 50 + group * 50, 4, 0, 0);
                    }
                    if (wasPressed(65)) {
                        inputIndex--;
                        if (inputIndex < 0) {
                            inputIndex = 4;
                        }
                        break;
                    }
                    if (wasPressed(4098)) {
                        inputIndex++;
                        if (inputIndex == 5) {
                            inputIndex = 0;
                        }
                        break;
                    }
                    // While held, 260 (NUM4 or codes -3/2) lowers and 1032 (NUM6 or codes -4/5)
                    // raises the score by 1 per paint, kept within 0 to 99.
                    if (keyHeld(260)) {
                        scores[inputIndex][testIndex]--;
                        if (scores[inputIndex][testIndex] < 0) {
                            scores[inputIndex][testIndex] = 0;
                        }
                        break;
                    }
                    if (keyHeld(1032)) {
                        scores[inputIndex][testIndex]++;
                        if (scores[inputIndex][testIndex] > 99) {
                            scores[inputIndex][testIndex] = 99;
                        }
                        break;
                    }
                    if (wasPressed(65536)) {
                        returnToMenu = true;
                        changeState(15);
                    }
                    break;
                }
            case 19:
                {
                    graphics.drawImage(images[0], 0, 0, 0);
                    graphics.drawImage(images[1], 0, 0, 0);
                    graphics.drawImage(images[2], 0, 191, 0);
                    int correct = 0;
                    int wrong = 0;
                    // Counts right and wrong answers among the questions before currentQuestion;
                    // currentQuestion is then raised to at least 1 so the percentage never divides
                    // by zero.
                    for (int i = 0; i < currentQuestion; i++) {
                        if (resultFlags[i] == 1) {
                            correct++;
                        } else if (resultFlags[i] == 2) {
                            wrong++;
                        }
                    }
                    if (currentQuestion == 0) {
                        currentQuestion = 1;
                    }
                    drawLabel(graphics, strings[118], 98, 17, 1, 0, 0);
                    drawLabel(graphics, "" + correct, 141, 22, 4, 0, 1);
                    drawLabel(graphics, strings[119], 98, 39, 1, 0, 0);
                    drawLabel(graphics, "" + wrong, 141, 44, 4, 0, 1);
                    drawLabel(graphics, strings[120], 98, 62, 1, 0, 0);
                    drawLabel(graphics, "" + correct * 100 / currentQuestion + "%", 141, 67, 4,
                            0, 1);
                    drawLabel(graphics, strings[121], 35, 89, 4, 0, 0);
                    short score = groupScores[groupIndex];
                    // The score counter speeds up by decade: steps of 1 below 10, 10 below 100,
                    // 100 below 1000 and 1000 below 10000, plus paint's own increment each frame.
                    if (frameCount < 10) {
                        frameCount++;
                    } else if (frameCount < 100) {
                        frameCount += 10;
                    } else if (frameCount < 1000) {
                        frameCount += 100;
                    } else if (frameCount < 10000) {
                        frameCount += 1000;
                    }
                    numberSprite.palette = 2;
                    // Once the counter passes the score, the final score is drawn and phase 1
                    // shows the rank; numbers are centred in a 56 px box starting at x 51.
                    if (frameCount > score) {
                        subState = 1;
                        drawNumber(graphics, score, 51 + (56 - numberWidth(score)) / 2, 112, numberSprite, false);
                    } else {
                        int numberX = 51 + (56 - numberWidth(frameCount)) / 2;
                        drawNumber(graphics, frameCount, numberX, 112, numberSprite, false);
                    }
                    numberSprite.palette = 0;
                    if (subState == 1) {
                        int rank = 0;
                        // Rank from right answers: 11 or more gives 4, 9 to 10 gives 3, 6 to 8
                        // gives 2, 4 to 5 gives 1, fewer 0; it chooses badge frame 10 + rank and
                        // text 122 + rank.
                        if (correct > 10) {
                            rank = 4;
                        } else if (correct > 8) {
                            rank = 3;
                        } else if (correct > 5) {
                            rank = 2;
                        } else if (correct > 3) {
                            rank = 1;
                        } else if (correct >= 0) {
                            rank = 0;
                        }
                        numberSprite.paintAnimFrame(graphics, 10 + rank, 0, 136, 108, 0, 0, 0);
                        characterSprite.paintAnimFrame(graphics, 1, 0, 120, 146, 0, 0, 0);
                        // The text waits until the counter passes 10030; beyond 10000 only paint's
                        // own increment moves it, so this comes a short while after the count-up.
                        if (frameCount > 10030) {
                            drawScrollingText(graphics, strings[122 + rank], 0, 6, 150, 4, 20, 89, false, 0, 11, 1, 43, 1);
                        }
                        if (wasPressed(328192)) {
                            changeState(10);
                        }
                    }
                    drawSoftKeys(graphics, strings[54], null);
                    break;
                }
            case 20:
                {
                    fillArea(graphics, 0, 0, 208, 208, 16777215);
                    // Debug question list for groupIndex: title, then slot id and question text
                    // per row.
                    drawTextBlock(graphics, strings[30 + groupIndex], 0, 104, 6, 1, 1, 208, false, 0, 1, 0);
                    int rowY = 23;
                    int rows = 8;
                    for (int row = 0; row < 8; row++) {
                        int slot;
                        // The list shows 8 slots per page. rows shrinks on the last page, and the
                        // cursor is pulled back to it below, so it cannot go past the final entry.
                        if ((slot = row + listPage * 8) >= questionCounts[groupIndex]) {
                            // Rows stop at the first slot past the group's count.
                            rows = row;
                            break;
                        }
                        int textId;
                        String line;
                        // The text id is the record's first field; ids outside the common string
                        // table show the slot id only.
                        if ((textId = readTextId(questionData[groupIndex], slot)) >= 0 && textId < strings.length) {
                            line = getSlotId(slot, groupIndex) + " : " + strings[textId];
                        } else {
                            line = getSlotId(slot, groupIndex) + " : ";
                        }
                        if (row == cursor) {
                            graphics.setColor(65280);
                            graphics.fillRect(0, rowY + 1, 208, 11);
                        }
                        drawTextBlock(graphics, line, 0, 0, rowY, 4, 1, 208, false, 0, 1, 1);
                        rowY += 13;
                    }
                    // On a short last page the cursor is pulled back onto the last row shown.
                    if (cursor >= rows) {
                        cursor = rows - 1;
                    }
                    // Page counter: 20 slots give count / 8 + 1 = 3 pages, the last showing slots
                    // 16 to 19.
                    drawTextBlock(graphics, (listPage + 1) + "/" + (questionCounts[groupIndex] / 8 + 1), 0, 104,
                            179, 1, 1, 208, false, 0, 1, 1);
                    drawSoftKeys(graphics, strings[5], strings[25]);
                    // NUM7, NUM9, NUM7, NUM9 switches debugMode between 1 and 2; mode 2 makes
                    // state 11 replay a question step by step.
                    if (wasPressed(listKeySequence[sequenceIndex])) {
                        if (sequenceIndex++ >= 3) {
                            if (debugMode == 1) {
                                debugMode = 2;
                            } else {
                                debugMode = 1;
                            }
                            sequenceIndex = 0;
                        }
                    } else if (anyKeyPressed()) {
                        sequenceIndex = 0;
                    }
                    if (wasPressed(4098)) {
                        if (cursor < rows - 1) {
                            cursor++;
                        }
                        break;
                    }
                    if (wasPressed(65)) {
                        if (cursor > 0) {
                            cursor--;
                        }
                        break;
                    }
                    // 260 and 1032 change the page, kept within 0 to count / 8.
                    if (wasPressed(260)) {
                        if (listPage > 0) {
                            listPage--;
                        }
                        break;
                    }
                    if (wasPressed(1032)) {
                        if (listPage < questionCounts[groupIndex] / 8) {
                            listPage++;
                        }
                        break;
                    }
                    // Fire or NUM5 loads the chosen slot alone, starting from its first step.
                    if (wasPressed(262656)) {
                        chosenSlot = cursor + listPage * 8;
                        Question.stepIndex = 0;
                        changeState(3);
                        break;
                    }
                    if (wasPressed(131072)) {
                        changeState(10);
                    }
                    break;
                }
            case 21:
                // Chart phases: 0 to 4 one group on its colour, 5 all groups with a legend, 6 the
                // average, 7 the average with a comment; the screen opens in 7.
                if (subState >= 5) {
                    fillArea(graphics, 0, 0, 208, 208, 16777215);
                } else {
                    fillArea(graphics, 0, 0, 208, 208, colors[subState]);
                }
                graphics.drawImage(images[0], 0, 0, 0);
                if (subState >= 5) {
                    if (subState >= 6) {
                        drawLabel(graphics, strings[38], 104, 18, 1, 0, 1);
                        measureText(strings[38], 0, 208, false, 1, Question.textMetrics);
                        drawBarChart(graphics, 6);
                    } else {
                        drawLabel(graphics, strings[37], 104, 18, 1, 0, 1);
                        measureText(strings[37], 0, 208, false, 1, Question.textMetrics);
                        for (int group = 0; group < 5; group++) {
                            drawBarChart(graphics, group);
                        }
                    }
                } else {
                    drawLabel(graphics, strings[30 + subState], 104, 18, 1, 0, 1);
                    measureText(strings[30 + subState], 0, 208, false, 1, Question.textMetrics);
                    drawBarChart(graphics, subState);
                }
                // Animations 3 and 4 sit left and right of the title, spaced by its width from
                // measureText; the width is a byte and is read with & 0xff.
                characterSprite.paintAnimFrame(graphics, 3, 0, (208 - (Question.textMetrics[1] & 0xff)) / 2 - frameCount % 2 - 3, 16, 0, 0, 0);
                characterSprite.paintAnimFrame(graphics, 4, 0, (208 + (Question.textMetrics[1] & 0xff)) / 2 + frameCount % 2 + 5, 16, 0, 0, 0);
                if (subState == 7) {
                    if (prevState == 15) {
                        characterSprite.paintAnimFrame(graphics, 1, 0, 120, 146, 0, 0, 0);
                        drawScrollingText(graphics, strings[144], 0, 6, 150, 4, 20, 89, false, 0, 11, 1, 43, 1);
                    } else {
                        String comment;
                        // Compares the summed raw scores of this and the previous test: equal is
                        // neutral, and a change of more than 9 chooses the stronger text; the
                        // first test has no previous column to compare.
                        if (testIndex == 0) {
                            setAnimation(faceAnim, 1);
                            comment = strings[147];
                        } else {
                            int previousSum = 0;
                            int currentSum = 0;
                            for (int group = 0; group < 5; group++) {
                                previousSum += scores[group][testIndex - 1];
                                currentSum += scores[group][testIndex];
                            }
                            if (currentSum == previousSum) {
                                setAnimation(faceAnim, 1);
                                comment = strings[147];
                            } else if (currentSum < previousSum) {
                                setAnimation(faceAnim, 0);
                                if (previousSum - currentSum > 9) {
                                    comment = strings[149];
                                } else {
                                    comment = strings[148];
                                }
                            } else {
                                setAnimation(faceAnim, 2);
                                if (currentSum - previousSum > 9) {
                                    comment = strings[146];
                                } else {
                                    comment = strings[145];
                                }
                            }
                        }
                        characterSprite.paintAnimFrame(graphics, faceAnim[0], faceAnim[1], 120, 146, 0, 0, 0);
                        drawScrollingText(graphics, comment, 0, 6, 150, 4, 20, 89, false, 0, 11, 1, 43, 1);
                    }
                } else if (subState == 5) {
                    graphics.drawImage(images[1], 0, 136, 0);
                    drawLabel(graphics, strings[30], 40, 143, 4, 0, 1);
                    graphics.setColor(barColors[0]);
                    graphics.fillRect(34, 146, 4, 4);
                    drawLabel(graphics, strings[31], 116, 143, 4, 0, 1);
                    graphics.setColor(barColors[1]);
                    graphics.fillRect(110, 146, 4, 4);
                    drawLabel(graphics, strings[32], 40, 158, 4, 0, 1);
                    graphics.setColor(barColors[2]);
                    graphics.fillRect(34, 161, 4, 4);
                    drawLabel(graphics, strings[33], 116, 158, 4, 0, 1);
                    graphics.setColor(barColors[3]);
                    graphics.fillRect(110, 161, 4, 4);
                    drawLabel(graphics, strings[34], 40, 173, 4, 0, 1);
                    graphics.setColor(barColors[4]);
                    graphics.fillRect(34, 176, 4, 4);
                } else {
                    graphics.drawImage(images[1], 0, 136, 0);
                }
                // Opened from the menu the right soft key exits; after a test the left soft key
                // continues to the menu.
                if (prevState == 15 && subState != 7) {
                    drawSoftKeys(graphics, null, strings[25]);
                } else {
                    drawSoftKeys(graphics, strings[54], null);
                }
                // In phase 7 the left soft key only dismisses the comment, leaving the average
                // chart of phase 6.
                if (subState == 7) {
                    if (wasPressed(65536)) {
                        subState = 6;
                    }
                    break;
                }
                if (prevState == 15) {
                    if (wasPressed(131072)) {
                        changeState(15);
                    }
                } else if (wasPressed(65536)) {
                    changeState(15);
                }
                // 260 and 1032 cycle the series 0 to 6 with track 27.
                if (wasPressed(260)) {
                    playTrack(27);
                    subState--;
                    if (subState < 0) {
                        subState = 6;
                    }
                    break;
                }
                if (wasPressed(1032)) {
                    playTrack(27);
                    subState++;
                    if (subState == 7) {
                        subState = 0;
                    }
                }
                break;
            case 22:
                {
                    graphics.drawImage(images[0], 0, 0, 0);
                    graphics.drawImage(images[1], 0, 0, 0);
                    // Best practice points of group subState for the five levels; 260 and 1032
                    // change the group, wrapping over five groups.
                    drawLabel(graphics, strings[39 + subState], 104, 29, 1, 0, 0);
                    measureText(strings[39 + subState], 0, 208, false, 0, Question.textMetrics);
                    characterSprite.paintAnimFrame(graphics, 3, 0, (208 - (Question.textMetrics[1] & 0xff)) / 2 - frameCount % 2, 29, 0, 0, 0);
                    characterSprite.paintAnimFrame(graphics, 4, 0, (208 + (Question.textMetrics[1] & 0xff)) / 2 + frameCount % 2, 29, 0, 0, 0);
                    for (int level = 0; level < 5; level++) {
                        drawLabel(graphics, strings[64 + level], 57, highscoreRowY[level] & 0xff, 1, 0, 1);
                        drawLabel(graphics, "" + bestScores[subState][level], 129, highscoreRowY[level] & 0xff, 1, 0,
                                1);
                    }
                    drawSoftKeys(graphics, null, strings[25]);
                    if (wasPressed(260)) {
                        subState--;
                        if (subState < 0) {
                            subState = 4;
                        }
                        break;
                    }
                    if (wasPressed(1032)) {
                        subState++;
                        if (subState == 5) {
                            subState = 0;
                        }
                        break;
                    }
                    if (wasPressed(131072)) {
                        returnToMenu = true;
                        changeState(15);
                    }
                    break;
                }
            case 23:
                {
                    graphics.drawImage(images[0], 0, 0, 0);
                    graphics.drawImage(images[1], 0, 208, 36);
                    menuSprite.paintAnimFrame(graphics, 32, 0, 16, 0, 0, 0, 0);
                    // Options menu; sound and music labels carry their state, items 28 px apart.
                    currentMenu = optionsMenu;
                    drawSoftKeys(graphics, strings[55], strings[25]);
                    drawLabel(graphics, strings[20], 104, 37, 1, 0, 0);
                    for (int item = 0; item < optionsMenu.length; item++) {
                        String label = strings[optionsMenu[item]];
                        if (optionsMenu[item] == 9) {
                            label = label + (soundOff ? strings[12] : strings[11]);
                        } else if (optionsMenu[item] == 10) {
                            label = label + (musicOff ? strings[12] : strings[11]);
                        }
                        if (item == cursor) {
                            menuSprite.paintAnimFrame(graphics, 34, 0, 42, 57 + item * 28, 0, 0, 0);
                        } else {
                            menuSprite.paintAnimFrame(graphics, 33, 0, 44, 59 + item * 28, 0, 0, 0);
                        }
                        drawLabel(graphics, label, 104, 63 + item * 28, 1, 0, 0);
                    }
                    handleMenuInput();
                    if (wasPressed(131072)) {
                        returnToMenu = true;
                        changeState(15);
                    }
                    break;
                }
            case 24:
                {
                    // Translates the pressed key bits into the value PromoScreen.update takes;
                    // when it returns true the promo ends and the menu reopens.
                    int key = 0;
                    if (wasPressed(65)) {
                        key = 21;
                    } else if (wasPressed(4098)) {
                        key = 32;
                    } else if (wasPressed(260)) {
                        key = 23;
                    } else if (wasPressed(1032)) {
                        key = 24;
                    } else if (wasPressed(328192)) {
                        key = 25;
                    } else if (wasPressed(131072)) {
                        key = 26;
                    }
                    boolean done = PromoScreen.update(key);
                    PromoScreen.paint(graphics);
                    if (done) {
                        changeState(15);
                    }
                    break;
                }
            case 25:
                {
                    fillArea(graphics, 0, 0, 208, 208, 12303291);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 208, 20);
                    graphics.fillRect(0, 188, 208, 20);
                    // Start-up text held for 3 seconds after loadGameData set startTime; a clock
                    // reading not after startTime ends it too. The sound question follows.
                    drawTextBlock(graphics, strings[1], 0, 104, 40, 1, 100, 208, true, 0, 11, 1);
                    if (System.currentTimeMillis() - startTime <= 3000L && System.currentTimeMillis() > startTime) {
                        break;
                    }
                    confirmText = 14;
                    changeState(2);
                    break;
                }
            default:
                break;
        }
        // changeState zeroes frameCount, so a screen entered during this paint starts its first
        // frame at 1.
        frameCount++;
    }

    private static void drawLevelView(Graphics graphics) {
        // Background, question and timer; the pause state omits the question. In debug mode
        // holding pound (32768) draws the question with draw(true, 2).
        graphics.drawImage(images[0], 0, 0, 0);
        if (state != 8) {
            if (debugMode != 0 && keyHeld(32768)) {
                questions[currentQuestion].draw(graphics, true, 2);
            } else {
                questions[currentQuestion].draw(graphics, false, 0);
            }
        }
        drawTimer(graphics);
        // Clears the loaded flag on the first level draw.
        if (levelLoaded) {
            levelLoaded = false;
        }
    }

    private static void resetLevel() {
        // Prepares the first question of a run: a test gives 20 units and copies the test column
        // into sessionScores, practice gives 60 units for the whole run and a fresh result list;
        // all group points start at 0.
        currentQuestion = 0;
        questions[currentQuestion].reset();
        startTime = System.currentTimeMillis();
        elapsedTime = 0L;
        if (groupIndex == 5) {
            timeLeft = 20;
            for (int group = 0; group < 5; group++) {
                sessionScores[group] = scores[group][testIndex];
            }
        } else {
            timeLeft = 60;
            resultFlags = new byte[150];
        }
        questionTime = timeLeft;
        for (int group = 0; group < 5; group++) {
            groupScores[group] = 0;
        }
    }

    private static void clearLevelAssets() {
        // Frees questions, sprites and the background, and clears the in-use byte 5 of every slot
        // so slots can be claimed again; answer states in byte 4 stay.
        for (int i = 0; i < spriteFlags.length; i++) {
            spriteFlags[i] = -1;
        }
        for (int i = 0; i < sessionQuestionCount; i++) {
            questions[i] = null;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        for (int group = 0; group < slotTable.length; group++) {
            if (slotTable[group] != null) {
                for (int slot = 0; slot < slotTable[group].length / 6; slot++) {
                    slotTable[group][slot * 6 + 5] = 0;
                }
            }
        }
        images[0] = null;
    }

    private static void updateTimer() {
        // The question updates on every play frame; after that the timer stays frozen in debug
        // mode.
        questions[currentQuestion].update();
        if (debugMode != 0) {
            return;
        }
        if (state == 7) {
            lastTimeLeft = timeLeft;
        }
        if (groupIndex == 5) {
            // Example: 3600 ms of practice play gives 60 - 3600 / 250 = 60 - 14 = 46 units; values
            // below 0 are clamped.
            timeLeft = 20 - (int) (elapsedTime / 250L);
        } else {
            timeLeft = 60 - (int) (elapsedTime / 250L);
        }
        if (timeLeft < 0) {
            timeLeft = 0;
        }
    }

    public final void run() {
        // Each call draws one frame, sleeps 20 ms and queues itself on the event thread with
        // callSerially, so the loop lasts until exitRequested; the frame's time, sleep included,
        // adds to elapsedTime only in play.
        frameStart = System.currentTimeMillis();
        if (!exitRequested) {
            if (!hidden) {
                repaint();
            }
            try {
                Thread.sleep(20L);
                Display.getDisplay(GloftCOSE.instance).callSerially(this);
            } catch (Exception ex) {}
            if (state == 7 && timerRunning) {
                elapsedTime += System.currentTimeMillis() - frameStart;
            }
            // A promo URL request ends the loop and hands the URL to platformRequest.
            if (PromoScreen.requestUrl != null) {
                exitRequested = true;
                try {
                    GloftCOSE.instance.platformRequest(PromoScreen.requestUrl);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
        } else {
            // Reached on the first call after an exit request.
            GloftCOSE.instance.destroyApp(true);
        }
    }

    public final void hideNotify() {
        // During play or results the game switches to pause and remembers the state; elsewhere the
        // music id is kept and both tracks stop. A hide during loading makes loading end in pause.
        if (GloftCOSE.gameScreen != null) {
            if (state == 3) {
                pauseAfterLoad = true;
            }
            if (state != 7 && state != 11) {
                pausedMusic = currentMusic;
                stopTrack(currentMusic);
                stopTrack(currentSfx);
            } else {
                resumeState = state;
                changeState(8);
            }
            hidden = true;
        }
    }

    public final void showNotify() {
        // Music stopped by hideNotify resumes only outside pause, promo and loading, and not on
        // the main menu or chart, where soundInterrupted is cleared first.
        cursor = 0;
        hidden = false;
        if (state != 8 && state != 24 && state != 3 && prevState != 8) {
            if (state == 15 || state == 21) {
                soundInterrupted = false;
            }
            if (soundInterrupted) {
                playTrack(pausedMusic);
                pausedMusic = 0;
            }
        }
    }

    static void resetKeys() {
        // Clears all key state so no press carries over.
        keysHeld = 0;
        keysPressed = 0;
        keysDoubled = 0;
        lastPressed = 0;
        pressTimer = 0;
        keysRaw = 0;
    }

    // Derives the newly pressed and double-pressed keys from the raw key bits.
    private static void checkKeystate() {
        // keysPressed keeps only bits that were up at the last paint. The same press again within
        // 4 paints sets keysDoubled: press NUM5, release, press again 2 paints later and
        // keysDoubled becomes 512.
        int raw = keysRaw;
        keysPressed = ~keysHeld & raw;
        keysHeld = raw;
        pressTimer++;
        if (keysPressed != 0) {
            if (lastPressed != 0 && pressTimer < 4 && lastPressed == keysPressed) {
                keysDoubled = keysPressed;
                lastPressed = 0;
                return;
            }
            pressTimer = 0;
            keysDoubled = 0;
            lastPressed = keysPressed;
            return;
        }
        if (keysDoubled != 0) {
            keysDoubled = 0;
        }
    }

    /**
     * True while any bit of mask is held; tested each paint, so held actions repeat every frame.
     */
    static boolean keyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    private static boolean anyKeyPressed() {
        return keysPressed != 0;
    }

    /**
     * Masks combine several keys; 65 is true for NUM2 or for the bit of key codes -1 and 1.
     */
    static boolean wasPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /**
     * The key callbacks only update keysRaw, and paint reads it, so a press and release between
     * two paints is not seen.
     */
    protected final void keyPressed(int keyCode) {
        int bit = getKeyBit(keyCode);
        keysRaw |= bit;
    }

    protected final void keyReleased(int keyCode) {
        keysRaw &= ~getKeyBit(keyCode);
    }

    // Maps a device key code to the game's key bit.
    private static int getKeyBit(int keyCode) {
        // Each direction and soft key has a negative code and a small positive code; number keys
        // and star and pound use the Canvas constants, and unknown codes give 0, which no mask
        // matches.
        switch (keyCode) {
            case -7:
            case 22:
                return 131072;
            case -6:
            case 21:
                return 65536;
            case -5:
            case 20:
                return 262144;
            case -4:
            case 5:
                return 8;
            case -3:
            case 2:
                return 4;
            case -2:
            case 6:
                return 2;
            case -1:
            case 1:
                return 1;
            case Canvas.KEY_POUND:
                return 32768;
            case Canvas.KEY_STAR:
                return 16384;
            case Canvas.KEY_NUM0:
                return 16;
            case Canvas.KEY_NUM1:
                return 32;
            case Canvas.KEY_NUM2:
                return 64;
            case Canvas.KEY_NUM3:
                return 128;
            case Canvas.KEY_NUM4:
                return 256;
            case Canvas.KEY_NUM5:
                return 512;
            case Canvas.KEY_NUM6:
                return 1024;
            case Canvas.KEY_NUM7:
                return 2048;
            case Canvas.KEY_NUM8:
                return 4096;
            case Canvas.KEY_NUM9:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Slot id from the first two bytes of the six-byte entry.
     */
    static int getSlotId(int slot, int group) {
        return readUnsignedShort(slotTable[group], slot * 6);
    }

    static int findSlotValue(int id) {
        // Returns byte 3 (the highest-level byte) of the entry with this id, or 100 when none; in
        // a test question i belongs to group i % 5, matching how loadAllSlots assigns them.
        int group;
        if (groupIndex == 5) {
            group = currentQuestion % 5;
        } else {
            group = groupIndex;
        }
        for (int slot = 0; slot < slotTable[group].length / 6; slot++) {
            if (readUnsignedShort(slotTable[group], slot * 6) == id) {
                return slotTable[group][slot * 6 + 3];
            }
        }
        return 100;
    }

    // Marks the nth free slot with the given answer state that fits the level and returns its index.
    private static int claimSlot(int nth, int answerState, int group, boolean anyLevel) {
        // Applies the same fit rule as findSlot and takes the nth fitting free slot with this
        // answer state, counting from 1, setting byte 5 to 5 to mark it in use.
        for (int slot = 0; slot < questionCounts[group]; slot++) {
            // Level bytes are one above the 0 to 99 score scale, hence the - 1.
            int lowest = slotTable[group][slot * 6 + 2] - 1;
            int highest = slotTable[group][slot * 6 + 3] - 1;
            boolean fits;
            // A test wants the group's current score inside the range; practice level L wants the
            // range to cover (L - 1) * 20 to L * 20 - 1, so level 2 needs 20 to 39, and anyLevel
            // only needs it to reach L * 20 - 1.
            if (groupIndex == 5) {
                fits = lowest <= scores[group][testIndex] && highest >= scores[group][testIndex];
            } else if (anyLevel) {
                fits = highest >= practiceLevel * 20 - 1;
            } else {
                fits = lowest <= (practiceLevel - 1) * 20 && highest >= practiceLevel * 20 - 1;
            }
            if (fits && slotTable[group][slot * 6 + 4] == answerState && slotTable[group][slot * 6 + 5] == 0 && --nth == 0) {
                slotTable[group][slot * 6 + 5] = 5;
                return slot;
            }
        }
        return -1;
    }

    static int findSlot(int group) {
        // Starts with the strict level fit.
        return findSlot(group, false);
    }

    // Picks a random fitting slot, preferring unanswered ones over wrongly and rightly answered ones.
    private static int findSlot(int group, boolean anyLevel) {
        // Counts free fitting slots whose answer state is 0, 1 or anything else, then claims a
        // random one from the first non-empty bucket in that order; practice retries once with the
        // looser anyLevel fit, and -1 means nothing fits.
        int unanswered = 0;
        int answeredOnce = 0;
        int others = 0;
        for (int slot = 0; slot < questionCounts[group]; slot++) {
            int lowest = slotTable[group][slot * 6 + 2] - 1;
            int highest = slotTable[group][slot * 6 + 3] - 1;
            boolean fits;
            if (groupIndex == 5) {
                fits = lowest <= scores[group][testIndex] && highest >= scores[group][testIndex];
            } else if (anyLevel) {
                fits = highest >= practiceLevel * 20 - 1;
            } else {
                fits = lowest <= (practiceLevel - 1) * 20 && highest >= practiceLevel * 20 - 1;
            }
            if (fits) {
                if (slotTable[group][slot * 6 + 4] == 0 && slotTable[group][slot * 6 + 5] == 0) {
                    unanswered++;
                } else if (slotTable[group][slot * 6 + 4] == 1 && slotTable[group][slot * 6 + 5] == 0) {
                    answeredOnce++;
                } else if (slotTable[group][slot * 6 + 5] == 0) {
                    others++;
                }
            }
        }
        int result = -1;
        if (unanswered > 0) {
            // nth lies between 1 and the count, so claimSlot meets a match among the slots counted
            // here.
            result = claimSlot(Question.nextInt(1, unanswered), 0, group, anyLevel);
        } else if (answeredOnce > 0) {
            result = claimSlot(Question.nextInt(1, answeredOnce), 1, group, anyLevel);
        } else if (others > 0) {
            result = claimSlot(Question.nextInt(1, others), 2, group, anyLevel);
        } else if (groupIndex != 5 && !anyLevel) {
            result = findSlot(group, true);
        }
        return result;
    }

    private static void loadSelectedSlot() {
        // A non-negative chosenSlot means one specific slot was chosen from the debug list
        // or id lookup, so only that single question is loaded.
        if (chosenSlot >= 0) {
            loadSlot(questionData[groupIndex], chosenSlot, 0, groupIndex);
            sessionQuestionCount = 1;
            return;
        }
        // A test loads 20 questions across all groups.
        if (groupIndex == 5) {
            sessionQuestionCount = 20;
            loadAllSlots();
            return;
        }
        int slot;
        // Practice claims one slot into questions[0]; if none fits nothing is loaded.
        if ((slot = findSlot(groupIndex)) >= 0) {
            loadSlot(questionData[groupIndex], slot, 0, groupIndex);
        }
    }

    static void loadSlot(byte[] data, int slot, int target, int group) {
        // A record starts where the previous one ends (0 for slot 0) and runs to its own end
        // offset, counted from the body after the 2 + 4N byte header. Example N = 3, end offsets
        // 40 and 95: slot 1 starts at 40, is 55 bytes, and lies at byte 54.
        int start = slot == 0 ? 0 : readInt(data, (slot - 1) * 4 + 2);
        int length = readInt(data, slot * 4 + 2) - (slot == 0 ? 0 : start);
        int offset = start + (readUnsignedShort(data, 0) * 4 + 2);
        ByteArrayInputStream stream = new ByteArrayInputStream(data, offset, length);
        DataInputStream in = new DataInputStream(stream);
        questions[target] = new Question();
        // In a test the record belongs to group, in practice to groupIndex; the question is
        // decoded with its slot id and that group.
        if (groupIndex == 5) {
            questions[target].load(in, getSlotId(slot, group), group);
            return;
        }
        questions[target].load(in, getSlotId(slot, groupIndex), groupIndex);
    }

    private static int readTextId(byte[] data, int slot) {
        // The first two bytes of a record are its text id.
        int start = slot == 0 ? 0 : readInt(data, (slot - 1) * 4 + 2);
        return readUnsignedShort(data, start + (readUnsignedShort(data, 0) * 4 + 2));
    }

    private static void loadAllSlots() {
        // Question i is taken from group i % 5 so groups alternate; a group without a fitting slot
        // leaves no entry, later questions move up, and a total under 20 is printed.
        int loaded = 0;
        for (int i = 0; i < sessionQuestionCount; i++) {
            int group = i % 5;
            int slot;
            if ((slot = findSlot(group)) >= 0) {
                loadSlot(questionData[group], slot, loaded, group);
                loaded++;
            }
        }
        if (loaded != sessionQuestionCount) {
            System.out.println("error: not 20");
        }
    }

    private static void fillArea(Graphics graphics, int x, int y, int width, int height, int color) {
        // The clip stays set to the filled area, so later drawing in the same paint is confined to
        // it.
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void drawSoftKeys(Graphics graphics, String left, String right) {
        // A null label draws neither button nor text; labels sit at x 20 on the left and 188 on
        // the right.
        if (left != null) {
            graphics.drawImage(buttonImage, 0, 193, 0);
        }
        drawLabel(graphics, left, 20, 195, 1, 0, 1);
        if (right != null) {
            graphics.drawImage(buttonImage, 208, 193, 24);
        }
        drawLabel(graphics, right, 188, 195, 1, 0, 1);
    }

    private static void drawProgressBar(Graphics graphics) {
        // Shows frame loadStep / 10 of the bar; right after a load restarts (previous step
        // non-zero, now 0) the last frame is shown.
        if (prevLoadStep != 0 && loadStep == 0) {
            progressFrame = spriteSheet.animFrameCounts[0] - 1;
        } else {
            progressFrame = loadStep / 10;
        }
        spriteSheet.paintAnimFrame(graphics, 0, progressFrame, 0, 0, 0, 0, 0);
        prevLoadStep = loadStep;
        drawLabel(graphics, strings[29], 104, 120, 1, 0, 0);
        spriteSheet.paintAnimFrame(graphics, 1, loadStep / 10 - 1, 0, 0, 0, 0, 0);
        // At 100 the level is reset and play or pause begins; once the state has changed the hint
        // sprite replaces the bar sprite.
        if (loadStep >= 100) {
            loadStep = 100;
            resetLevel();
            if (pauseAfterLoad) {
                changeState(8);
            } else {
                changeState(7);
            }
        }
        if (state != 3) {
            spriteSheet = null;
            spriteSheet = loadSprite("/hint.bsprite");
        }
    }

    private static void drawPopupFrame(Graphics graphics, int mode) {
        // Sets Question.showingResult and redraws the question with draw(true, mode).
        Question.showingResult = true;
        graphics.drawImage(images[0], 0, 0, 0);
        questions[currentQuestion].draw(graphics, true, mode);
    }

    private static boolean drawResultPopup(Graphics graphics) {
        // A wrong answer without giving up gets no popup. Otherwise the popup slides in from the
        // right, x = 208 - 20 * timer, so step 4 reaches x 128; it is drawn only for timer values
        // below 5, and true comes when its animation wraps.
        if (!Question.answeredCorrectly && !gaveUp) {
            return true;
        }
        if (!Question.answeredCorrectly) {
            int text;
            // Text 130 when time ran out, 131 for giving up.
            if (timeLeft == 0) {
                text = 130;
            } else {
                text = 131;
            }
            setAnimation(popupAnim, 64);
            if (popupAnim[2] < 5) {
                buttonsSprite.paintAnimFrame(graphics, popupAnim[0], popupAnim[1], 208 - 20 * popupAnim[2], 104, 0, 0, 0);
                drawLabel(graphics, strings[text], 208 - 20 * popupAnim[2] + 10, 92, 4, 0, 0);
            }
            if (advanceFrame(buttonsSprite, popupAnim)) {
                gaveUp = false;
                return true;
            }
        } else {
            int text;
            // Units used choose the praise: under 5 text 127, over 15 text 129, 11 to 15 text 128,
            // 5 to 10 text 132.
            if (questionTime < 5) {
                text = 127;
            } else if (questionTime > 15) {
                text = 129;
            } else if (questionTime > 10) {
                text = 128;
            } else {
                text = 132;
            }
            setAnimation(popupAnim, 62);
            if (popupAnim[2] < 5) {
                buttonsSprite.paintAnimFrame(graphics, popupAnim[0], popupAnim[1], 208 - 20 * popupAnim[2], 104, 0, 0, 0);
                drawLabel(graphics, strings[text], 208 - 20 * popupAnim[2] + 10, 92, 4, 0, 0);
            }
            if (advanceFrame(buttonsSprite, popupAnim)) {
                return true;
            }
        }
        return false;
    }

    private static boolean drawHitPopup(Graphics graphics) {
        // Sets answerState 2 on the question, the value state 7 requires before its give-up key
        // works.
        graphics.setClip(0, 0, 208, 208);
        questions[currentQuestion].answerState = 2;
        if (Question.answeredCorrectly) {
            // Questions of type 2 with a result animation play it on their answer sprite first; it
            // runs once, then the idle animation takes over and resultAnim is set to -1.
            if (questions[currentQuestion].type == 2 && questions[currentQuestion].resultAnim >= 0) {
                setAnimation(answerAnim, questions[currentQuestion].resultAnim);
                questions[currentQuestion].drawAnswer(graphics);
                if (!advanceFrame(sprites[questions[currentQuestion].answerSprite], answerAnim)) {
                    return false;
                }
                setAnimation(answerAnim, questions[currentQuestion].idleAnim);
                questions[currentQuestion].resultAnim = -1;
            }
            // Then mainAnim, set by changeState(11), runs on the buttons sprite; true when it
            // wraps.
            drawPopupFrame(graphics, 1);
            return advanceFrame(buttonsSprite, mainAnim);
        }
        // A wrong answer first runs the wrong animation with mode 0 until it wraps, returning
        // false meanwhile; then animation 6 runs as for a right answer.
        if (showWrongAnim) {
            drawPopupFrame(graphics, 0);
            if (advanceFrame(buttonsSprite, mainAnim)) {
                showWrongAnim = false;
            }
            return false;
        }
        if (questions[currentQuestion].type == 2 && questions[currentQuestion].resultAnim >= 0) {
            setAnimation(answerAnim, questions[currentQuestion].resultAnim);
            questions[currentQuestion].drawAnswer(graphics);
            if (!advanceFrame(sprites[questions[currentQuestion].answerSprite], answerAnim)) {
                return false;
            }
            setAnimation(answerAnim, questions[currentQuestion].idleAnim);
            questions[currentQuestion].resultAnim = -1;
        }
        setAnimation(mainAnim, 6);
        drawPopupFrame(graphics, 1);
        return advanceFrame(buttonsSprite, mainAnim);
    }

    private static void drawTimer(Graphics graphics) {
        // The timer blinks in palette 1 during its last 10 test units or 20 practice units; a tick
        // (track 26) plays when the value changed in a blink-on frame of play.
        graphics.setClip(0, 0, 208, 208);
        boolean warning;
        if (groupIndex == 5 && timeLeft <= 10) {
            warning = true;
        } else if (groupIndex != 5 && timeLeft <= 20) {
            warning = true;
        } else {
            warning = false;
        }
        if (warning && frameCount % 10 < 5) {
            numberSprite.palette = 1;
            if (lastTimeLeft != timeLeft && state == 7) {
                playTrack(26);
            }
        } else {
            numberSprite.palette = 0;
        }
        numberSprite.paintAnimFrame(graphics, 15, 0, 79, 0, 0, 0, 0);
        // Centred in a 28 px box starting at x 91.
        drawNumber(graphics, timeLeft, 91 + (28 - numberWidth(timeLeft)) / 2, 2, numberSprite, false);
    }

    private static void drawNumber(Graphics graphics, int value, int x, int y, Sprite sprite, boolean suffix) {
        // Digits are sprite frames 0 to 9 drawn left to right with 1 px gaps, and suffix adds
        // frame 10 after them; values of 10000 or more draw nothing.
        int width = 0;
        if (value < 10) {
            sprite.paintAnimFrame(graphics, value, 0, x, y, 0, 0, 0);
            width = sprite.getFrameWidth(value) + 1;
        } else if (value < 100) {
            int tens = value / 10;
            sprite.paintAnimFrame(graphics, tens, 0, x, y, 0, 0, 0);
            int offset = sprite.getFrameWidth(tens) + 1;
            int ones = value % 10;
            sprite.paintAnimFrame(graphics, ones, 0, x + offset, y, 0, 0, 0);
            width = offset + (sprite.getFrameWidth(ones) + 1);
        } else if (value < 1000) {
            int hundreds = value / 100;
            sprite.paintAnimFrame(graphics, hundreds, 0, x, y, 0, 0, 0);
            int offset = sprite.getFrameWidth(hundreds) + 1;
            int tens = value % 100 / 10;
            sprite.paintAnimFrame(graphics, tens, 0, x + offset, y, 0, 0, 0);
            int offset2 = offset + (sprite.getFrameWidth(tens) + 1);
            int ones = value % 10;
            sprite.paintAnimFrame(graphics, ones, 0, x + offset2, y, 0, 0, 0);
            width = offset2 + (sprite.getFrameWidth(ones) + 1);
        } else if (value < 10000) {
            int thousands = value / 1000;
            sprite.paintAnimFrame(graphics, thousands, 0, x, y, 0, 0, 0);
            int offset = sprite.getFrameWidth(thousands) + 1;
            int hundreds = value % 1000 / 100;
            sprite.paintAnimFrame(graphics, hundreds, 0, x + offset, y, 0, 0, 0);
            int offset2 = offset + (sprite.getFrameWidth(hundreds) + 1);
            int tens = value % 100 / 10;
            sprite.paintAnimFrame(graphics, tens, 0, x + offset2, y, 0, 0, 0);
            int offset3 = offset2 + (sprite.getFrameWidth(tens) + 1);
            int ones = value % 10;
            sprite.paintAnimFrame(graphics, ones, 0, x + offset3, y, 0, 0, 0);
            width = offset3 + (sprite.getFrameWidth(ones) + 1);
        }
        if (suffix) {
            sprite.paintAnimFrame(graphics, 10, 0, x + width, y, 0, 0, 0);
        }
    }

    private static int numberWidth(int value) {
        // Width as drawNumber lays it out; a zero digit counts only after a non-zero higher digit.
        // Example 305: 3, then 0 because a digit precedes it, then 5, each plus 1 px.
        int thousands = value / 1000;
        int width = 0;
        if (thousands > 0) {
            width = numberSprite.getFrameWidth(thousands) + 1;
        }
        int hundreds;
        if ((hundreds = value % 1000 / 100) > 0 || hundreds == 0 && width > 0) {
            width += numberSprite.getFrameWidth(hundreds) + 1;
        }
        int tens;
        if ((tens = value % 100 / 10) > 0 || tens == 0 && width > 0) {
            width += numberSprite.getFrameWidth(tens) + 1;
        }
        int ones = value % 10;
        return width + (numberSprite.getFrameWidth(ones) + 1);
    }

    // Draws one group's score history, or the average of all groups when series is 6.
    private static void drawBarChart(Graphics graphics, int series) {
        // Points lie 13 px apart from x 34 at y = 120 - score * 13 / 20, so 0 maps to y 120 and 99
        // to y 56; the average series uses the integer mean of the five groups.
        if (series == 6) {
            graphics.setColor(0);
        } else {
            graphics.setColor(barColors[series]);
        }
        // With a single test only one dot is drawn, at x 32.
        if (testIndex == 0) {
            if (series == 6) {
                int sum = 0;
                for (int group = 0; group < 5; group++) {
                    sum += scores[group][0];
                }
                graphics.fillRect(32, 120 - sum / 5 * 13 / 20 - 2, 4, 4);
                return;
            }
            graphics.fillRect(32, 120 - scores[series][0] * 13 / 20 - 2, 4, 4);
            return;
        }
        // Each pair of consecutive tests gets two dots and a joining line.
        for (int test = 0; test < testIndex; test++) {
            int from;
            int to;
            if (series == 6) {
                int fromSum = 0;
                int toSum = 0;
                for (int group = 0; group < 5; group++) {
                    fromSum += scores[group][test];
                    toSum += scores[group][test + 1];
                }
                from = fromSum / 5;
                to = toSum / 5;
            } else {
                from = scores[series][test];
                to = scores[series][test + 1];
            }
            graphics.fillRect(34 + test * 13 - 2, 120 - from * 13 / 20 - 2, 4, 4);
            graphics.fillRect(34 + (test + 1) * 13 - 2, 120 - to * 13 / 20 - 2, 4, 4);
            graphics.drawLine(34 + test * 13, 120 - from * 13 / 20, 34 + (test + 1) * 13, 120 - to * 13 / 20);
        }
        if (testIndex < 0) {
            return;
        }
        // The label value + 1 sits above the latest point: per group in phases below 5, the
        // average in 6 and 7; phase 5 shows none.
        if (subState < 5) {
            drawLabel(graphics, "" + (scores[series][testIndex] + 1), 34 + testIndex * 13,
                    120 - scores[series][testIndex] * 13 / 20 - 11, 1, 0, 1);
            return;
        }
        if (subState == 6 || subState == 7) {
            int sum = 0;
            for (int group = 0; group < 5; group++) {
                sum += scores[group][testIndex];
            }
            int average = sum / 5;
            drawLabel(graphics, "" + (average + 1), 34 + testIndex * 13, 120 - average * 13 / 20 - 11,
                    1, 0, 1);
        }
    }

    // Switches the screen and loads what the new screen needs.
    static void changeState(int newState) {
        // Leaving a menu-like screen (main menu, pause, groups, options, play, results) saves the
        // cursor and starts the next screen at 0; leaving any other screen restores the saved
        // cursor, so it returns where it was. The main menu keeps its own cursor.
        if (state == 15) {
            mainMenuCursor = cursor;
        }
        if (state != 15 && state != 8 && state != 10 && state != 23 && state != 7 && state != 11) {
            cursor = savedCursor;
        } else {
            savedCursor = cursor;
            cursor = 0;
        }
        prevState = state;
        state = newState;
        frameCount = 0;
        subState = 0;
        if (state == 15) {
            cursor = mainMenuCursor;
        }
        // Every screen starts fresh; characterSprite is dropped and reloaded by the branches below
        // that draw it.
        loadStep = 0;
        characterSprite = null;
        // Returning to play from pause or results may restart the interrupted effect.
        if ((prevState == 8 || prevState == 11) && state == 7) {
            if (soundInterrupted) {
                soundInterrupted = false;
            }
            if (resumeSound) {
                playTrack(currentSfx);
                resumeSound = false;
            }
        }
        // Sprite animations restart on every screen change.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].resetAnimation();
            }
        }
        // Leaving state 5 frees its two images.
        if (prevState == 5) {
            images[1] = null;
            images[2] = null;
        }
        // Play loads nothing; the clock starts counting.
        if (state == 7) {
            timerRunning = true;
            return;
        }
        // Main menu: music starts only on the first arrival that is not a return, and level data
        // is freed.
        if (state == 15) {
            if (currentMusic == 16) {
                stopTrack(16);
            }
            if (!returnToMenu && !menuMusicStarted) {
                menuMusicStarted = true;
                playTrack(0);
            }
            returnToMenu = false;
            clearLevelAssets();
            buttonsSprite = null;
            numberSprite = null;
            try {
                images[0] = Image.createImage("/bg_level.png");
                menuSprite = null;
                menuSprite = loadSprite("/menu_button.bsprite");
                characterSprite = null;
                characterSprite = loadSprite("/people.bsprite");
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // Pause stops all sound and drops the pause-after-load request.
        if (state == 8) {
            pauseAfterLoad = false;
            menuSprite = null;
            menuSprite = loadSprite("/menu_button.bsprite");
            stopTrack(currentMusic);
            stopTrack(currentSfx);
            return;
        }
        // Splash: music starts here and marks itself started, so later menu arrivals do not
        // restart it.
        if (state == 4) {
            try {
                images[0] = Image.createImage("/splash.png");
                spriteSheet = null;
                returnToMenu = true;
                playTrack(0);
                menuMusicStarted = true;
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // Results: coming back from pause keeps the result already scored; otherwise questionTime
        // becomes the units used and points follow.
        if (state == 11) {
            if (prevState == 8) {
                return;
            }
            questionTime -= timeLeft;
            if (Question.answeredCorrectly) {
                if (questionTime < 5) {
                    playTrack(21);
                } else if (questionTime > 10) {
                    playTrack(22);
                } else {
                    playTrack(20);
                }
                // Test: +4 under 5 units, +2 over 10, else +3, capped at 99, on the question's
                // category.
                if (groupIndex == 5) {
                    if (questionTime < 5) {
                        sessionScores[questions[currentQuestion].category] += 4;
                    } else if (questionTime > 10) {
                        sessionScores[questions[currentQuestion].category] += 2;
                    } else {
                        sessionScores[questions[currentQuestion].category] += 3;
                    }
                    if (sessionScores[questions[currentQuestion].category] > 99) {
                        sessionScores[questions[currentQuestion].category] = 99;
                    }
                } else {
                    // Practice base is practiceLevel * 25 + 50; at level 3 that is 125, giving 150
                    // under 5 units, 75 over 15, 100 for 11 to 15, 125 otherwise.
                    if (questionTime < 5) {
                        groupScores[groupIndex] += (practiceLevel * 25 + 50) * 6 / 5;
                    } else if (questionTime > 15) {
                        groupScores[groupIndex] += (practiceLevel * 25 + 50) * 3 / 5;
                    } else if (questionTime > 10) {
                        groupScores[groupIndex] += (practiceLevel * 25 + 50) * 4 / 5;
                    } else {
                        groupScores[groupIndex] += practiceLevel * 25 + 50;
                    }
                    resultFlags[currentQuestion] = 1;
                }
                setAnimation(mainAnim, 6);
            } else {
                if (gaveUp) {
                    if (timeLeft == 0) {
                        playTrack(24);
                    } else {
                        playTrack(18);
                    }
                } else {
                    playTrack(25);
                }
                // Wrong or given up: a test loses 3 in the category, practice loses 4/5 of the
                // base (100 at level 3), both floored at 0.
                if (groupIndex == 5) {
                    sessionScores[questions[currentQuestion].category] -= 3;
                    if (sessionScores[questions[currentQuestion].category] < 0) {
                        sessionScores[questions[currentQuestion].category] = 0;
                    }
                } else {
                    groupScores[groupIndex] -= (practiceLevel * 25 + 50) * 4 / 5;
                    if (groupScores[groupIndex] < 0) {
                        groupScores[groupIndex] = 0;
                    }
                    resultFlags[currentQuestion] = 2;
                }
                setAnimation(mainAnim, 5);
                showWrongAnim = true;
            }
            questions[currentQuestion].finish();
            Question.resultTime = System.currentTimeMillis();
            // Debug mode 2 advances through the question's steps and returns before the next
            // question is prepared until the last step.
            if (debugMode == 2) {
                if (questions[currentQuestion].steps != null && Question.stepIndex < questions[currentQuestion].steps.length - 1) {
                    allStepsShown = false;
                    Question.stepIndex++;
                    return;
                }
                allStepsShown = true;
                Question.stepIndex = 0;
            }
            // After the last test question nothing more is loaded; otherwise a loader thread
            // prepares the next question while the result shows.
            if (currentQuestion == sessionQuestionCount - 1 && groupIndex == 5) {
                return;
            }
            new Thread(new AssetLoader()).start();
            return;
        }
        // Group choice frees level data.
        if (state == 10) {
            clearLevelAssets();
            try {
                images[0] = Image.createImage("/bg_universal.png");
                menuSprite = null;
                menuSprite = loadSprite("/menu_button.bsprite");
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if (state == 16) {
            try {
                images[0] = Image.createImage("/bg_level.png");
                menuSprite = null;
                menuSprite = loadSprite("/practice_lv_button.bsprite");
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // Test result: session scores become the test column and are saved; grades 0 to 2 play
        // track 11, 3 to 5 track 12, 6 to 7 track 13, 8 and 9 track 15.
        if (state == 12) {
            buttonsSprite = null;
            clearLevelAssets();
            try {
                images[0] = Image.createImage("/bg_score2.png");
                characterSprite = null;
                spriteSheet = null;
                characterSprite = loadSprite("/profile_man.bsprite");
                spriteSheet = loadSprite("/people.bsprite");
                int total = 0;
                for (int group = 0; group < 5; group++) {
                    scores[group][testIndex] = sessionScores[group];
                    total += scores[group][testIndex] + 1;
                }
                accessRecordStore(true);
                int average = total / 5;
                int grade = average / 10;
                int track;
                if (grade < 3) {
                    track = 11;
                } else if (grade < 6) {
                    track = 12;
                } else if (grade < 8) {
                    track = 13;
                } else {
                    track = 15;
                }
                playTrack(track);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if (state == 14) {
            // Profile entry clears the scratch text first.
            inputBuffer.delete(0, inputBuffer.length());
            try {
                images[0] = Image.createImage("/bg_universal.png");
                images[1] = Image.createImage("/bg_down.png");
                spriteSheet = null;
                spriteSheet = loadSprite("/profile.bsprite");
                characterSprite = null;
                characterSprite = loadSprite("/profile_man.bsprite");
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if (state == 17) {
            try {
                characterSprite = null;
                images[0] = Image.createImage("/bg_universal.png");
                images[1] = Image.createImage("/note.png");
                images[2] = Image.createImage("/bg_down.png");
                characterSprite = null;
                characterSprite = loadSprite("/profile_man.bsprite");
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // Practice summary: each group's points replace its best for this level when higher, then
        // everything is saved.
        if (state == 19) {
            buttonsSprite = null;
            try {
                if (practiceLevel > 0) {
                    for (int group = 0; group < 5; group++) {
                        if (groupScores[group] > bestScores[group][practiceLevel - 1]) {
                            bestScores[group][practiceLevel - 1] = groupScores[group];
                        }
                    }
                }
                images[0] = Image.createImage("/bg_universal.png");
                images[1] = Image.createImage("/score.png");
                images[2] = Image.createImage("/bg_down.png");
                characterSprite = null;
                characterSprite = loadSprite("/profile_man.bsprite");
                accessRecordStore(true);
                playTrack(17);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // Loading stops menu music and lets the first play frame start the level music.
        if (state == 3) {
            stopTrack(0);
            firstFrame = true;
            try {
                spriteSheet = null;
                spriteSheet = loadSprite("/press.bsprite");
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if (state == 20) {
            listPage = 0;
            return;
        }
        // Book overview: random frames for rows 0 to score / 6, which covers the score / 10 + 1
        // rows drawn.
        if (state == 9) {
            try {
                barRow = 0;
                barGroup = 0;
                for (int group = 0; group < 5; group++) {
                    for (int row = 0; row <= scores[group][testIndex] / 6; row++) {
                        bookFrames[group][row] = (byte) Question.nextInt(0, 15);
                    }
                }
                images[0] = Image.createImage("/over_view.png");
                spriteSheet = null;
                spriteSheet = loadSprite("/book.bsprite");
                characterSprite = null;
                characterSprite = loadSprite("/profile_man.bsprite");
                menuSprite = null;
                menuSprite = loadSprite("/menu_button.bsprite");
                playTrack(16);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // The chart opens in phase 7 with its comment.
        if (state == 21) {
            try {
                subState = 7;
                images[0] = Image.createImage("/chart.png");
                images[1] = Image.createImage("/chart_1.png");
                spriteSheet = null;
                characterSprite = null;
                characterSprite = loadSprite("/profile_man.bsprite");
                playTrack(16);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if (state == 22) {
            try {
                images[0] = Image.createImage("/bg_universal.png");
                images[1] = Image.createImage("/highscore.png");
                characterSprite = null;
                characterSprite = loadSprite("/profile_man.bsprite");
                accessRecordStore(false);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // About text: built once by inserting the version 3 characters before INFO in
        // strings[172], then measured so state 6 knows its line count. Example: INFO at index 20
        // puts the version at index 17.
        if (state == 6) {
            try {
                if (aboutText == null) {
                    String version = GloftCOSE.instance.getAppProperty("MIDlet-Version");
                    int insertAt = strings[172].indexOf("INFO") - 3;
                    aboutText = strings[172].substring(0, insertAt) + " " + version
                            + strings[172].substring(insertAt);
                }
                measureText(aboutText, 0, 208, true, 0, Question.textMetrics);
                images[0] = Image.createImage("/bg_universal.png");
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if (state == 23) {
            try {
                images[0] = Image.createImage("/bg_universal.png");
                images[1] = Image.createImage("/bg_down.png");
                menuSprite = null;
                menuSprite = loadSprite("/menu_button.bsprite");
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if (state == 2) {
            try {
                menuSprite = null;
                menuSprite = loadSprite("/menu_button.bsprite");
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if (state == 0) {
            characterSprite = loadSprite("/logo.bsprite");
            setAnimation(mainAnim, 0);
            return;
        }
        // Promo: the first visit is saved at once and level data is freed.
        if (state == 24) {
            stopTrack(0);
            soundInterrupted = false;
            if (!promoVisited) {
                promoVisited = true;
                accessRecordStore(true);
            }
            clearLevelAssets();
            PromoScreen.open(strings[29]);
            return;
        }
        if (state == 5) {
            try {
                images[1] = Image.createImage("/bg_universal.png");
                images[2] = Image.createImage("/note.png");
                return;
            } catch (IOException ex) {
                return;
            }
        }
    }

    // Reads a resource that starts with its own four-byte length.
    private static byte[] readResource(String path) {
        // The length is a big-endian int before the data; bytes 0, 0, 2, 0 announce 512 bytes. Any
        // failure returns null.
        try {
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte[] data = new byte[(in.read() & 0xff) << 24 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 8 | in.read() & 0xff];
            in.readFully(data);
            in.close();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Plain stream without a length prefix; the caller reads and closes it.
     */
    private static DataInputStream openResource(String path) {
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    // Loads the next question set a piece per frame.
    private static void updateLoading() {
        // Garbage is collected before and after each chunk to keep memory low.
        System.gc();
        if (loadStep == 0) {
            menuSprite = null;
            clearLevelAssets();
            // A test opens a new score column: the first nine tests fill columns 0 to 8, each
            // starting from the previous column's values; after that columns shift left and column
            // 8 is reused.
            if (groupIndex == 5) {
                if (testIndex == 8) {
                    for (int group = 0; group < 5; group++) {
                        for (int test = 0; test < testIndex; test++) {
                            scores[group][test] = scores[group][test + 1];
                        }
                    }
                } else {
                    testIndex++;
                    if (testIndex > 0) {
                        for (int group = 0; group < 5; group++) {
                            scores[group][testIndex] = scores[group][testIndex - 1];
                        }
                    }
                }
            }
            loadStep = 10;
        } else if (loadStep == 10) {
            // Chooses the questions; the bar jumps to 30.
            loadSelectedSlot();
            loadStep = 30;
        } else if (loadStep < 60) {
            // Loads the shared sprites and those of the first question; the answer sprite is
            // marked 1 so the release between questions keeps it.
            AssetLoader.load(0);
            AssetLoader.load(spritePaths.length - 1);
            if (questions[0].mainSprite >= 0) {
                AssetLoader.load(questions[0].mainSprite);
            }
            for (int i = 0; i < questions[0].extraSprites.length; i++) {
                if (questions[0].extraSprites[i] >= 0) {
                    AssetLoader.load(questions[0].extraSprites[i]);
                }
            }
            if (questions[0].answerSprite >= 0) {
                spriteFlags[questions[0].answerSprite] = 1;
                AssetLoader.load(questions[0].answerSprite);
            }
            buttonsSprite = sprites[0];
            numberSprite = sprites[spritePaths.length - 1];
            loadStep = 60;
        } else if (loadStep < 70) {
            try {
                images[0] = null;
                images[0] = Image.createImage("/background_1.png");
            } catch (Exception ex) {}
            loadStep = 70;
        } else if (loadStep < 80) {
            // Practice copies the first question's texts into the pool and renumbers their ids;
            // ids below groupOffsets[0] come from the common strings, others from the group file
            // offset by groupOffsets[groupIndex].
            loadLevelStrings();
            if (groupIndex != 5 && questions[0].textId > -1) {
                if (0 <= questions[0].textId && questions[0].textId < groupOffsets[0]) {
                    levelStringPool[textCount] = strings[questions[0].textId];
                } else {
                    levelStringPool[textCount] = groupStrings[questions[0].textId - groupOffsets[groupIndex]];
                }
                questions[0].textId = textCount++;
                for (int i = 0; i < questions[0].answerTextIds.length; i++) {
                    if (0 <= questions[0].answerTextIds[i] && questions[0].answerTextIds[i] < groupOffsets[0]) {
                        levelStringPool[textCount] = strings[questions[0].answerTextIds[i]];
                        questions[0].answerTextIds[i] = textCount++;
                    } else if (questions[0].answerTextIds[i] > 0) {
                        levelStringPool[textCount] = groupStrings[questions[0].answerTextIds[i] - groupOffsets[groupIndex]];
                        questions[0].answerTextIds[i] = textCount++;
                    } else {
                        questions[0].answerTextIds[i] = -1;
                    }
                }
            }
            loadStep = 80;
            levelLoaded = true;
        } else {
            // The last chunks only move the bar.
            loadStep += 10;
        }
        System.gc();
    }

    private static void loadGameData() {
        try {
            // Order matters: the slot table must exist before the saved record is read, since the
            // record holds one byte per slot. /libconfig holds per group a slot count byte and
            // four bytes per slot (two-byte id, lowest and highest level), then six shorts for
            // groupOffsets.
            fontSprite = loadSprite("/font.bsprite");
            for (int i = 0; i < spriteFlags.length; i++) {
                spriteFlags[i] = -1;
            }
            questionData = new byte[5][];
            questionData[0] = readResource("/Society");
            questionData[1] = readResource("/Logic");
            questionData[2] = readResource("/Nature");
            questionData[3] = readResource("/ArtsHistory");
            questionData[4] = readResource("/Science");
            slotTable = new byte[5][];
            groupScores = new short[5];
            bestScores = new short[5][5];
            questionCounts = new int[5];
            questionCounts[0] = readUnsignedShort(questionData[0], 0);
            questionCounts[1] = readUnsignedShort(questionData[1], 0);
            questionCounts[2] = readUnsignedShort(questionData[2], 0);
            questionCounts[3] = readUnsignedShort(questionData[3], 0);
            questionCounts[4] = readUnsignedShort(questionData[4], 0);
            buttonImage = Image.createImage("/bg_button.png");
            DataInputStream in = openResource("/libconfig");
            for (int group = 0; group < 5; group++) {
                int count = in.readByte() & 0xff;
                slotTable[group] = new byte[count * 6];
                for (int slot = 0; slot < count; slot++) {
                    slotTable[group][slot * 6] = in.readByte();
                    slotTable[group][slot * 6 + 1] = in.readByte();
                    slotTable[group][slot * 6 + 2] = in.readByte();
                    slotTable[group][slot * 6 + 3] = in.readByte();
                    slotTable[group][slot * 6 + 4] = 0;
                    slotTable[group][slot * 6 + 5] = 0;
                }
            }
            groupOffsets = new short[6];
            for (int i = 0; i < 6; i++) {
                groupOffsets[i] = in.readShort();
            }
            in.close();
            accessRecordStore(false);
            chosenSlot = -1;
            loadStrings();
            // Starts the 3-second start-up text of state 25.
            startTime = System.currentTimeMillis();
            changeState(25);
            System.gc();
        } catch (Exception ex) {
        }
    }

    private static void loadStrings() {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/common.strings"));
            // The count is two bytes, low byte first: bytes 0xAD, 0x00 give 173; each string
            // follows as a readUTF entry.
            short count = (short) ((in.readByte() & 0xff) + (in.readByte() << 8));
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = in.readUTF();
            }
            in.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    // Collects the texts of the loaded questions into the level string pool and renumbers their ids.
    private static void loadLevelStrings() {
        try {
            // Practice only reads the group file here; updateLoading then copies the needed texts
            // into a 50-entry pool.
            if (groupIndex != 5) {
                levelStringPool = null;
                levelStringPool = new String[50];
                textCount = 0;
                DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(groupStringPaths[groupIndex]));
                short count = (short) ((in.readByte() & 0xff) + (in.readByte() << 8));
                groupStrings = new String[count];
                for (int i = 0; i < count; i++) {
                    groupStrings[i] = in.readUTF();
                }
                in.close();
            } else {
                // Test: a 200-entry pool gets the common texts of all questions first, then each
                // group file is read and texts whose ids fall in that group's range are copied,
                // each id replaced by its pool index.
                levelStringPool = null;
                levelStringPool = new String[200];
                short next = 0;
                for (int q = 0; q < sessionQuestionCount; q++) {
                    if (0 <= questions[q].textId && questions[q].textId < groupOffsets[0]) {
                        levelStringPool[next] = strings[questions[q].textId];
                        questions[q].textId = next++;
                    }
                    for (int i = 0; i < questions[q].answerTextIds.length; i++) {
                        if (0 <= questions[q].answerTextIds[i] && questions[q].answerTextIds[i] < groupOffsets[0]) {
                            levelStringPool[next] = strings[questions[q].answerTextIds[i]];
                            questions[q].answerTextIds[i] = next++;
                        }
                    }
                }
                for (int group = 0; group < 5; group++) {
                    DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(groupStringPaths[group]));
                    short count = (short) ((in.readByte() & 0xff) + (in.readByte() << 8));
                    String[] texts = new String[count];
                    for (int i = 0; i < count; i++) {
                        texts[i] = in.readUTF();
                    }
                    for (int q = 0; q < sessionQuestionCount; q++) {
                        if (groupOffsets[group] <= questions[q].textId && questions[q].textId < groupOffsets[group + 1]) {
                            int local = questions[q].textId - groupOffsets[group];
                            levelStringPool[next] = texts[local];
                            questions[q].textId = next++;
                        }
                        for (int i = 0; i < questions[q].answerTextIds.length; i++) {
                            if (groupOffsets[group] <= questions[q].answerTextIds[i] && questions[q].answerTextIds[i] < groupOffsets[group + 1]) {
                                int local = questions[q].answerTextIds[i] - groupOffsets[group];
                                levelStringPool[next] = texts[local];
                                questions[q].answerTextIds[i] = next++;
                            }
                        }
                    }
                    in.close();
                }
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    static final Sprite loadSprite(String path) {
        // Reads the length-prefixed file and decodes a Sprite from offset 0.
        byte[] data = readResource(path);
        Sprite sprite = new Sprite();
        System.out.println("Load sprite: " + path + " Size: " + data.length);
        sprite.load(data, 0);
        return sprite;
    }

    // Handles the cursor and selection on menu screens; returns the selected item or -1.
    private static int handleMenuInput() {
        // Up and down stop at the ends instead of wrapping, each with track 23.
        if (wasPressed(65)) {
            playTrack(23);
            cursor--;
            if (cursor < 0) {
                cursor = 0;
            }
        } else if (wasPressed(4098)) {
            playTrack(23);
            cursor++;
            if (cursor == currentMenu.length) {
                cursor = currentMenu.length - 1;
            }
        } else {
            if (wasPressed(328192)) {
                // In play the id is returned without acting on it.
                if (state == 7) {
                    return currentMenu[cursor];
                }
                // Each action plays track 19 when sound is on; ids 2, 4 and 36 open the confirm
                // dialog with their question.
                switch (currentMenu[cursor]) {
                    case 2:
                        confirmText = 17;
                        if (!soundOff) {
                            playTrack(19);
                        }
                        // Clearing this lets the main menu start its music again after the run is
                        // quit.
                        menuMusicStarted = false;
                        changeState(2);
                        break;
                    case 4:
                        confirmText = 15;
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(2);
                        break;
                    case 8:
                        // Resume goes back to the interrupted state or to play.
                        if (resumeState != 0) {
                            if (!soundOff) {
                                playTrack(19);
                            }
                            changeState(resumeState);
                            resumeState = 0;
                            break;
                        }
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(7);
                        break;
                    case 9:
                        // Sound off stops every track, and turning it back on plays track 19 as
                        // feedback; music off stops only the music.
                        soundOff = !soundOff;
                        if (soundOff) {
                            stopTrack(currentSfx);
                            stopTrack(currentMusic);
                        }
                        if (!soundOff) {
                            playTrack(19);
                        }
                        break;
                    case 10:
                        musicOff = !musicOff;
                        if (musicOff) {
                            stopTrack(currentMusic);
                        }
                        if (!soundOff && !musicOff) {
                            playTrack(19);
                        }
                        break;
                    // 18 starts a test, 19 opens group choice; both clear chosenSlot so a full run
                    // is chosen.
                    case 18:
                        groupIndex = 5;
                        chosenSlot = -1;
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(3);
                        break;
                    case 19:
                        chosenSlot = -1;
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(10);
                        break;
                    case 20:
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(23);
                        break;
                    case 21:
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(6);
                        break;
                    case 22:
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(21);
                        break;
                    case 23:
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(5);
                        break;
                    case 24:
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(22);
                        break;
                    case 30:
                        // Ids 30 to 34 start practice in groups 0 to 4 directly.
                        groupIndex = 0;
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(3);
                        break;
                    case 31:
                        groupIndex = 1;
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(3);
                        break;
                    case 32:
                        groupIndex = 2;
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(3);
                        break;
                    case 33:
                        groupIndex = 3;
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(3);
                        break;
                    case 34:
                        groupIndex = 4;
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(3);
                        break;
                    case 35:
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(14);
                        break;
                    case 36:
                        confirmText = 16;
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(2);
                        break;
                    case 56:
                        if (!soundOff) {
                            playTrack(19);
                        }
                        changeState(24);
                        break;
                    default:
                        break;
                }
                return currentMenu[cursor];
            }
            // Debug only: NUM0 opens id entry, NUM1 the score editor.
            if (wasPressed(16)) {
                if (debugMode != 0) {
                    clearInput();
                    changeState(13);
                }
            } else if (wasPressed(32) && debugMode != 0) {
                changeState(18);
                clearInput();
            }
        }
        return -1;
    }

    static boolean drawLabel(Graphics graphics, String text, int x, int y, int align, int palette, int font) {
        // A null label draws nothing; otherwise up to 3 lines of 140 px with 13 px line height.
        if (text == null) {
            return false;
        }
        return drawTextBlock(graphics, text, 0, x, y, align, 3, 140, false, palette, 13, font);
    }

    // Draws text clipped to a box and scrolls it upwards with the frame counter.
    private static boolean drawScrollingText(Graphics graphics, String text, int start, int x, int y, int align, int lines,
            int width, boolean pipeBreaks, int palette, int lineHeight, int font, int height, int speed) {
        // Scrolls up 1 px per frame: the text starts at the bottom of the box and the cycle
        // repeats after (height + lines * lineHeight) * speed frames, so height 43 and 3 lines of
        // 11 give 76 frames. A speed below 1 draws nothing.
        if (speed < 1) {
            return false;
        }
        int lineCount = measureText(text, start, width, pipeBreaks, font, new byte[2]);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        // The caller's clip is saved here and restored after drawing.
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        drawTextBlock(graphics, text, start, x, y + (height - frameCount % ((height + lineCount * lineHeight) * speed)), align,
                lineCount, width, pipeBreaks, palette, lineHeight, font);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return true;
    }

    // Draws up to the given number of wrapped lines; returns true when the text ends above the screen.
    static boolean drawTextBlock(Graphics graphics, String text, int start, int x, int y, int align, int lines, int width,
            boolean pipeBreaks, int palette, int lineHeight, int font) {
        // Each line grows glyph by glyph until the width is reached, then is cut back to the last
        // space; a line with no usable space is cut before the character preceding the overflow,
        // which starts the next line. With pipeBreaks lines end at '|'. Lines above -lineHeight
        // are skipped and drawing stops below y 208.
        fontSprite.palette = palette;
        int end = start;
        int length = text.length();
        for (; lines > 0; lines--) {
            boolean wordBreak = true;
            if (!pipeBreaks) {
                int pos = start;
                int lineWidth = 0;
                while (pos < length) {
                    int glyph;
                    if ((glyph = FONT_CHARACTERS.indexOf(text.charAt(pos))) < 0) {
                        glyph = 0;
                    }
                    int frame = glyph + font * glyphCount;
                    if ((lineWidth += fontSprite.getModuleWidth(frame, 0) - fontSpacing[font]) < width - fontSpacing[font]) {
                        pos++;
                        continue;
                    }
                    for (end = pos; end > start && text.charAt(end) != ' '; end--) {}
                    if (--end > start) {
                        end++;
                    } else {
                        end = pos - 1;
                        wordBreak = false;
                    }
                    break;
                }
                if (pos == length) {
                    end = length;
                }
            } else {
                for (; end < length && text.charAt(end) != '|'; end++) {}
            }
            if (y > 208) {
                return false;
            }
            if (y >= -lineHeight) {
                drawGlyphsLine(graphics, text, start, end, x, y, align, font);
            }
            // The result tells callers whether the whole text has moved above the top.
            if (end == length) {
                return y < 0;
            }
            y += lineHeight;
            end++;
            start = end;
            if (!wordBreak) {
                start--;
            }
        }
        return y < 0;
    }

    private static void drawGlyphsLine(Graphics graphics, String text, int start, int end, int x, int y, int align, int font) {
        // Measures the line first for alignment (1 centre, 8 right, 4 left without measuring),
        // then paints each glyph and advances by its width minus the font spacing.
        int drawX = x;
        int lineWidth = 0;
        for (int i = start; i < end; i++) {
            int glyph;
            if ((glyph = FONT_CHARACTERS.indexOf(text.charAt(i))) < 0) {
                glyph = 0;
            }
            glyphIndices[i - start] = (short) glyph;
            if (glyph >= 0 && align != 4) {
                int frame = glyph + font * glyphCount;
                lineWidth += fontSprite.getModuleWidth(frame, 0) - fontSpacing[font];
            }
        }
        if (align == 8) {
            drawX = x - lineWidth;
        } else if (align == 1) {
            drawX = x - lineWidth / 2;
        }
        for (int i = start; i < end; i++) {
            short glyph = glyphIndices[i - start];
            int frame = glyph + font * glyphCount;
            fontSprite.paintFrame(graphics, frame, drawX, y, 0, 0, 0);
            if (frame >= 0) {
                drawX += fontSprite.getModuleWidth(frame, 0) - fontSpacing[font];
            }
        }
    }

    // Counts the wrapped lines; metrics receives the line count and the widest line.
    static int measureText(String text, int start, int width, boolean pipeBreaks, int font, byte[] metrics) {
        // Wraps like drawTextBlock but also subtracts the widths of the characters cut off, giving
        // each line's real width. metrics[0] gets the line count, metrics[1] the widest line or
        // the only line's width; both are bytes, so readers mask with & 0xff. With pipeBreaks no
        // widths are measured.
        if (text == null) {
            return 0;
        }
        int end = start;
        int length = text.length();
        int lineCount = 0;
        int lineWidth = width;
        int maxWidth = 0;
        while (true) {
            boolean wordBreak = true;
            if (!pipeBreaks) {
                int pos = start;
                lineWidth = 0;
                while (pos < length) {
                    int glyph;
                    if ((glyph = FONT_CHARACTERS.indexOf(text.charAt(pos))) < 0) {
                        glyph = 0;
                    }
                    int frame = glyph + font * glyphCount;
                    if ((lineWidth += fontSprite.getModuleWidth(frame, 0) - fontSpacing[font]) < width - fontSpacing[font]) {
                        pos++;
                        continue;
                    }
                    end = pos;
                    char ch;
                    while (end > start && (ch = text.charAt(end)) != ' ') {
                        end--;
                        int removed;
                        if ((removed = FONT_CHARACTERS.indexOf(ch)) < 0) {
                            removed = 0;
                        }
                        int removedFrame = removed + font * glyphCount;
                        lineWidth -= fontSprite.getModuleWidth(removedFrame, 0) - fontSpacing[font];
                    }
                    end--;
                    // The space at the cut, glyph 0, is removed from the width as well.
                    lineWidth -= fontSprite.getModuleWidth(0, 0) - fontSpacing[font];
                    if (end > start) {
                        end++;
                    } else {
                        end = pos - 1;
                        wordBreak = false;
                    }
                    break;
                }
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
                if (pos == length) {
                    end = length;
                }
            } else {
                for (; end < length && text.charAt(end) != '|'; end++) {}
            }
            lineCount++;
            if (end == length) {
                metrics[0] = (byte) lineCount;
                if (lineCount > 1) {
                    metrics[1] = (byte) maxWidth;
                } else {
                    metrics[1] = (byte) lineWidth;
                }
                return lineCount;
            }
            end++;
            start = end;
            if (!wordBreak) {
                start--;
            }
        }
    }

    // Saves the profile and progress when save is true, otherwise loads them.
    private static void accessRecordStore(boolean save) {
        // Loading first resets the profile, so without a saved record the game behaves as a new
        // profile.
        RecordStore store = null;
        if (!save) {
            playerName.delete(0, playerName.length());
            playerAge = 0;
            selectedField = -1;
            isNewProfile = true;
        }
        try {
            // One record in store "r" holds everything; the first record is overwritten, or a new
            // one added when none exists.
            RecordEnumeration records = (store = RecordStore.openRecordStore("r", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                // Layout: name length, name bytes, age, option, testIndex, 45 score bytes, one
                // answer state per slot, 25 best scores as big-endian shorts, promo flag. Example:
                // a 4-letter name and 100 slots per group give 5 + 3 + 45 + 500 + 50 + 1 = 604
                // bytes.
                int size = playerName.length() + 1;
                size++;
                size++;
                size++;
                size += 45;
                size = size + slotTable[0].length / 6 + slotTable[1].length / 6 + slotTable[2].length / 6
                        + slotTable[3].length / 6 + slotTable[4].length / 6;
                size += 50;
                size++;
                byte[] data = new byte[size];
                int pos = 0;
                data[pos++] = (byte) playerName.length();
                for (int i = 0; i < playerName.length(); i++) {
                    data[pos++] = (byte) playerName.charAt(i);
                }
                data[pos++] = (byte) playerAge;
                data[pos++] = (byte) selectedField;
                data[pos++] = (byte) testIndex;
                for (int group = 0; group < 5; group++) {
                    for (int test = 0; test < 9; test++) {
                        data[pos++] = scores[group][test];
                    }
                }
                for (int group = 0; group < 5; group++) {
                    for (int slot = 0; slot < slotTable[group].length / 6; slot++) {
                        data[pos++] = slotTable[group][slot * 6 + 4];
                    }
                }
                for (int group = 0; group < 5; group++) {
                    for (int level = 0; level < 5; level++) {
                        data[pos++] = (byte) (bestScores[group][level] >> 8);
                        data[pos++] = (byte) (bestScores[group][level] & 0xff);
                    }
                }
                data[pos] = (byte) (promoVisited ? 1 : 0);
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, size);
                } else {
                    store.addRecord(data, 0, size);
                }
            } else if (records.hasNextElement()) {
                // Reading follows the same layout and relies on slotTable having the sizes it had
                // when saved.
                byte[] record = store.getRecord(records.nextRecordId());
                int pos = 0;
                byte nameLength = record[pos++];
                for (int i = 0; i < nameLength; i++) {
                    playerName.append((char) record[pos++]);
                }
                playerAge = record[pos++];
                selectedField = record[pos++];
                testIndex = record[pos++];
                for (int group = 0; group < 5; group++) {
                    for (int test = 0; test < 9; test++) {
                        scores[group][test] = record[pos++];
                    }
                }
                for (int group = 0; group < 5; group++) {
                    for (int slot = 0; slot < slotTable[group].length / 6; slot++) {
                        slotTable[group][slot * 6 + 4] = record[pos++];
                    }
                }
                for (int group = 0; group < 5; group++) {
                    for (int level = 0; level < 5; level++) {
                        // Best scores are rebuilt from high and low bytes with the low byte
                        // masked.
                        bestScores[group][level] = (short) ((record[pos++] << 8) + (record[pos++] & 0xff));
                    }
                }
                promoVisited = record[pos] == 1;
                isNewProfile = false;
            }
            records.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The store is closed even after a failure.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    static void loadSounds() {
        try {
            // /sou holds a short count, count end offsets as ints, then the blobs back to back;
            // blob i is offsets[i + 1] - offsets[i] bytes, with offsets[0] fixed at 0.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/sou"));
            short count = in.readShort();
            soundFlags = new byte[count];
            int[] offsets = new int[count + 1];
            soundData = new byte[count][];
            offsets[0] = 0;
            for (int i = 1; i < count + 1; i++) {
                offsets[i] = in.readInt();
            }
            for (int i = 0; i < count; i++) {
                int size = offsets[i + 1] - offsets[i];
                soundData[i] = new byte[size];
                in.readFully(soundData[i]);
            }
            in.close();
            // No track is current yet.
            currentSfx = -1;
            currentMusic = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static void prepareTrack(int track) {
        try {
            // The blob's first byte goes into soundFlags and the rest feeds a new MIDI Player,
            // which replaces player.
            if (track > -1) {
                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[track]);
                soundFlags[track] = (byte) stream.read();
                player = Manager.createPlayer(stream, "audio/midi");
                if (soundEnabled[track] != 1) {
                    player.realize();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Tracks up to 17 are music, the rest are sound effects.
    static void playTrack(int track) {
        // Music (id 17 or below) replaces whatever plays unless that same music is already
        // running; an effect plays only when no music is playing and does not restart itself. Each
        // start is followed by a 50 ms sleep.
        if (track >= 0 && !soundOff) {
            try {
                if (soundEnabled[track] != 1) {
                    return;
                }
                if (track <= 17) {
                    if (musicOff) {
                        return;
                    }
                    // A music track already playing is not restarted.
                    if (player != null && track == currentMusic && player.getState() == Player.STARTED) {
                        return;
                    }
                    stopTrack(currentMusic);
                    stopTrack(currentSfx);
                    prepareTrack(track);
                    currentMusic = track;
                    player.start();
                    Thread.sleep(50L);
                    return;
                }
                if (currentMusic == -1 || player.getState() != Player.STARTED) {
                    if (player != null && track == currentSfx && player.getState() == Player.STARTED) {
                        return;
                    }
                    stopTrack(currentMusic);
                    stopTrack(currentSfx);
                    prepareTrack(track);
                    currentSfx = track;
                    player.start();
                    Thread.sleep(50L);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void stopTrack(int track) {
        // The id only has to be 0 or above: the shared Player is stopped if running, closed, and
        // both current ids become -1. Stopping a running player sets soundInterrupted.
        try {
            if (track >= 0 && player != null) {
                if (player.getState() == Player.STARTED) {
                    soundInterrupted = true;
                    player.stop();
                }
                player.close();
                player = null;
                currentMusic = -1;
                currentSfx = -1;
                System.gc();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void clearInput() {
        // Resets the number and multi-tap entry state.
        inputIndex = 0;
        inputValue = 0;
        inputBuffer.delete(0, inputBuffer.length());
    }

    // Multi-tap name entry on the number keys.
    private static void handleTextInput() {
        // NUM2 to NUM9 give keys 0 to 7 and NUM0 key 8, the space; star or the bit of codes -3 and
        // 2 deletes the last letter.
        int key = -1;
        if (wasPressed(64)) {
            key = 0;
        } else if (wasPressed(128)) {
            key = 1;
        } else if (wasPressed(256)) {
            key = 2;
        } else if (wasPressed(512)) {
            key = 3;
        } else if (wasPressed(1024)) {
            key = 4;
        } else if (wasPressed(2048)) {
            key = 5;
        } else if (wasPressed(4096)) {
            key = 6;
        } else if (wasPressed(8192)) {
            key = 7;
        } else if (wasPressed(16)) {
            key = 8;
        } else if (wasPressed(16388)) {
            inputIndex = 0;
            if (playerName.length() > 0) {
                playerName.deleteCharAt(playerName.length() - 1);
                inputValue = -1;
            }
        }
        if (key > -1) {
            // The same key again within 1000 ms replaces the last letter with the next on that
            // key, wrapping, so NUM2 three times quickly gives A, B, C; otherwise a new letter is
            // appended while the name is shorter than 7.
            if (System.currentTimeMillis() - startTime < 1000L && inputValue == key) {
                inputIndex++;
                if (inputIndex >= keyLetters[key].length) {
                    inputIndex = 0;
                }
                playerName.setCharAt(playerName.length() - 1, keyLetters[key][inputIndex]);
            } else if (playerName.length() < 7) {
                inputIndex = 0;
                playerName.append(keyLetters[key][inputIndex]);
                inputValue = key;
            }
            // Each letter key restarts the 1000 ms window.
            startTime = System.currentTimeMillis();
        }
    }

    // Number entry; with twoDigits the value is limited to two digits without a leading zero.
    private static int handleNumberInput(boolean twoDigits) {
        // NUM0 to NUM9 give the digit.
        int digit = -1;
        if (wasPressed(16)) {
            digit = 0;
        } else if (wasPressed(32)) {
            digit = 1;
        } else if (wasPressed(64)) {
            digit = 2;
        } else if (wasPressed(128)) {
            digit = 3;
        } else if (wasPressed(256)) {
            digit = 4;
        } else if (wasPressed(512)) {
            digit = 5;
        } else if (wasPressed(1024)) {
            digit = 6;
        } else if (wasPressed(2048)) {
            digit = 7;
        } else if (wasPressed(4096)) {
            digit = 8;
        } else if (wasPressed(8192)) {
            digit = 9;
        } else {
            // Star or the bit of codes -3 and 2 removes the last digit: 25 becomes 2.
            if (wasPressed(16388)) {
                inputIndex--;
                if (inputIndex < 0) {
                    inputIndex = 0;
                }
                inputValue /= 10;
                if (twoDigits) {
                    return inputValue;
                }
                return -1;
            }
            // The left soft key confirms; in the unlimited mode this is the only time the value is
            // returned.
            if (wasPressed(65536)) {
                return inputValue;
            }
        }
        if (digit > -1) {
            // Two-digit mode ignores a leading 0 and any third digit by cancelling the inputIndex
            // step that follows; 2, 5, 7 gives 25.
            if (twoDigits) {
                if (inputIndex < 2) {
                    if (inputIndex == 0 && digit == 0) {
                        inputIndex--;
                    } else {
                        inputValue = inputValue * 10 + digit;
                    }
                } else {
                    inputIndex--;
                }
            } else {
                // The unlimited mode appends every digit.
                inputValue = inputValue * 10 + digit;
            }
            inputIndex++;
        }
        if (twoDigits) {
            return inputValue;
        }
        return -1;
    }
}
