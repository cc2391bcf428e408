/*
 * Stand-in for the Nokia UI API, which no package registry serves: DirectGraphics drawn through
 * MIDP 2.0's RGB images, and mutable images filled with a colour.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /** A mutable image of that size filled with the colour (mutable images are opaque). */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    private static final class Direct implements DirectGraphics {

        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    int c = ((p & 0xF000) << 12) | ((p & 0xF00) << 8) | ((p & 0xF0) << 4) | (p & 0xF);
                    c |= c << 4;
                    int to = (manipulation & 8192) != 0 ? width - 1 - col : col;
                    argb[row * width + to] = transparency ? c : c | 0xFF000000;
                }
            }
            // each turn rotates a quarter counter-clockwise: the top-right corner comes to the top-left
            for (int turns = (manipulation & 511) / 90; turns-- > 0;) {
                int[] turned = new int[argb.length];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        turned[(width - 1 - col) * height + row] = argb[row * width + col];
                    }
                }
                argb = turned;
                int w = width;
                width = height;
                height = w;
            }
            draw(argb, x, y, width, height);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                int nPoints, int argbColor) {
            int left = g.getClipX(), top = g.getClipY();
            int right = left + g.getClipWidth(), bottom = top + g.getClipHeight();
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                minX = Math.min(minX, xPoints[xOffset + i]);
                maxX = Math.max(maxX, xPoints[xOffset + i]);
                minY = Math.min(minY, yPoints[yOffset + i]);
                maxY = Math.max(maxY, yPoints[yOffset + i]);
            }
            minX = Math.max(minX, left);
            minY = Math.max(minY, top);
            maxX = Math.min(maxX, right);
            maxY = Math.min(maxY, bottom);
            int w = maxX - minX, h = maxY - minY;
            if (w <= 0 || h <= 0) {
                return;
            }
            int[] argb = new int[w * h];
            double[] crossings = new double[nPoints];
            // even-odd rule, sampled at pixel centres
            for (int row = 0; row < h; row++) {
                double cy = minY + row + 0.5;
                int n = 0;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    double y1 = yPoints[yOffset + i], y2 = yPoints[yOffset + j];
                    if ((y1 <= cy) != (y2 <= cy)) {
                        double x1 = xPoints[xOffset + i], x2 = xPoints[xOffset + j];
                        crossings[n++] = x1 + (cy - y1) * (x2 - x1) / (y2 - y1);
                    }
                }
                java.util.Arrays.sort(crossings, 0, n);
                for (int k = 0; k + 1 < n; k += 2) {
                    for (int col = 0; col < w; col++) {
                        double cx = minX + col + 0.5;
                        if (cx >= crossings[k] && cx < crossings[k + 1]) {
                            argb[row * w + col] = argbColor;
                        }
                    }
                }
            }
            draw(argb, minX, minY, w, h);
        }

        /** Graphics.drawRGB may copy pixels unblended, so they go through an image instead. */
        private void draw(int[] argb, int x, int y, int width, int height) {
            g.drawImage(Image.createRGBImage(argb, width, height, true), x, y,
                    Graphics.TOP | Graphics.LEFT);
        }

        /**
         * MicroEmulator's Graphics of a mutable image has getImage() (org.microemu.device.DisplayGraphics);
         * it is called by reflection because the emulator loads MIDlet classes in a class loader of their
         * own, where that interface is another class.
         */
        public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width,
                int height, int format) {
            try {
                Image image = (Image) g.getClass().getMethod("getImage").invoke(g);
                image.getRGB(pixels, offset, scanlength, x, y, width, height);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
    }
}
