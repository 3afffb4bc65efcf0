/*
 * Stand-in for android-gif-drawable's GifDrawable, whose native decoder cannot load here.
 * It decodes the GIF file with BitmapFactory and shows its first frame; the loop count is kept.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {
    private int loopCount;

    public GifDrawable(String filePath) throws IOException {
        super(decode(filePath));
    }

    private static Bitmap decode(String filePath) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + filePath);
        }
        return bitmap;
    }

    /**
     * Stored but never read: nothing animates here, so nothing loops.
     */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }
}
