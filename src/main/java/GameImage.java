/*
 * Holds one image as its encoded bytes, read from a length-prefixed stream, and decodes them into
 * an Image only when asked. render() builds a new Image on each call, while render(mask) paints
 * the image over a magenta fill on a given or new mutable image. init and release set and clear
 * the cached decoded image together with visible, and the draw and size methods use that cache.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the encoded bytes and decodes them into an Image only on init; release drops the decoded
 * image but keeps the bytes for reloading.
 */
public final class GameImage {

    private Image image;
    private byte[] data;

    public boolean visible = false;

    private GameImage() {

    }

    public static final GameImage read(DataInputStream dis) throws IOException {
        GameImage gi = new GameImage();

        // The length is an unsigned short, so one image holds at most 65535 bytes.
        gi.data = new byte[dis.readUnsignedShort()];
        dis.readFully(gi.data);

        return gi;
    }

    public final Image render() {
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    public final Image render(Image mask) {
        if (data == null) {
            return null;
        }
        try {
            // An image that was not already decoded is decoded only for this call and dropped
            // afterwards, so a released image stays released.
            boolean oldLoaded = (image != null);
            if (!oldLoaded) {
                image = Image.createImage(data, 0, data.length);
            }

            if (mask == null) {
                mask = Image.createImage(image.getWidth(), image.getHeight());
            }

            Graphics g = mask.getGraphics();

            // fill with magenta, then draw the image over it
            g.setClip(0, 0, mask.getWidth(), mask.getHeight());
            g.clipRect(0, 0, mask.getWidth(), mask.getHeight());
            g.setColor(0xffff00ff);
            g.fillRect(0, 0, mask.getWidth(), mask.getHeight());
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (!oldLoaded) image = null;
            DirectUtils.getDirectGraphics(g);
        } catch (Exception ex) { }
        // Errors are swallowed. The mask is returned as far as it was drawn, or null if none was
        // given and creating one failed.
        return mask;
    }

    public final void init() throws Exception {
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
        }
        visible = true;
    }

    public final void release() {
        image = null;
        visible = false;
    }

    /**
     * Requires init() first; with no decoded image drawImage throws.
     */
    public final void draw(Graphics g, int x, int y) throws Exception {
        g.drawImage(image, x, y, 0);
    }

    public final void drawCentered(Graphics g, int x, int y) throws Exception {
        g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final int height() throws Exception {
        return image.getHeight();
    }

    public final int width() throws Exception {
        return image.getWidth();
    }

}
