/*
 * Stand-in for the Nokia UI API's DirectGraphics, which exists on Nokia phones only.
 * It holds just what GameCanvas calls: drawing an image flipped left to right.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
