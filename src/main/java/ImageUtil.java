/*
 * Loads images through the shared game canvas and rescales them by nearest-neighbour sampling,
 * using only clipped drawImage calls and never reading pixels directly. scaleImage stretches
 * columns into a scratch image, stretches that image's rows onto itself, and can then copy the
 * result into an image of exactly the requested size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtil {
    public static final Image loadImage(String path) {
        return GameCanvas.gameCanvas.loadImage(path);
    }

    public static Image scaleImage(Image img, int destWidth, int destHeight, boolean clipToSize) {
        int srcWidth = img.getWidth();
        int srcHeight = img.getHeight();
        // The scratch image is tall enough for either height, and the source sits bottom-aligned
        // in it (yOffset). In the row pass each row y then reads a row at or below y, which has
        // not been overwritten yet.
        int maxHeight = Math.max(srcHeight, destHeight);
        Image tempImage = Image.createImage(destWidth, maxHeight);

        int scaleX;
        if (destWidth <= srcWidth) {
            // scaleX is the source step per destination column in 12-bit fixed point, and
            // "srcWidth + 1 << 12" means (srcWidth + 1) << 12. E.g. shrinking 10 to 5 gives 45055
            // / 5 = 9011, so column 4 samples source 36044 >> 12 = 8. Growing 10 to 20 gives 2048,
            // so column 19 samples 9.
            scaleX = ((srcWidth + 1 << 12) - 1) / destWidth;
        } else {
            scaleX = (srcWidth << 12) / destWidth;
        }

        Graphics tempGfx = tempImage.getGraphics();
        int yOffset = maxHeight - srcHeight;

        for (int x = 0; x < destWidth; ++x) {
            int srcX = x * scaleX >> 12;
            // Clipping to one column and shifting the source left by x - srcX lands source column
            // srcX at destination column x.
            tempGfx.setClip(x, 0, 1, maxHeight);
            tempGfx.drawImage(img, x - srcX, yOffset, Graphics.TOP | Graphics.LEFT);
        }

        int scaleY;
        if (destHeight <= srcHeight) {
            scaleY = ((srcHeight + 1 << 12) - 1) / destHeight;
        } else {
            scaleY = (srcHeight << 12) / destHeight;
        }

        for (int y = 0; y < destHeight; ++y) {
            int srcY = (y * scaleY >> 12) + yOffset;
            tempGfx.setClip(0, y, destWidth, 1);
            tempGfx.drawImage(tempImage, 0, y - srcY, Graphics.TOP | Graphics.LEFT);
        }

        // Only the height can differ, and only when shrinking: the scratch image keeps srcHeight
        // rows, so the top destHeight rows are copied out.
        if (clipToSize && (tempImage.getWidth() != destWidth || tempImage.getHeight() != destHeight)) {
            Image clipped = Image.createImage(destWidth, destHeight);
            clipped.getGraphics().drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            tempImage = clipped;
        }

        return tempImage;
    }
}
