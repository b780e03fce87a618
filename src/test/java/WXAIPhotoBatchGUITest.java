/*
 * Drives the Swing window of WXAIPhotoBatchGUI with no user present. Before each test, its private
 * buildUI is called by reflection on the event thread. The key, secret, input and output folders
 * are then filled in, and the fifth API entry is chosen. Each test clicks the start button and
 * watches the message area, the output folder or any dialog that appears. The gateway from
 * WXAIPhotoGatewayStub runs once for the whole class on a free port. It is started through
 * WXAIPhotoBatchTest.startStandIn, so the window and the gateway share one key and secret. Private
 * fields are reached by name through field, so renaming one in WXAIPhotoBatchGUI breaks these
 * tests only when they run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The window, built as the program builds it, driven under Xvfb against the stand-in gateway.
 */
public class WXAIPhotoBatchGUITest {

    private static HttpServer gateway;
    private WXAIPhotoBatchGUI gui;
    private File in;
    private File out;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = WXAIPhotoBatchTest.startStandIn();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop(0);
    }

    @Before
    public void buildWindow() throws Exception {
        in = tmp.newFolder("in");
        out = new File(tmp.getRoot(), "out");
        // A 400×500 photo with a light border and a blue figure, so the gateway finds a foreground
        // to crop.
        WXAIPhotoBatchTest.drawPhoto(new File(in, "a.jpg"), 400, 500);
        gui = new WXAIPhotoBatchGUI();
        // buildUI is private, so it is called reflectively. invokeAndWait runs it and the field
        // setup on the event thread and returns only after both finish, so every test starts from
        // a complete window.
        final Method buildUI = WXAIPhotoBatchGUI.class.getDeclaredMethod("buildUI");
        buildUI.setAccessible(true);
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    buildUI.invoke(gui);
                } catch (Exception e) {
                    // Runnable.run cannot throw the checked reflection exceptions, so they are
                    // wrapped. invokeAndWait then reports the failure and setup fails.
                    throw new RuntimeException(e);
                }
                field("tfAppKey", JTextField.class).setText(WXAIPhotoBatchTest.KEY);
                field("tfAppSecret", JTextField.class).setText(WXAIPhotoBatchTest.SECRET);
                field("tfInputDir", JTextField.class).setText(in.getPath());
                field("tfOutputDir", JTextField.class).setText(out.getPath());
                // The index depends on the order of entries in cbApis.
                // commodityCropRunsInTheBackground checks that this choice shows the object-ratio
                // field.
                field("cbApis", JComboBox.class).setSelectedIndex(4); // 商品裁剪
            }
        });
    }

    @After
    public void disposeWindow() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                // Disposing each test's window keeps it from showing during later tests, whose
                // dialog search scans Window.getWindows for showing windows.
                SwingUtilities.getWindowAncestor(field("btnStart", JButton.class)).dispose();
            }
        });
    }

    /**
     * Reads a private field of gui by name and casts it to type. A wrong name fails the test with
     * a RuntimeException; a wrong type fails it with a ClassCastException.
     */
    private <T> T field(String name, Class<T> type) {
        try {
            Field f = WXAIPhotoBatchGUI.class.getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(gui));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private void clickStart() {
        // invokeLater is used rather than invokeAndWait because doClick runs the start handler on
        // the event thread. A handler that shows a modal warning stays there until the dialog
        // closes, so the test thread must remain free to find and close it.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                field("btnStart", JButton.class).doClick();
            }
        });
    }

    @Test
    public void commodityCropRunsInTheBackground() throws Exception {
        // Confirms that selecting index 4 put the object-ratio field on screen before starting.
        assertTrue(field("tfObjectRatio", JTextField.class).isShowing());
        clickStart();

        JTextArea msg = field("taMsg", JTextArea.class);
        // Polls for up to 30 seconds because the work runs off the event thread. The text must
        // then hold the success line for a.jpg directly followed by the completion line.
        long end = System.currentTimeMillis() + 30000;
        while (!msg.getText().contains("处理完成") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(msg.getText(), msg.getText().contains("处理成功：a.jpg\n处理完成"));
        BufferedImage result = ImageIO.read(new File(out, "a.png"));
        // The gateway makes the canvas exactly output_size, so an 800×800 result shows the window
        // sent 800x800.
        assertEquals(800, result.getWidth());
        assertEquals(800, result.getHeight());
        // the worker posts the button's enabling to the event thread after the last line
        JButton start = field("btnStart", JButton.class);
        while (!start.isEnabled() && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue(start.isEnabled());
    }

    @Test
    public void objectRatioZeroWarnsAndStartsNothing() throws Exception {
        // A ratio of 0 lies outside (0, 1]. The window itself must reject it with a warning,
        // before sending any request or creating the output folder.
        field("tfObjectRatio", JTextField.class).setText("0");
        clickStart();

        JDialog dialog = null;
        long end = System.currentTimeMillis() + 10000;
        // The dialog is found by scanning all windows for a showing JDialog every 100 ms, for up
        // to 10 seconds. If none appears, dialog stays null and the next line fails with a
        // NullPointerException.
        while (dialog == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
            }
        }
        // Relies on the dialog built by JOptionPane holding the option pane as the first component
        // of its content pane.
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        assertEquals(JOptionPane.WARNING_MESSAGE, pane.getMessageType());
        assertTrue(pane.getMessage().toString().startsWith("商品占比"));
        final JDialog shown = dialog;
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                shown.dispose();
            }
        });

        // An empty message area, an enabled button and no output folder together show that nothing
        // started after the warning.
        assertEquals("", field("taMsg", JTextArea.class).getText());
        assertTrue(field("btnStart", JButton.class).isEnabled());
        assertFalse(out.exists());
    }
}
