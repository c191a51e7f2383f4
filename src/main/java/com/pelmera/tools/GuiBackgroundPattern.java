package com.pelmera.tools;

/** A rectangle on the GUI texture in pixels, tiled by GuiBackground */
public class GuiBackgroundPattern {
    int left = 0;
    int top = 0;
    int width = 0;
    int height = 0;
    public GuiBackgroundPattern(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
