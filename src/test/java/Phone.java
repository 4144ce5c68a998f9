import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/** Starts VisualME in MicroEmulator's headless host and works its screens as a user would. */
final class Phone {

    private Phone() {
    }

    static void start() throws Exception {
        VisualME.instance = null;
        Headless.main(new String[] {"--appclassloader", "system", "VisualME"});
        waitFor(() -> VisualME.instance != null && current() instanceof Form);
    }

    static Visualizer visualizer() {
        return (Visualizer) get(VisualME.instance, "visualizer");
    }

    static Displayable current() {
        return VisualME.instance.display.getCurrent();
    }

    static Form form() {
        return (Form) current();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(VisualME.instance).getDisplayAccess();
    }

    static void type(int item, String text) {
        ((TextField) form().get(item)).setString(text);
    }

    static void choose(int item, int index) {
        ((ChoiceGroup) form().get(item)).setSelectedIndex(index, true);
    }

    /** Presses the soft key that carries the form's Ok command, and waits until the form is gone. */
    static void ok() throws InterruptedException {
        access().updateCommands();
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            Command command = ((SoftButton) button).getCommand();
            if (command != null && "Ok".equals(command.getLabel())) {
                access().commandAction(command, current());
                waitFor(() -> !(current() instanceof Form));
                return;
            }
        }
        throw new AssertionError("no soft key carries Ok");
    }

    /** Presses a key and waits until the host has handed it to the screen. */
    static void key(int keyCode) throws Exception {
        access().keyPressed(keyCode);
        serially(() -> null);
    }

    /** Presses 0 on the animation and waits for the form. */
    static void menu() throws Exception {
        key(Canvas.KEY_NUM0);
        waitFor(() -> current() instanceof Form);
    }

    /** Runs a step on the host's event thread, between the frames that it paints, and returns its result. */
    static <T> T serially(Callable<T> step) throws Exception {
        FutureTask<T> task = new FutureTask<T>(step);
        VisualME.instance.display.callSerially(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Paints the current screen on the host's event thread and returns its pixels. */
    static int[] frame() throws Exception {
        return serially(Phone::paint);
    }

    /** Paints the current screen as the host does; on the event thread only. */
    static int[] paint() {
        Displayable screen = current();
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        access().paint(image.getGraphics());
        return pixels(image);
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Counts the pixels that have a channel above the given level. */
    static int lit(int[] pixels, int above) {
        int count = 0;
        for (int pixel : pixels) {
            if (((pixel >> 16) & 255) > above || ((pixel >> 8) & 255) > above || (pixel & 255) > above) {
                count++;
            }
        }
        return count;
    }

    /** A Random whose draws of 256 are the given values in turn, then 0; any other draw is its highest value. */
    static Random draws(int... values) {
        return new Random() {
            private int next;

            public int nextInt(int bound) {
                if (bound != 256) {
                    return bound - 1;
                }
                return next < values.length ? values[next++] : 0;
            }
        };
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Reads a private field of the program's own objects. */
    static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the program's own objects a value: a Random with chosen draws, or a recording Graphics. */
    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
