/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves. It holds only the one
 * member the game calls; the game does not use its result, so it hands back the plain Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static Object getDirectGraphics(Graphics graphics) {
        return graphics;
    }
}
