/*
 * Checks ImageFilter.applyFilter pixel by pixel on images built from known colours, each run
 * through one filter type. The helper wraps a pixel array as an image, filters it, checks the
 * width is kept and reads the pixels back through Phone. Types 1 to 6 are checked against a table
 * of expected outputs, and type 7 by how it spreads a white line.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pixel rules of ImageFilter's types 1 to 7, on small images with known pixels. */
public class ImageFilterTest {

    /**
     * Runs once for the class, before any image is made.
     */
    @BeforeClass
    public static void start() throws Exception {
        // Images are made by the host's device, so it must be running.
        Phone.start();
    }

    /**
     * Takes the pixel array row by row, so its length must be a multiple of width.
     */
    private static int[] filter(int[] pixels, int width, int type) {
        // Height is pixels.length / width, so five pixels at width 5 make a single row.
        Image out = ImageFilter.applyFilter(Image.createRGBImage(pixels, width, pixels.length / width, false), type);
        assertEquals(width, out.getWidth());
        return Phone.pixels(out);
    }

    @Test
    public void eachTypeMapsPixelsByItsRule() {
        // black, white, grey 128, (200, 100, 50), and (0, 255, 128)
        int[] in = {0xFF000000, 0xFFFFFFFF, 0xFF808080, 0xFFC86432, 0xFF00FF80};
        // Row type - 1 holds the expected output of that type for the five inputs in order. In row
        // 2, 0xFFFFFF - 0xC86432 = 0x379BCD, the same inversion that VisualMETest checks on the
        // screen.
        int[][] expected = {
            {0xFF000000, 0xFFFFFFFF, 0xFF808080, 0xFF747474, 0xFF7F7F7F},
            {0xFFFFFFFF, 0xFF000000, 0xFF7F7F7F, 0xFF379BCD, 0xFFFF007F},
            {0xFF502800, 0xFFFFFFFF, 0xFFD0A880, 0xFFC49C74, 0xFFCFA77F},
            {0xFF000000, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFF000000},
            {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF53EFBD, 0xFF817F00},
            {0xFFFEFEFE, 0xFFFEFEFE, 0xFF000000, 0xFF90369A, 0xFFFEFE00},
        };
        for (int type = 1; type <= 6; type++) {
            // The message names the failing type.
            assertArrayEquals("type " + type, expected[type - 1], filter(in, 5, type));
        }
    }

    @Test
    public void blurSpreadsAlongBothAxes() {
        // A 5×5 image with one white column in the middle, and another with one white middle row.
        int[] column = new int[25];
        int[] row = new int[25];
        for (int i = 0; i < 5; i++) {
            column[i * 5 + 2] = 0xFFFFFFFF;
            row[10 + i] = 0xFFFFFFFF;
        }
        for (int i = 0; i < 25; i++) {
            // Sets full alpha on every pixel, so all the unset pixels are opaque black.
            column[i] |= 0xFF000000;
            row[i] |= 0xFF000000;
        }
        int[] grey = new int[25];
        Arrays.fill(grey, 0xFF0C0C0C);
        // Both images must blur to the same uniform grey, so the blur treats rows and columns
        // alike.
        assertArrayEquals(grey, filter(column, 5, 7));
        assertArrayEquals(grey, filter(row, 5, 7));
    }
}
