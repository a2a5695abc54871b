// Stand-in for the device's Nokia UI API: the game ignores the result, so it returns the Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static Object getDirectGraphics(Graphics g) {
        return g;
    }
}
