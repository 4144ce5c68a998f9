/*
 * Runs the whole program in MicroEmulator's headless host, started anew before each test. Each
 * test fills the settings form through Phone, presses Ok to hand the settings to the Visualizer,
 * then either reads the visualizer's private fields by reflection or paints frames on the host's
 * event thread and counts lit pixels. Phone.menu goes back to the form with key 0, so one test can
 * try several settings. Chance and side effects become visible by swapping in a Random with fixed
 * draws, a recording Graphics, or a proxy for the emulated Device. The static fields of the
 * DeviceControl stub and DeviceFactory's device field outlast a single test, so the tests that use
 * them reset or restore them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.nokia.mid.ui.DeviceControl;

/** The jobs of VisualME, run in MicroEmulator's headless host from a fresh start each. */
public class VisualMETest {

    /**
     * Indexes of the form's items: items 0 to 4 are text fields, and these three are choice
     * groups.
     */
    private static final int OPTIONS = 5;
    private static final int FILTERS = 6;
    private static final int FIGURES = 7;

    @Before
    public void start() throws Exception {
        // Phone.start clears VisualME.instance and waits for the new form, so no state carries
        // over from the last test's screens.
        Phone.start();
    }

    @Test
    public void startShowsTheFormWithItsDefaults() {
        Form form = Phone.form();
        assertEquals("VisualME 2.1", form.getTitle());
        String[] values = new String[5];
        for (int i = 0; i < 5; i++) {
            values[i] = ((TextField) form.get(i)).getString();
        }
        assertArrayEquals(new String[] {"15", "20", "60", "4", "1"}, values);
        ChoiceGroup options = (ChoiceGroup) form.get(OPTIONS);
        assertEquals(5, options.size());
        // getSelectedFlags returns how many entries are ticked, so 0 means no option is on at
        // start.
        assertEquals(0, options.getSelectedFlags(new boolean[5]));
        assertEquals(8, ((ChoiceGroup) form.get(FILTERS)).size());
        assertEquals(4, ((ChoiceGroup) form.get(FIGURES)).size());
    }

    @Test
    public void okShowsTheAnimationWithFadingTrails() throws Exception {
        // With blur 99 first and blur 0 second, the assertion below compares how many bright
        // pixels each setting leaves after the same 30 frames.
        int[] kept = runFrames("99");
        Phone.menu();
        int[] faded = runFrames("0");
        assertTrue("strokes are drawn", Phone.lit(faded, 64) > 0);
        // Blur 0 must leave fewer than a third as many pixels above 64 as blur 99.
        assertTrue("a low blur fades old strokes sooner", Phone.lit(faded, 64) * 3 < Phone.lit(kept, 64));
    }

    private int[] runFrames(String blur) throws Exception {
        Phone.type(2, blur);
        Phone.ok();
        // Key 7 steps the colour mode up by one, as the key test shows.
        Phone.key(Canvas.KEY_NUM7);
        int[] frame = null;
        // Thirty painted frames let the trails build up before the last one is kept.
        for (int i = 0; i < 30; i++) {
            frame = Phone.frame();
        }
        return frame;
    }

    @Test
    public void settingsReachTheVisualizerConverted() throws Exception {
        Phone.type(1, "10");
        Phone.type(2, "99");
        Phone.type(3, "2");
        Phone.type(4, "9");
        Phone.ok();
        Visualizer visualizer = Phone.visualizer();
        int w = visualizer.getWidth();
        int h = visualizer.getHeight();
        assertEquals(1, Phone.get(visualizer, "speed"));
        assertEquals(2f, (Float) Phone.get(visualizer, "scale"), 0f);
        // Field 1 divides half the shorter side: on a 240×320 screen, 240 / 2 / 10 = 12.
        assertEquals(Math.min(w, h) / 2f / 10, (Float) Phone.get(visualizer, "radius"), 0.001f);
        assertEquals(0x01000000, ((int[]) Phone.get(visualizer, "pixels"))[0]);
        // Field 0 is left at 15 segments, so the angle step is a fifteenth of a full turn.
        assertEquals(2 * Math.PI / 15, (Float) Phone.get(visualizer, "angleStep"), 0.0001);
        Phone.menu();
        Phone.type(1, "1");
        Phone.ok();
        // Item 1 set to 1 must still draw: if painting failed, every pixel would be white and the
        // count would equal w * h.
        assertTrue("one link paints; a failed paint leaves the frame white", Phone.lit(Phone.frame(), 254) < w * h);
    }

    @Test
    public void aBadFieldLeavesTheVisualizerAsItWas() throws Exception {
        Phone.ok();
        Phone.menu();
        Phone.choose(FILTERS, 2);
        Phone.choose(OPTIONS, 0);
        Phone.type(0, "7");
        // The empty last field makes parsing fail. The exception reaches the test because Phone.ok
        // runs the command on the calling thread.
        Phone.type(4, "");
        try {
            Phone.ok();
            fail("no NumberFormatException");
        } catch (NumberFormatException expected) {
        }
        Visualizer visualizer = Phone.visualizer();
        // The filter, the backlight tick and segments 7 were all entered before the bad field, and
        // none of them took effect. The visualizer stays stopped and the form stays up.
        assertEquals(0, Phone.get(visualizer, "filterMode"));
        assertEquals(false, Phone.get(visualizer, "lightsOn"));
        assertEquals(15, Phone.get(visualizer, "segments"));
        assertEquals(false, Phone.get(visualizer, "running"));
        assertTrue(Phone.current() instanceof Form);
    }

    @Test
    public void eachFigureDrawsItsShape() throws Exception {
        // One pattern per figure choice. The last figure draws the time as two-digit hours,
        // minutes and seconds.
        String[] expected = {"line", "arc", "rect", "\\d\\d:\\d\\d:\\d\\d"};
        for (int figure = 0; figure < 4; figure++) {
            Phone.choose(FIGURES, figure);
            Phone.ok();
            Recorder recorder = new Recorder();
            // Drawing into offGraphics now goes to the Recorder instead of the off-screen image.
            Phone.set(Phone.visualizer(), "offGraphics", recorder);
            Phone.frame();
            String pattern = expected[figure];
            // The list is read on the event thread, so no frame of the host's adds to it during
            // the check.
            Phone.serially(() -> {
                // At least 15 × 19 = 285 drawing calls, with 15 being the default segment count.
                assertTrue(recorder.calls.size() >= 15 * 19);
                for (String call : recorder.calls) {
                    assertTrue(call, call.matches(pattern));
                }
                return null;
            });
            Phone.menu();
        }
    }

    /** Records the figures that the visualizer draws into its off-screen image. */
    static final class Recorder extends Graphics {
        /**
         * Gets one entry per figure drawn. setColor and drawRGB record nothing, so colour changes
         * and image copies don't count.
         */
        final List<String> calls = new ArrayList<String>();

        public void setColor(int red, int green, int blue) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            calls.add("line");
        }

        public void fillArc(int x, int y, int width, int height, int start, int arc) {
            calls.add("arc");
        }

        public void fillRect(int x, int y, int width, int height) {
            calls.add("rect");
        }

        public void drawString(String text, int x, int y, int anchor) {
            calls.add(text);
        }

        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
        }
    }

    @Test
    public void theChosenFilterIsWhatTheScreenShows() throws Exception {
        Phone.choose(FILTERS, 2);
        Phone.ok();
        Image offImage = (Image) Phone.get(Phone.visualizer(), "offImage");
        // Paints the screen and reads the off-screen image in one step, so no frame comes between
        // them.
        int[][] shown = Phone.serially(() -> new int[][] {Phone.paint(), Phone.pixels(offImage)});
        int[] frame = shown[0];
        int[] off = shown[1];
        // The off-screen image must have a non-black pixel, so the comparison below has something
        // to check.
        assertTrue(Phone.lit(off, 0) > 0);
        for (int i = 0; i < off.length; i++) {
            // Filter choice 2 inverts each colour, so an off-screen 0xC86432 must show as
            // 0xFF379BCD.
            assertEquals(0xFF000000 | (0xFFFFFF - (off[i] & 0xFFFFFF)), frame[i]);
        }
    }

    @Test
    public void keysStepTheModesReturnToTheFormAndExit() throws Exception {
        Phone.ok();
        Visualizer visualizer = Phone.visualizer();
        Thread thread = (Thread) Phone.get(visualizer, "thread");
        int[] keys = {Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM9,
            Canvas.KEY_NUM7, Canvas.KEY_NUM7};
        // Pairs of {drawMode, colorMode} after each key. Keys 1 and 3 step the draw mode down and
        // up, wrapping between 1 and 6. Keys 9 and 7 do the same for the colour mode, wrapping
        // between 1 and 20.
        int[][] modes = {{2, 1}, {1, 1}, {6, 1}, {1, 1}, {1, 20}, {1, 1}, {1, 2}};
        for (int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
            assertEquals(modes[i][0], Phone.get(visualizer, "drawMode"));
            assertEquals(modes[i][1], Phone.get(visualizer, "colorMode"));
        }
        Phone.menu();
        // Going back to the form stops the animation.
        assertEquals(false, Phone.get(visualizer, "running"));

        Phone.type(0, "9");
        Phone.ok();
        Phone.waitFor(() -> Phone.current() == visualizer);
        assertEquals(true, Phone.get(visualizer, "running"));
        assertEquals(9, Phone.get(visualizer, "segments"));
        // Resuming reuses the animation thread it had before rather than starting another.
        assertSame(thread, Phone.get(visualizer, "thread"));

        // Key code -7 ends the program: the host's current MIDlet stops being this instance.
        Phone.access().keyPressed(-7);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != VisualME.instance);
            }

    @Test
    public void backlightOptionAsksForFullLightOnEachTick() throws Exception {
        // The stub's statics keep the last request across tests, so they are reset to -1 first.
        DeviceControl.lastNum = -1;
        DeviceControl.lastLevel = -1;
        Phone.ok();
        // Gives the animation time to tick with the option unticked.
        Thread.sleep(200);
        assertEquals("unticked, nothing is asked", -1, DeviceControl.lastLevel);
        Phone.menu();
        Phone.choose(OPTIONS, 0);
        Phone.ok();
        // With option 0 ticked, the ticks ask for lights 0 at level 100.
        Phone.waitFor(() -> DeviceControl.lastNum == 0 && DeviceControl.lastLevel == 100);
    }

    @Test
    public void vibrationOptionVibratesNowAndThen() throws Exception {
        // Swaps DeviceFactory's static device for a proxy that records the argument of vibrate and
        // forwards every call. The finally block puts the real device back for later tests.
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        Device device = DeviceFactory.getDevice();
        int[] asked = {-1};
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
            (proxy, method, args) -> {
                if (method.getName().equals("vibrate")) {
                    asked[0] = (Integer) args[0];
                }
                return method.invoke(device, args);
            }));
        try {
            // The first draw of 256 is 30 and later ones 0. The test waits until vibrate is asked
            // for 199 ms.
            Phone.set(Phone.visualizer(), "random", Phone.draws(30));
            Phone.choose(OPTIONS, 4);
            Phone.ok();
            Phone.waitFor(() -> asked[0] == 199);
        } finally {
            field.set(null, device);
        }
    }

    @Test
    public void theOlderCanvasDrawsItsChainsAndReturnsToTheForm() throws Exception {
        Phone.ok();
        // The older canvas is built and shown directly, since the form's Ok shows the Visualizer.
        VisualCanvas canvas = new VisualCanvas();
        VisualME.instance.display.setCurrent(canvas);
        Phone.waitFor(() -> Phone.current() == canvas);
        Phone.key(Canvas.KEY_NUM7);
        assertEquals(2, canvas.colorMode);
        Phone.frame();
        // Its buffer image must hold a non-black pixel after one frame.
        assertTrue(Phone.serially(() -> Phone.lit(Phone.pixels(canvas.bufferImage), 0)) > 0);
        Phone.menu();
    }

    @Test
    public void theColourCyclesThroughSevenPhases() throws Exception {
        Phone.type(0, "1");
        Phone.type(1, "2");
        Phone.ok();
        Phone.menu();
        Visualizer visualizer = Phone.visualizer();
        // An off-screen Graphics, so these paints leave the host's screen alone.
        Graphics screen = Image.createImage(visualizer.getWidth(), visualizer.getHeight()).getGraphics();
        // The channels each phase may light: red 4, green 2, blue 1.
        int[] allowed = {0, 4, 2, 1, 6, 5, 3, 7};
        int[] peak = new int[8];
        StringBuilder phases = new StringBuilder("1");
        // Painted on the host's event thread, so no frame of the host's comes in between.
        Phone.serially(() -> {
            // Stops after 5000 paints or once eight phase changes are recorded.
            for (int i = 0; i < 5000 && phases.length() < 8; i++) {
                visualizer.paint(screen);
                int phase = (Integer) Phone.get(visualizer, "colorPhase");
                int red = (Integer) Phone.get(visualizer, "colorR");
                int green = (Integer) Phone.get(visualizer, "colorG");
                int blue = (Integer) Phone.get(visualizer, "colorB");
                int top = Math.max(red, Math.max(green, blue));
                int lit = (red > 0 ? 4 : 0) | (green > 0 ? 2 : 0) | (blue > 0 ? 1 : 0);
                // Only the channels that the phase allows may be lit.
                assertEquals(lit, lit & allowed[phase]);
                for (int channel : new int[] {red, green, blue}) {
                    // Every lit channel has the same level, the highest of the three.
                    assertTrue(channel == 0 || channel == top);
                }
                assertTrue(top <= 254);
                peak[phase] = Math.max(peak[phase], top);
                // Records a phase only when it differs from the last one recorded, starting from
                // phase 1.
                if (phase != phases.charAt(phases.length() - 1) - '0') {
                    phases.append(phase);
                }
            }
            return null;
        });
        // The phases must run 1 to 7 in order and come back to 1.
        assertEquals("12345671", phases.toString());
        for (int phase = 1; phase <= 7; phase++) {
            assertTrue(peak[phase] >= 250);
        }
    }

    @Test
    public void tickedOptionsChangeStyleAndFigureNowAndThen() throws Exception {
        Visualizer visualizer = Phone.visualizer();
        // Fixed draws, so the style and figure changes happen in a known way.
        Phone.set(visualizer, "random", Phone.draws(16, 119, 26, 36));
        Phone.choose(OPTIONS, 1);
        Phone.choose(OPTIONS, 3);
        Phone.ok();
        // Waits for the figure change, then checks that the colour and draw modes have changed
        // too.
        Phone.waitFor(() -> Phone.get(visualizer, "figureMode").equals(3));
        assertEquals(20, Phone.get(visualizer, "colorMode"));
        assertEquals(6, Phone.get(visualizer, "drawMode"));
        assertEquals("the filter option is unticked", 0, Phone.get(visualizer, "filterMode"));
    }
}
