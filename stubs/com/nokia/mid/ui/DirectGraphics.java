/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the two calls the game
 * makes. DirectUtils gives a working one over the MIDP 2 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** manipulation: 90, 180 or 270 (counter-clockwise rotation), 0x2000 or 0x4000 (flips). */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills the polygon in an ARGB colour, alpha included. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
