import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A .bsprite: palettes, modules (pictures), frames built of modules and animations of frames.
public final class Sprite {
    // The colour set used when painting; the fonts use 0 and 1, the digits 0 to 2.
    int palette;
    int[] animFrameCounts;
    // The sprite's own running animation: id, frame and timer, as GameScreen.advanceFrame keeps them.
    byte[] animation = new byte[3];
    private int[][] colors;
    private byte[][] modulePixels;
    private int[] moduleWidths;
    private int[] moduleHeights;
    private Image[][] moduleImages;
    private short[][] frameParts;
    private int[] frameWidths;
    private short[][] animFrames;
    private byte[][] animTimes;

    /**
     * Reads a sprite; GameScreen.readResource has taken off the four-byte length. All numbers are
     * big-endian:
     * palette count P (byte), colour count C (byte), then P*C colours as ARGB ints (alpha 0 is
     * transparent);
     * module count (short), then per module its width and height (bytes) and width*height colour
     * indexes (bytes, row by row);
     * frame count (short), then per frame a part count (byte) and per part the module (short) and
     * its x and y offsets from the frame's anchor (signed shorts);
     * animation count (short), then per animation a frame count (byte) and per frame the frame
     * (short) and its time in game frames (byte; 0 holds the frame forever).
     */
    void load(byte[] data, int offset) {
        int paletteCount = data[offset++] & 0xff;
        int colorCount = data[offset++] & 0xff;
        colors = new int[paletteCount][colorCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colorCount; c++) {
                colors[p][c] = readInt(data, offset);
                offset += 4;
            }
        }
        int moduleCount = readShort(data, offset);
        offset += 2;
        modulePixels = new byte[moduleCount][];
        moduleWidths = new int[moduleCount];
        moduleHeights = new int[moduleCount];
        moduleImages = new Image[paletteCount][moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleWidths[m] = data[offset++] & 0xff;
            moduleHeights[m] = data[offset++] & 0xff;
            modulePixels[m] = new byte[moduleWidths[m] * moduleHeights[m]];
            System.arraycopy(data, offset, modulePixels[m], 0, modulePixels[m].length);
            offset += modulePixels[m].length;
        }
        int frameCount = readShort(data, offset);
        offset += 2;
        // Each frame keeps module, x and y for every part; its width spans the parts.
        frameParts = new short[frameCount][];
        frameWidths = new int[frameCount];
        for (int f = 0; f < frameCount; f++) {
            int parts = data[offset++] & 0xff;
            frameParts[f] = new short[parts * 3];
            int left = 0;
            int right = 0;
            for (int i = 0; i < parts; i++) {
                int module = frameParts[f][i * 3] = (short) readShort(data, offset);
                int x = frameParts[f][i * 3 + 1] = (short) readShort(data, offset + 2);
                frameParts[f][i * 3 + 2] = (short) readShort(data, offset + 4);
                offset += 6;
                if (i == 0 || x < left) {
                    left = x;
                }
                if (i == 0 || x + moduleWidths[module] > right) {
                    right = x + moduleWidths[module];
                }
            }
            frameWidths[f] = right - left;
        }
        int animCount = readShort(data, offset);
        offset += 2;
        animFrameCounts = new int[animCount];
        animFrames = new short[animCount][];
        animTimes = new byte[animCount][];
        for (int a = 0; a < animCount; a++) {
            animFrameCounts[a] = data[offset++] & 0xff;
            animFrames[a] = new short[animFrameCounts[a]];
            animTimes[a] = new byte[animFrameCounts[a]];
            for (int i = 0; i < animFrameCounts[a]; i++) {
                animFrames[a][i] = (short) readShort(data, offset);
                animTimes[a][i] = data[offset + 2];
                offset += 3;
            }
        }
    }

    private static int readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    // Draws frame number frame of animation anim; a frame outside the animation draws nothing.
    void paintAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
        if (anim < 0 || anim >= animFrameCounts.length || frame < 0 || frame >= animFrameCounts[anim]) {
            return;
        }
        paintFrame(g, animFrames[anim][frame], x, y, flags, dx, dy);
    }

    // Draws every part of a frame at the anchor x + dx, y + dy. No caller flips, so flags are not read.
    void paintFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (frame < 0 || frame >= frameParts.length) {
            return;
        }
        short[] parts = frameParts[frame];
        for (int i = 0; i < parts.length; i += 3) {
            g.drawImage(getModuleImage(parts[i]), x + dx + parts[i + 1], y + dy + parts[i + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    // A module is turned into an image once per palette, when it is first drawn with it.
    private Image getModuleImage(int module) {
        if (moduleImages[palette][module] == null) {
            byte[] pixels = modulePixels[module];
            int[] argb = new int[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                argb[i] = colors[palette][pixels[i] & 0xff];
            }
            moduleImages[palette][module] = Image.createRGBImage(argb, moduleWidths[module], moduleHeights[module], true);
        }
        return moduleImages[palette][module];
    }

    int getFrameCount(int anim) {
        return animFrameCounts[anim];
    }

    int getFrameTime(int anim, int frame) {
        return animTimes[anim][frame];
    }

    int getFrameWidth(int frame) {
        return frameWidths[frame];
    }

    // The width of the module that part part of the frame shows.
    int getModuleWidth(int frame, int part) {
        return moduleWidths[frameParts[frame][part * 3]];
    }

    // The sprite's own animation starts again from its first frame.
    void resetAnimation() {
        animation[1] = 0;
        animation[2] = 0;
    }
}
