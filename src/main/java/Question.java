import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// One quiz question: its texts, pictures and answers, and its play.
public final class Question {
    // measureText's output: line count and widest line.
    static byte[] textMetrics = new byte[2];
    static long resultTime;
    static boolean showingResult;
    // Which of a question's steps plays; step debug mode walks them in turn.
    static int stepIndex;
    static boolean answeredCorrectly;
    private static final Random random = new Random();
    int id;
    int category;
    int type;
    int textId;
    int[] answerTextIds;
    int mainSprite;
    int[] extraSprites;
    int answerSprite;
    int idleAnim;
    int resultAnim;
    // The right answer of each step; the main picture shows the step's animation.
    byte[] steps;
    int answerState;
    private int firstResultAnim;
    private int rightAnswer;
    private byte[] order;
    private int choice;

    // A random number from min to max, both included.
    static int nextInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Reads the question body, all numbers big-endian: text id (unsigned short, as
     * GameScreen.readTextId reads it), type (byte, 2 is a picture answer), main sprite (byte, -1
     * none), extra sprite count and the extra sprites (bytes), answer sprite, its idle and its
     * result animation (bytes), answer count and the answers' text ids (unsigned shorts, 65535
     * none), the right answer (byte), step count (byte, 0 none) and each step's right answer
     * (bytes).
     */
    void load(DataInputStream in, int id, int group) {
        this.id = id;
        category = group;
        try {
            textId = in.readUnsignedShort();
            type = in.readByte();
            mainSprite = in.readByte();
            extraSprites = new int[in.readByte()];
            for (int i = 0; i < extraSprites.length; i++) {
                extraSprites[i] = in.readByte();
            }
            answerSprite = in.readByte();
            idleAnim = in.readByte();
            firstResultAnim = in.readByte();
            answerTextIds = new int[in.readByte()];
            order = new byte[answerTextIds.length];
            for (int i = 0; i < answerTextIds.length; i++) {
                answerTextIds[i] = (short) in.readUnsignedShort();
                order[i] = (byte) i;
            }
            rightAnswer = in.readByte();
            int stepCount = in.readByte();
            if (stepCount > 0) {
                steps = new byte[stepCount];
                in.readFully(steps);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The answers are shown in a random order.
        GameScreen.shuffle(order, order.length);
        resultAnim = firstResultAnim;
    }

    // Starts the question afresh.
    void reset() {
        answerState = 0;
        answeredCorrectly = false;
        showingResult = false;
        choice = 0;
        resultAnim = firstResultAnim;
        // Outside step debug mode a random step plays.
        if (steps != null && (GameScreen.debugMode != 2 || stepIndex >= steps.length)) {
            stepIndex = nextInt(0, steps.length - 1);
        }
        if (answerSprite >= 0) {
            GameScreen.setAnimation(GameScreen.answerAnim, idleAnim);
        }
    }

    private int getRightAnswer() {
        return steps != null ? steps[stepIndex] : rightAnswer;
    }

    // Every frame of play: the direction keys move the choice, fire or 5 confirms it.
    void update() {
        answerState = 2;
        if (GameScreen.wasPressed(65 | 260)) {
            choice = (choice + order.length - 1) % order.length;
        } else if (GameScreen.wasPressed(4098 | 1032)) {
            choice = (choice + 1) % order.length;
        } else if (GameScreen.wasPressed(262656)) {
            answeredCorrectly = order[choice] == getRightAnswer();
            GameScreen.changeState(11);
        }
    }

    // Mode 0 marks the chosen answer and mode 1 the right one with GameScreen.mainAnim; mode 2 marks the right answer.
    void draw(Graphics g, boolean showAnswer, int mode) {
        if (mainSprite >= 0) {
            Sprite picture = GameScreen.sprites[mainSprite];
            GameScreen.setAnimation(picture.animation, steps != null ? stepIndex : 0);
            picture.paintAnimFrame(g, picture.animation[0], picture.animation[1], answerSprite >= 0 ? 60 : 104, 84, 0, 0, 0);
            GameScreen.advanceFrame(picture, picture.animation);
        }
        for (int i = 0; i < extraSprites.length; i++) {
            Sprite extra = GameScreen.sprites[extraSprites[i]];
            extra.paintAnimFrame(g, extra.animation[0], extra.animation[1], 20 + i * 168, 84, 0, 0, 0);
            GameScreen.advanceFrame(extra, extra.animation);
        }
        if (answerSprite >= 0) {
            drawAnswer(g);
            GameScreen.advanceFrame(GameScreen.sprites[answerSprite], GameScreen.answerAnim);
        }
        if (textId >= 0) {
            GameScreen.drawTextBlock(g, GameScreen.levelStringPool[textId], 0, 104, 22, 1, 3, 200, false, 0, 11, 0);
        }
        for (int i = 0; i < order.length; i++) {
            int y = 112 + i * 19;
            GameScreen.buttonsSprite.paintAnimFrame(g, i == choice && !showingResult ? 1 : 0, 0, 14, y, 0, 0, 0);
            if (answerTextIds[order[i]] >= 0) {
                GameScreen.drawLabel(g, GameScreen.levelStringPool[answerTextIds[order[i]]], 104, y + 4, 1, 0, 0);
            }
            boolean right = order[i] == getRightAnswer();
            if (showAnswer && mode == 0 && i == choice || showAnswer && mode == 1 && right) {
                GameScreen.buttonsSprite.paintAnimFrame(g, GameScreen.mainAnim[0], GameScreen.mainAnim[1], 4, y + 8, 0, 0, 0);
            } else if (showAnswer && mode == 2 && right) {
                GameScreen.buttonsSprite.paintAnimFrame(g, 6, 0, 4, y + 8, 0, 0, 0);
            }
        }
    }

    void drawAnswer(Graphics g) {
        GameScreen.sprites[answerSprite].paintAnimFrame(g, GameScreen.answerAnim[0], GameScreen.answerAnim[1], 148, 84, 0, 0, 0);
    }

    // Records the answer in the slot's byte 4: 1 answered wrong, 2 answered right.
    void finish() {
        for (int slot = 0; slot < GameScreen.slotTable[category].length / 6; slot++) {
            if (GameScreen.getSlotId(slot, category) == id) {
                GameScreen.slotTable[category][slot * 6 + 4] = (byte) (answeredCorrectly ? 2 : 1);
            }
        }
    }
}
