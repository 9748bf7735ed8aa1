/*
 * Drives the Eta_Previewer plug-in through ImageJ on a worker thread and checks the 32-bit HiLo
 * image it builds, its dialog, its stored Prefs and what it prints. Each test shows its input
 * images, calls run, waits in dialog, then acts on the dialog on the AWT event thread; ok presses
 * the first button and joins the worker. Expected pixels follow Hi + eta·Lo with negatives clamped
 * to 0, where "blobs-1.gif" serves as Hi and "blobs.gif" as Lo.
 */
import ij.*;
import ij.gui.GenericDialog;
import ij.process.*;
import org.junit.*;

import java.awt.*;
import java.awt.event.*;
import java.io.*;

import static org.junit.Assert.*;

// Runs the plug-in as ImageJ does, on images and a dialog in real windows (a display is needed).
public class Eta_PreviewerTest {
    /**
     * Worker of the latest run; ok and the tests join it.
     */
    private Thread runner;

    /**
     * Resets stored eta and speckle mode so a value remembered in one test cannot leak into the
     * next.
     */
    @Before
    public void prefs() {
        Prefs.set("eta.key", 1.0);
        Prefs.set("specklePlugin.key", false);
    }

    @After
    public void closeAll() throws Exception {
        // An open dialog means the worker is blocked in it; pressing OK lets it finish before its
        // windows close.
        GenericDialog gd = GenericDialog.getInstance();
        if (gd != null)
            ok(gd);
        WindowManager.closeAllWindows();
    }

    private static void show(String title, ImageProcessor ip) {
        new ImagePlus(title, ip).show();
    }

    private void run(String options) {
        // ImageJ hands per-thread macro options only to threads whose name starts with Run$_.
        runner = new Thread(() -> IJ.runPlugIn("Eta_Previewer", ""), "Run$_test");
        // Null options leave the dialog interactive; a string such as "eta=2.5" supplies the
        // values and no dialog appears.
        Macro.setOptions(runner, options);
        runner.start();
    }

    private static GenericDialog dialog() throws Exception {
        // Polls up to 200 × 50 ms, about 10 s.
        for (int i = 0; i < 200; i++) {
            GenericDialog gd = GenericDialog.getInstance();
            if (gd != null && gd.isShowing())
                return gd;
            Thread.sleep(50);
        }
        fail("no dialog");
        return null;
    }

    private void ok(GenericDialog gd) throws Exception {
        Button b = gd.getButtons()[0];
        // The click is delivered on the event thread, as a real one is, and returns once handled.
        EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, "")));
        runner.join(10000);
    }

    // Moves the slider to its top, as a user drags it, and returns what the eta field then reads.
    private static String top(GenericDialog gd) throws Exception {
        Scrollbar s = (Scrollbar)gd.getSliders().get(0);
        EventQueue.invokeAndWait(() -> {
            s.setValue(s.getMaximum());
            s.dispatchEvent(new AdjustmentEvent(s, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, s.getValue()));
        });
        EventQueue.invokeAndWait(() -> {}); // the field's own change event follows
        return field(gd).getText();
    }

    private static TextField field(GenericDialog gd) {
        return (TextField)gd.getNumericFields().get(0);
    }

    private static float[] hilo() {
        ImagePlus imp = WindowManager.getImage("HiLo");
        assertEquals(32, imp.getBitDepth());
        return (float[])imp.getProcessor().getPixels();
    }

    @Test
    public void previewShowsClampedHiLoAndOpensSlider() throws Exception {
        Prefs.set("eta.key", 1.5);
        show("blobs.gif", new ByteProcessor(2, 1, new byte[] {10, 2}));
        show("Hi image", new FloatProcessor(2, 1, new float[] {1, -5}));
        run(null);
        GenericDialog gd = dialog();
        // With eta 1.5: 1 + 1.5·10 = 16, and -5 + 1.5·2 = -2, clamped to 0.
        assertArrayEquals(new float[] {16, 0}, hilo(), 1e-6f);
        assertEquals("HiLo weighting factor previewer", gd.getTitle());
        assertEquals("1.50", field(gd).getText());
        assertEquals("5.00", top(gd));
        assertNotNull(WindowManager.getImage("HiLo").getWindow());
    }

    @Test
    public void etaChangesRecomputeHiLoAndAreRemembered() throws Exception {
        show("Lo image (before eta scaling)", new FloatProcessor(2, 1, new float[] {2, -4}));
        show("blobs-1.gif", new ByteProcessor(2, 1, new byte[] {3, 7}));
        run(null);
        GenericDialog gd = dialog();
        top(gd);
        assertArrayEquals(new float[] {13, 0}, hilo(), 1e-6f);
        // Unparsable text leaves the preview and the stored eta at the slider's 5.0, so the slider
        // move was already saved.
        EventQueue.invokeAndWait(() -> field(gd).setText("abc"));
        EventQueue.invokeAndWait(() -> {});
        assertArrayEquals(new float[] {13, 0}, hilo(), 1e-6f);
        assertEquals(5.0, Prefs.get("eta.key", 0), 0);
        EventQueue.invokeAndWait(() -> field(gd).setText("0.5"));
        EventQueue.invokeAndWait(() -> {}); // the field's own change event follows
        // 3 + 0.5·2 = 4 and 7 + 0.5·(-4) = 5, nothing clamped.
        assertArrayEquals(new float[] {4, 5}, hilo(), 1e-6f);
        ok(gd);
        assertEquals(0.5, Prefs.get("eta.key", 0), 0);

        // Closed so the HiLo read below can only come from the macro run.
        WindowManager.getImage("HiLo").close();
        run("eta=2.5");
        runner.join(10000);
        assertNull(GenericDialog.getInstance());
        // 3 + 2.5·2 = 8; 7 - 10 = -3 clamps to 0.
        assertArrayEquals(new float[] {8, 0}, hilo(), 1e-6f);
        assertEquals(2.5, Prefs.get("eta.key", 0), 0);
    }

    @Test
    public void speckleModeWidensSliderAndSuggestsEta() throws Exception {
        Prefs.set("specklePlugin.key", true);
        Prefs.set("etaSuggestedSpeckle.key", 12.345);
        show("blobs.gif", new ByteProcessor(1, 1));
        show("blobs-1.gif", new ByteProcessor(1, 1));
        run(null);
        GenericDialog gd = dialog();
        assertEquals("Suggested eta: 12.35", ((Label)gd.getMessage()).getText());
        // Speckle mode raises the slider top to 50, shown without decimals.
        assertEquals("50", top(gd));
    }

    @Test
    public void missingImageIsReportedAndNothingOpens() throws Exception {
        show("blobs-1.gif", new ByteProcessor(1, 1));
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        // The join below lets the worker finish printing before output is restored and read.
        System.setOut(new PrintStream(said, true));
        run(null);
        runner.join(10000);
        System.setOut(out);
        assertTrue(said.toString().startsWith("Lo image exists: false\nHi image exists: true\nEta previewer is closing"));
        assertNull(WindowManager.getImage("HiLo"));
        assertNull(GenericDialog.getInstance());
    }
}
