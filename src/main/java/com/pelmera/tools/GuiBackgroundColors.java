/*
 * Holds the top and bottom colors of a background or pane, which GuiBackground.createPattern
 * blends between, row by row, to shade its quads as a vertical gradient.
 */
package com.pelmera.tools;

public class GuiBackgroundColors {
    //top color of background/pane
    ColorFloats topColor = null;
    //bottom color of background/pane
    ColorFloats bottomColor = null;
    public GuiBackgroundColors(float topr, float topg, float topb, float bottomr, float bottomg, float bottomb) {
        this.topColor = new ColorFloats(topr, topg, topb);
        this.bottomColor = new ColorFloats(bottomr, bottomg, bottomb);
    }
    void setAlpha(float alpha) {
        this.topColor.alpha = alpha;
        this.bottomColor.alpha = alpha;
    }
}
