/*
 * Runs WXAIPhotoBatch.main as a command line against the gateway from WXAIPhotoGatewayStub, which
 * is started once for the class in this JVM. Each test checks what the batch prints and which
 * images it writes. The cases are ID photos written as a mirror of the input tree and resumed on a
 * second run, and person and head cut-outs whose masks become alpha. Refused or failed calls and a
 * missing required option are covered too. startStandIn and drawPhoto are package-private so
 * WXAIPhotoBatchGUITest can reuse the same gateway setup, key, secret and test photo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The command-line batch against the stand-in gateway (stubs/) started in this JVM.
 */
public class WXAIPhotoBatchTest {

    /**
     * The gateway compares X-Ca-Key with KEY and checks the signature with SECRET, so a request
     * passes only when the batch is given both.
     */
    static final String KEY = "testkey";
    static final String SECRET = "testsecret";
    private static HttpServer gateway;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = startStandIn();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop(0);
    }

    // starts the stand-in on a free port and points WXAIPhotoAPI at it
    static HttpServer startStandIn() throws Exception {
        HttpServer server = WXAIPhotoGatewayStub.start(0, KEY, SECRET);
        // Port 0 lets the system choose a port, which is read back once the server has started.
        // The property is global to the JVM, so each call repoints it at the newest server.
        System.setProperty("WXAIPhotoAPIServer", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    // a plain light background with a blue figure: head at the top, body below
    static void drawPhoto(File file, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(235, 235, 235));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(40, 60, 160));
        // The head is an oval of w/5 × h/5 near the top centre, and the body is a w/3 × h/2
        // rectangle starting a third of the way down. For 400×500 the head spans x 160..239, y
        // 50..149, and the body spans x 133..265, y 166..415.
        g.fillOval(w * 2 / 5, h / 10, w / 5, h / 5);
        g.fillRect(w / 3, h / 3, w / 3, h / 2);
        g.dispose();
        // mkdirs creates subfolders such as sub/ for nested inputs. The format follows the file
        // extension: PNG for .png, JPEG otherwise.
        file.getParentFile().mkdirs();
        ImageIO.write(img, file.getName().endsWith(".png") ? "png" : "jpg", file);
    }

    /**
     * Captures what main prints. System.out is restored in finally even if main throws, so later
     * tests print normally.
     */
    private static String runBatch(String... args) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            WXAIPhotoBatch.main(args);
        } finally {
            System.setOut(stdout);
        }
        return printed.toString("UTF-8");
    }

    /**
     * The common arguments always use spec 1. Extra options in more are appended after them.
     */
    private String runBatch(File in, File out, String secret, String... more) throws Exception {
        String[] args = {"--srcdir", in.getPath(), "--dstDir", out.getPath(), "--spec", "1",
                "--appkey", KEY, "--appsecret", secret};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return runBatch(all);
    }

    /**
     * JPEG results shift colours slightly, so each channel may differ from the expected colour by
     * up to 15.
     */
    private static void assertNear(Color expected, int rgb) {
        Color c = new Color(rgb);
        assertTrue(c + " is not " + expected, Math.abs(c.getRed() - expected.getRed()) < 16
                && Math.abs(c.getGreen() - expected.getGreen()) < 16 && Math.abs(c.getBlue() - expected.getBlue()) < 16);
    }

    @Test
    public void idPhotosMirrorTheTreeAndResume() throws Exception {
        File in = tmp.newFolder("in");
        File out = new File(tmp.getRoot(), "out");
        drawPhoto(new File(in, "a.jpg"), 400, 500);
        drawPhoto(new File(in, "sub/b.png"), 300, 300);
        Files.write(new File(in, "notes.txt").toPath(), "not a photo".getBytes());

        // Two photos, one nested and one a PNG, next to a text file that the batch must skip.
        String printed = runBatch(in, out, SECRET, "--bgcolor", "red");

        assertTrue(printed, printed.contains("处理成功：a.jpg"));
        assertTrue(printed, printed.contains("处理成功：sub" + File.separator + "b.png"));
        assertFalse(printed, printed.contains("notes.txt"));
        // Results keep their relative path, but /idphoto/make answers a JPEG, so sub/b.png becomes
        // sub/b.jpg. Spec 1 is 295×413, and --bgcolor red fills the corner pixel.
        for (String result : new String[]{"a.jpg", "sub/b.jpg"}) {
            BufferedImage img = ImageIO.read(new File(out, result));
            assertEquals(295, img.getWidth());
            assertEquals(413, img.getHeight());
            assertNear(Color.RED, img.getRGB(0, 0));
        }
        // The output root holds only a.jpg and the sub folder; notes.txt produced nothing.
        assertEquals(2, out.list().length);

        // resume: a readable result is kept, an unreadable one is made again
        BufferedImage other = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        // A valid 10×10 JPEG replaces a.jpg's result, and b.jpg is emptied so it no longer reads
        // as an image.
        ImageIO.write(other, "jpg", new File(out, "a.jpg"));
        Files.write(new File(out, "sub/b.jpg").toPath(), new byte[0]);
        printed = runBatch(in, out, SECRET, "--bgcolor", "red");
        // The readable a.jpg is skipped without any printed line naming it and stays 10 px wide.
        // Only sub/b.png is processed again.
        assertFalse(printed, printed.contains("a.jpg"));
        assertTrue(printed, printed.contains("处理成功：sub" + File.separator + "b.png"));
        assertEquals(10, ImageIO.read(new File(out, "a.jpg")).getWidth());
        assertEquals(295, ImageIO.read(new File(out, "sub/b.jpg")).getWidth());
    }

    @Test
    public void cutOutsTakeTheMaskAsAlpha() throws Exception {
        File in = tmp.newFolder("in");
        drawPhoto(new File(in, "a.jpg"), 400, 500);
        // long edge over 2000 px: sent scaled down, the mask comes back to the photo's size
        drawPhoto(new File(in, "big.png"), 2400, 1200);

        // Counts the fully opaque pixels of a.png for each API, so head and person masks can be
        // compared below.
        int[] opaque = new int[2];
        String[] apis = {"personseg", "headseg"};
        for (int i = 0; i < apis.length; i++) {
            File out = new File(tmp.getRoot(), apis[i]);
            String printed = runBatch(in, out, SECRET, "--apiname", apis[i]);
            assertTrue(printed, printed.contains("处理成功：a.jpg") && printed.contains("处理成功：big.png"));

            BufferedImage a = ImageIO.read(new File(out, "a.png"));
            // (5,5) lies on the light border, so it is background and must be transparent.
            // (200,80) lies inside the head oval.
            assertEquals(0, a.getRGB(5, 5) >>> 24);
            assertEquals(255, a.getRGB(200, 80) >>> 24); // head
            for (int y = 0; y < a.getHeight(); y++) {
                for (int x = 0; x < a.getWidth(); x++) {
                    if (a.getRGB(x, y) >>> 24 == 255) opaque[i]++;
                }
            }
            BufferedImage big = ImageIO.read(new File(out, "big.png"));
            // The big photo's result keeps its 2400×1200 size. (1200,240) lies in its head oval,
            // which spans x 960..1439 and y 120..359.
            assertEquals(2400, big.getWidth());
            assertEquals(1200, big.getHeight());
            assertEquals(0, big.getRGB(10, 10) >>> 24);
            assertEquals(255, big.getRGB(1200, 240) >>> 24);
        }
        // (200,400) lies in the body rectangle, which only personseg keeps opaque.
        assertEquals(255, ImageIO.read(new File(tmp.getRoot(), "personseg/a.png")).getRGB(200, 400) >>> 24); // body
        // headseg keeps only the rows above the figure box's top plus a third of its height. For
        // a.jpg that is about y below 50 + 366/3 = 172, so its opaque count must be above zero but
        // smaller than personseg's.
        assertTrue(opaque[1] > 0 && opaque[1] < opaque[0]);
    }

    @Test
    public void refusedOrFailedCallsAreReportedAndWriteNothing() throws Exception {
        File in = tmp.newFolder("in");
        File out = new File(tmp.getRoot(), "out");
        drawPhoto(new File(in, "a.jpg"), 400, 500);

        // wrong secret: the gateway refuses the signature
        assertTrue(runBatch(in, out, "wrongsecret").contains("处理失败：a.jpg"));
        // a non-zero status: the stand-in knows no spec 99
        assertTrue(runBatch(in, out, SECRET, "--spec", "99").contains("处理失败：a.jpg"));
        // Neither failure may leave a result file behind.
        assertFalse(new File(out, "a.jpg").exists());

        // a missing required option: the option list, and nothing runs
        File none = new File(tmp.getRoot(), "none");
        // With no --spec, main prints an option list starting with 参数列表 that names --spec, and
        // creates no output folder.
        String printed = runBatch("--srcdir", in.getPath(), "--dstDir", none.getPath(), "--appkey", KEY, "--appsecret", SECRET);
        assertTrue(printed, printed.startsWith("参数列表") && printed.contains("--spec"));
        assertFalse(none.exists());
    }
}
