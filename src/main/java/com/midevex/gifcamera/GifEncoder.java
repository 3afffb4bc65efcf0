package com.midevex.gifcamera;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF that loops forever. The first frame sets the GIF's size and every
 * later frame is scaled to it; the encoding itself is done by com.squareup.gifencoder.
 */
public class GifEncoder {
    private int delay;
    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder encoder;
    private int width, height;

    /** Delay between frames in milliseconds. */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void start(OutputStream out) {
        this.out = out;
        // Clearing the encoder makes the next addFrame size a new GIF from that frame.
        encoder = null;
    }

    public void addFrame(Bitmap frame) {
        try {
            if (encoder == null) {
                width = frame.getWidth();
                height = frame.getHeight();
                encoder = new com.squareup.gifencoder.GifEncoder(out, width, height, 0);
            }
            // Later frames of another size are stretched to the first. For example, with an 80x60
            // first frame, a 60x45 frame becomes 80x60.
            frame = Bitmap.createScaledBitmap(frame, width, height, true);
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            encoder.addImage(pixels, width, new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS));
        } catch (IOException e) {
            // Write failures reach callers unchecked, as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public void finish() {
        try {
            // Calling finish before any frame writes nothing.
            if (encoder != null) {
                encoder.finishEncoding();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
