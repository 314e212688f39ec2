/*
 * Robolectric tests for ImageAIKit.processImage, Interpreter and NativeInterpreterWrapper. Each
 * successful run goes through assertEnlarged, which demands a new bitmap of twice the width and
 * height whose every pixel copies input pixel (x/2, y/2). Failure cases must return the very input
 * object, and liveInterpreters() counts taken before and after a call show whether an interpreter
 * leaked.
 */
package com.ksyun.ai.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuperResolutionTest {

    /** Interpreters that the native stand-in created and that were not yet deleted. */
    private static native int liveInterpreters();

    /**
     * Builds the test image from a pixel array; alpha is forced to 0xFF so the premultiplied
     * ARGB_8888 bitmap reads each color back unchanged.
     */
    private static Bitmap bitmap(int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xFF000000 | (i * 0x10305);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    private static void assertEnlarged(Bitmap input, Bitmap output) {
        assertNotSame(input, output);
        assertEquals(2 * input.getWidth(), output.getWidth());
        assertEquals(2 * input.getHeight(), output.getHeight());
        for (int y = 0; y < output.getHeight(); y++) {
            for (int x = 0; x < output.getWidth(); x++) {
                // Nearest-neighbour check: for example, output pixel (5, 3) must equal input pixel
                // (2, 1).
                assertEquals(input.getPixel(x / 2, y / 2), output.getPixel(x, y));
            }
        }
    }

    @Test
    public void processImageEnlargesTheInput() {
        Bitmap input = bitmap(3, 2);
        assertEnlarged(input, ImageAIKit.processImage(input, 0));
    }

    @Test
    public void processImageGivesBackTheVeryInputOnFailure() {
        // A side of 1081 pixels, wide or high, makes processImage fail, and it returns the same
        // object rather than a copy.
        Bitmap wide = bitmap(1081, 1);
        assertSame(wide, ImageAIKit.processImage(wide, 0));
        Bitmap high = bitmap(1, 1081);
        assertSame(high, ImageAIKit.processImage(high, 0));
        // A recycled bitmap's pixels can't be read: the run throws, which is caught, and the
        // wrapper is still closed.
        Bitmap recycled = bitmap(2, 2);
        recycled.recycle();
        // An equal count afterwards shows the failing call released the interpreter it created.
        int live = liveInterpreters();
        assertSame(recycled, ImageAIKit.processImage(recycled, 0));
        assertEquals(live, liveInterpreters());
    }

    @Test
    public void getVersionNamesTheLoadedLibrary() {
        assertTrue(ImageAIKit.getVersion().startsWith("ksy_sr"));
    }

    @Test
    public void interpreterReallocatesWhenTheSizeChanges() {
        Interpreter interpreter = new Interpreter(0);
        // The second 2x2 run keeps the size, while 3x2 and then 3x1 each change it, so both reuse
        // and reallocation are exercised.
        for (Bitmap input : new Bitmap[] {bitmap(2, 2), bitmap(2, 2), bitmap(3, 2), bitmap(3, 1)}) {
            assertEnlarged(input, interpreter.runWithBitmap(input));
        }
        interpreter.close();
        // Once closed, the interpreter rejects further runs with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> interpreter.runWithBitmap(bitmap(2, 2)));
    }

    @Test
    public void runsWorkWithNnapiOnAndOff() {
        NativeInterpreterWrapper wrapper = new NativeInterpreterWrapper(0);
        Bitmap input = bitmap(2, 3);
        // Space for the 2x3 input is allocated once and serves both the NNAPI and the non-NNAPI
        // run.
        assertTrue(wrapper.allocateSpace(0, 2, 3));
        for (boolean useNNAPI : new boolean[] {true, false}) {
            wrapper.setUseNNAPI(useNNAPI);
            assertEnlarged(input, wrapper.runWithBitmap(input, 0));
        }
        wrapper.close();
    }
}
