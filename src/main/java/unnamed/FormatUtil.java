/*
 * Two static helpers for the screens: one fills the first "%s" in a message, and the other redraws
 * an Image at a new size pixel by pixel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormatUtil {
    /**
     * Only the first "%s" is replaced; "Welcome to %s." with "Reader" gives "Welcome to Reader.".
     * Text without "%s" is returned as is, and any exception, such as a null original, gives an
     * empty string.
     */
    public static String replacePlaceholder(String original, String text) {
        String result = null;
        int index = -1;
        try {
            String substr = "%s";
            index = original.indexOf(substr);

            if (index != -1) {
                StringBuffer temp = new StringBuffer();
                temp.append(original.substring(0, index));
                temp.append(text);
                temp.append(original.substring(index + substr.length()));
                result = temp.toString();
            } else {
                result = original;
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * With keepAspect, the longer side takes its target and the other side shrinks: 200x100 into
     * 50x50 has ratio 2.0 and gives 50x25, while 100x200 gives 25x50. Any exception, including a
     * zero size computed for a very thin image, returns the original.
     */
    public static Image scaleImage(Image image, int width, int height,
            boolean keepAspect) {
        Image resizedImage = null;
        Graphics graphics = null;
        try {
            int originalWidth = image.getWidth();
            int originalHeight = image.getHeight();

            int newWidth = width;
            int newHeight = height;
            if (keepAspect && (originalWidth > 0) && (originalHeight > 0)) {
                double aspectRatio = (double) originalWidth / originalHeight;
                if (aspectRatio > 1.0) {
                    newWidth = width;
                    newHeight = (int) (newWidth / aspectRatio);
                } else {
                    newHeight = height;
                    newWidth = (int) (newHeight * aspectRatio);
                }
            }

            resizedImage = Image.createImage(newWidth, newHeight);
            graphics = resizedImage.getGraphics();
            for (int y = 0; y < newHeight; y += 1) {
                for (int x = 0; x < newWidth; x += 1) {
                    graphics.setClip(x, y, 1, 1);
                    // A one-pixel clip plus this offset places source pixel
                    // x*originalWidth/newWidth at target x (nearest neighbour). Example: x 10
                    // scaling 200 down to 50 samples source pixel 40 by drawing at -30.
                    graphics.drawImage(image,
                            x - (x * originalWidth / newWidth),
                            y - (y * originalHeight / newHeight),
                            Graphics.LEFT | Graphics.TOP);
                }
            }

            // Returns an immutable copy of the mutable drawing buffer.
            resizedImage = Image.createImage(resizedImage);
            return resizedImage;
        } catch (Exception e) {
            return image;
        }
    }
}
