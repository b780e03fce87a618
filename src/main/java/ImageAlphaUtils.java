/*
 * Combines a colour image and a mask image into one ARGB picture, keeping each pixel's RGB from
 * the first and taking alpha from the mask's lowest byte. The entry point reads both paths and
 * stops with a message if either fails to decode. It then merges them with rgb2Rgba and writes PNG
 * to the third path. The I/O helpers print IOExceptions instead of throwing them.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageAlphaUtils {

    /**
     * Returns null when decoding throws an IOException, and also when ImageIO has no reader for
     * the file's format.
     */
    public static BufferedImage readImage(String path) {
        File imgFile = new File(path);
        BufferedImage img = null;

        try {
            img = ImageIO.read(imgFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    public static BufferedImage readImage(byte[] bytes) {
        BufferedImage img = null;
        try {
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    public static void writeImage(String path, String type, BufferedImage img) {
        File outFile = new File(path);

        try {
            ImageIO.write(img, type, outFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Output size comes from colorimg alone, so alphamg must be at least as wide and tall, because
     * getRGB reads the same width-by-height region from it.
     */
    public static BufferedImage rgb2Rgba(BufferedImage colorimg, BufferedImage alphamg) {
        int width = colorimg.getWidth();
        int height = colorimg.getHeight();

        int[] colImg = new int[width * height];

        colorimg.getRGB(0, 0, width, height, colImg, 0, width);

        int[] alphaImg = new int[width * height];

        alphamg.getRGB(0, 0, width, height, alphaImg, 0, width);

        for (int j = 0; j < height; ++j) {
            for (int i = 0; i < width; ++i) {
                // Keeps the low 24 colour bits and shifts the mask's blue byte into the top byte.
                // For example, colour 0xFF336699 with mask pixel 0xFF808080 gives 0x80336699; for
                // a grey mask the blue byte equals its brightness.
                colImg[j * width + i] = (colImg[j * width + i] & 0xffffff ) |
                        ((alphaImg[j * width + i] << 24) & 0xff000000);
            }
        }

        // set dest image
        BufferedImage outimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        outimg.setRGB(0, 0, width, height, colImg, 0, width);
        return outimg;
    }

    public static void main(String[] args){
        // Expects the colour path, the alpha path and the output path, in that order.
        if (args.length != 3){
            System.out.println("bad arguments!");
            return;
        }

        String colPath = args[0];
        String alphaPath = args[1];

        BufferedImage colImg = ImageAlphaUtils.readImage(colPath);
        BufferedImage alphaImg = ImageAlphaUtils.readImage(alphaPath);
        if (colImg == null || alphaImg == null){
            System.out.println("bad image!");
            return;
        }

        BufferedImage rgbaImg = ImageAlphaUtils.rgb2Rgba(colImg, alphaImg);

        ImageAlphaUtils.writeImage(args[2], "png", rgbaImg);
    }
}
