/*
 * Stand-in for the Nokia UI API, which no package registry serves: the drawing calls the game makes
 * beyond MIDP's Graphics. DirectUtils.getDirectGraphics gives one.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Draws ARGB 4444 pixels (format 4444). manipulation 8192 flips horizontally; 90, 180 and 270
     * rotate counter-clockwise by that many degrees.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    /** Fills the polygon with an ARGB colour, blended by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor);

    /** Reads back ARGB 8888 pixels (format 8888) from what the Graphics draws on. */
    void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format);
}
