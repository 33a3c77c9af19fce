/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: a DirectGraphics over the
 * MIDP 2 Graphics, through drawRegion and drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                // Only a single manipulation is mapped, and any other value draws untransformed,
                // whereas the Nokia API also accepts a flip ORed with a rotation.
                switch (manipulation) {
                    case 90: transform = Sprite.TRANS_ROT270; break;
                    case 180: transform = Sprite.TRANS_ROT180; break;
                    case 270: transform = Sprite.TRANS_ROT90; break;
                    case 0x2000: transform = Sprite.TRANS_MIRROR; break;
                    case 0x4000: transform = Sprite.TRANS_MIRROR_ROT180; break;
                    default: transform = Sprite.TRANS_NONE;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }

            public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    left = Math.min(left, xs[xOffset + i]);
                    right = Math.max(right, xs[xOffset + i]);
                    top = Math.min(top, ys[yOffset + i]);
                    bottom = Math.max(bottom, ys[yOffset + i]);
                }
                int w = right - left, h = bottom - top;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] pixels = new int[w * h];
                // even-odd rule, tested at each pixel's centre
                for (int py = 0; py < h; py++) {
                    double cy = top + py + 0.5;
                    for (int px = 0; px < w; px++) {
                        double cx = left + px + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = n - 1; i < n; j = i++) {
                            double xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
                            if ((yi > cy) != (yj > cy) && cx < (xj - xi) * (cy - yi) / (yj - yi) + xi) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            pixels[py * w + px] = argb;
                        }
                    }
                }
                g.drawRGB(pixels, 0, w, left, top, w, h, true);
            }
        };
    }
}
