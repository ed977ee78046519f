import java.awt.image.BufferedImage;

/**
 * Stand-in for the image class of the old sketch runtime that riceblock was written against. No
 * registry serves that runtime. It holds an image's size and its ARGB pixels, row by row.
 */
public class BImage {
    public int width;
    public int height;
    public int[] pixels;
    BufferedImage image;

    BImage(BufferedImage img) {
        image = img;
        width = img.getWidth();
        height = img.getHeight();
        pixels = img.getRGB(0,0,width,height,null,0,width);
    }
}
