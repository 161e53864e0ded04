// Makes the next question ready while the result of the current one shows.
public final class AssetLoader implements Runnable {
    static boolean loading;
    static boolean succeeded;

    AssetLoader() {
        // Set before the thread starts, so the result screen waits for it from its first frame.
        loading = true;
        succeeded = false;
    }

    // Loads sprites[index] unless it is loaded; a sprite not needed before (-1) is freed with the next question (0).
    static void load(int index) {
        if (GameScreen.sprites[index] == null) {
            GameScreen.sprites[index] = GameScreen.loadSprite(GameScreen.spritePaths[index]);
        }
        if (GameScreen.spriteFlags[index] < 0) {
            GameScreen.spriteFlags[index] = 0;
        }
    }

    public void run() {
        try {
            int next = GameScreen.currentQuestion + 1;
            if (GameScreen.groupIndex != 5) {
                // Practice loads its next question here: the slot after the chosen one, or a fresh pick.
                int slot = GameScreen.chosenSlot >= 0 ? GameScreen.chosenSlot + 1 : GameScreen.findSlot(GameScreen.groupIndex);
                if (slot < 0 || slot >= GameScreen.questionCounts[GameScreen.groupIndex]) {
                    return;
                }
                GameScreen.loadSlot(GameScreen.questionData[GameScreen.groupIndex], slot, next, GameScreen.groupIndex);
                addStrings(GameScreen.questions[next]);
            }
            Question question = GameScreen.questions[next];
            if (question == null) {
                return;
            }
            // The sprites kept for this question may go with the next one; the next question's are kept.
            for (int i = 0; i < GameScreen.spriteFlags.length; i++) {
                if (GameScreen.spriteFlags[i] == 1) {
                    GameScreen.spriteFlags[i] = 0;
                }
            }
            keep(question.mainSprite);
            for (int i = 0; i < question.extraSprites.length; i++) {
                keep(question.extraSprites[i]);
            }
            keep(question.answerSprite);
            succeeded = true;
        } finally {
            loading = false;
        }
    }

    private static void keep(int index) {
        if (index >= 0) {
            GameScreen.spriteFlags[index] = 1;
            load(index);
        }
    }

    // Puts the question's texts into the practice pool at textCount, as updateLoading does for question 0.
    private static void addStrings(Question question) {
        question.textId = addString(question.textId);
        for (int i = 0; i < question.answerTextIds.length; i++) {
            question.answerTextIds[i] = addString(question.answerTextIds[i]);
        }
    }

    private static int addString(int textId) {
        if (textId < 0) {
            return -1;
        }
        if (textId < GameScreen.groupOffsets[0]) {
            GameScreen.levelStringPool[GameScreen.textCount] = GameScreen.strings[textId];
        } else {
            GameScreen.levelStringPool[GameScreen.textCount] = GameScreen.groupStrings[textId - GameScreen.groupOffsets[GameScreen.groupIndex]];
        }
        return GameScreen.textCount++;
    }
}
