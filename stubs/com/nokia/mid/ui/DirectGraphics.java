/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package serves. The game only keeps
 * the object that DirectUtils hands out and calls none of its members.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
