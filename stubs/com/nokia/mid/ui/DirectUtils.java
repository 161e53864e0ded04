/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package serves: it hands out a
 * DirectGraphics for a Graphics, the one member the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics() {
        };
    }
}
