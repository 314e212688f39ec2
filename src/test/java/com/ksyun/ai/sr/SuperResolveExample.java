/*
 * Reads the image named by the input system property, enlarges it with ImageAIKit.processImage,
 * writes the result as PNG to the output path, then prints the library version and both sizes.
 */
package com.ksyun.ai.sr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric:
 * {@code mvn -q test -Dtest=SuperResolveExample -Dinput=in.png -Doutput=out.png}.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperResolveExample {

    @Test
    public void superResolve() throws Exception {
        Bitmap input = BitmapFactory.decodeFile(System.getProperty("input"));
        // decodeFile returns null for a missing or undecodable file, which is reported here with
        // its path.
        if (input == null) {
            throw new IllegalArgumentException("cannot read image " + System.getProperty("input"));
        }
        // On failure this is the input itself, so the written file may keep the original size.
        Bitmap output = ImageAIKit.processImage(input, 0);
        try (OutputStream out = new FileOutputStream(System.getProperty("output"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            output.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("ImageAIKit " + ImageAIKit.getVersion());
        System.out.println("in:  " + input.getWidth() + "x" + input.getHeight());
        System.out.println("out: " + output.getWidth() + "x" + output.getHeight());
    }
}
