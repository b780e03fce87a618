/*
 * Tests ImageAlphaUtils.main, which takes a colour image path, a grey mask path and an output
 * path. A full call must write a PNG that carries alpha taken from the mask. A call with only two
 * arguments must print an error and write nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageAlphaUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainWritesColourWithMaskAsAlpha() throws Exception {
        BufferedImage color = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        color.setRGB(0, 0, 0x102030);
        color.setRGB(1, 0, 0xc86432);
        BufferedImage mask = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
        // Mask values 0 and 255 should become alpha 0 and 255 for the two colour pixels.
        mask.getRaster().setSample(0, 0, 0, 0);
        mask.getRaster().setSample(1, 0, 0, 255);
        File colorFile = tmp.newFile("a.png");
        File maskFile = tmp.newFile("mask.png");
        ImageIO.write(color, "png", colorFile);
        ImageIO.write(mask, "png", maskFile);
        File out = new File(tmp.getRoot(), "out.png");

        ImageAlphaUtils.main(new String[]{colorFile.getPath(), maskFile.getPath(), out.getPath()});

        BufferedImage rgba = ImageIO.read(out);
        assertTrue(rgba.getColorModel().hasAlpha());
        // With mask 0, the first pixel keeps RGB 0x102030 but has alpha 0, so getRGB gives
        // 0x00102030. Mask 255 gives the fully opaque 0xffc86432.
        assertEquals(0x00102030, rgba.getRGB(0, 0));
        assertEquals(0xffc86432, rgba.getRGB(1, 0));
    }

    @Test
    public void mainWithTwoArgumentsPrintsErrorAndWritesNothing() throws Exception {
        File out = new File(tmp.getRoot(), "out.png");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is captured as UTF-8 so the printed error can be compared. The finally
        // block restores System.out even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ImageAlphaUtils.main(new String[]{"a.png", out.getPath()});
        } finally {
            System.setOut(stdout);
        }
        assertEquals("bad arguments!", printed.toString("UTF-8").trim());
        assertFalse(out.exists());
    }
}
