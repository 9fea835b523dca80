/*
 * Forwards drawing calls to a MIDP lcdui Graphics object passed in through setGraphics, which must
 * be called before any draw method is used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsWrapper {
    Graphics g;

    public final void setGraphics(Object g2) {
        // The argument must be a Graphics instance, or the cast throws ClassCastException.
        g = (Graphics) g2;
    }

    public final void drawCircle(int x, int y, int w, int h) {
        // A full 0 to 360 degree arc outlines the ellipse inside the w by h box, a circle when w
        // equals h.
        g.drawArc(x, y, w, h, 0, 360);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public final void drawRegion(GameImage image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        // Draws from the lcdui image held inside the GameImage.
        g.drawRegion(image.image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public final void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public final void setColor(int color) {
        g.setColor(color);
    }

    public final void drawRgb(Object data, int sw, int x, int y, int w, int h, boolean proc) {
        // data must be an int[]; pixels start at offset 0, sw is the scanline length and proc
        // enables alpha processing.
        g.drawRGB((int[]) data, 0, sw, x, y, w, h, proc);
    }

    public final void drawImage(GameImage image, int x, int y, int anchor) {
        g.drawImage(image.image, x, y, anchor);
    }
}
