/*
 * Robolectric tests of FromLocalActivity. Photos are written under DCIM and listed through
 * TestMediaProvider, and the activity loads them in the background. Taps on its grid build an
 * ordered selection, which becomes CameraActivity.capturedFrames and then a saved GIF. Loading and
 * saving finish asynchronously, so the waits poll the main looper with short sleeps.
 */
package com.midevex.gifcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Picking gallery photos from MediaStore and making a GIF of them. */
@RunWith(RobolectricTestRunner.class)
public class FromLocalTest {
    /**
     * Paths the gallery is expected to list, in creation order and without the PNG.
     */
    private final List<String> jpegs = new ArrayList<String>();
    private FromLocalActivity gallery;
    private GridView grid;

    @Before
    public void openGalleryWithPhotos() throws Exception {
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        File photos = new File(Environment.getExternalStorageDirectory(), "DCIM");
        photos.mkdirs();
        for (int i = 0; i < 22; i++) {
            // Photo i is 40 + 10i px wide, so each frame's source can be told by its width. Photo
            // 5 is the only PNG; even i use .jpg and odd i use .jpeg.
            File file = new File(photos, "photo" + i + (i == 5 ? ".png" : i % 2 == 0 ? ".jpg" : ".jpeg"));
            ImageIO.write(new BufferedImage(40 + 10 * i, 30 + 5 * i, BufferedImage.TYPE_INT_RGB),
                    i == 5 ? "png" : "jpg", file);
            // Every file, the PNG included, is registered with the provider, so leaving the PNG
            // out is the gallery's own filtering.
            TestMediaProvider.paths.add(file.getAbsolutePath());
            if (i != 5) {
                jpegs.add(file.getAbsolutePath());
            }
        }
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the permission request
        main.findViewById(R.id.gif_local_button).performClick();
        gallery = CameraPreviewTest.follow(main, FromLocalActivity.class);
        grid = gallery.findViewById(R.id.gridview);
        // The adapter appears only once the background load finishes; this waits up to 100 rounds
        // of 50 ms.
        for (int i = 0; i < 100 && grid.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void tap(int position) {
        // performItemClick with no view goes straight to the grid's item click listener.
        grid.performItemClick(null, position, 0);
    }

    private void waitForToast(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void picksInPickOrderBecomeThePreviewAndASavedGif() throws Exception {
        List<String> listed = new ArrayList<String>();
        for (GalleryImage image : gallery.images) {
            listed.add(image.path);
        }
        assertEquals(jpegs, listed);

        tap(4);
        tap(0);
        tap(2);
        // Tapping position 0 a second time unpicks it, so the selection keeps pick order: 4, 2, 1.
        tap(0);
        tap(1);
        assertEquals(Arrays.asList(jpegs.get(4), jpegs.get(2), jpegs.get(1)), FromLocalActivity.selectedPaths);
        gallery.findViewById(R.id.done_button).performClick();
        for (int i = 0; i < 100 && shadowOf(gallery).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, CameraActivity.capturedFrames.size());
        // jpegs positions 4, 2 and 1 are photos 4, 2 and 1, since the PNG is photo 5. That gives
        // widths of 80, 60 and 50.
        int[] widths = {40 + 10 * 4, 40 + 10 * 2, 40 + 10 * 1};
        for (int i = 0; i < widths.length; i++) {
            assertEquals(widths[i], CameraActivity.capturedFrames.get(i).getWidth());
        }
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals("local", intent.getStringExtra("activity"));

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        preview.findViewById(R.id.save_button).performClick();
        waitForToast("File Saved in \"Gif Album\"");
        File[] saved = MainScreen.gifFolder.listFiles();
        assertEquals(1, saved.length);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(saved[0])) {
            reader.setInput(in);
            assertEquals(3, reader.getNumImages(true));
            // The first frame fixes the GIF size, so the third frame, picked at 50 px, comes out
            // 80 px wide.
            assertEquals(widths[0], reader.getWidth(2));
        }
    }

    @Test
    public void needsTwoToTwentyPicks() throws Exception {
        tap(0);
        gallery.findViewById(R.id.done_button).performClick();
        assertEquals("Please Select Minimum 2 frames to create gif", ShadowToast.getTextOfLatestToast());
        // Positions 1 to 19 bring the count to 20. The tap on position 20 is refused, which leaves
        // it unselected and shows the maximum toast.
        for (int i = 1; i < 21; i++) {
            tap(i);
        }
        assertEquals(20, FromLocalActivity.selectedPaths.size());
        assertEquals(0, gallery.images.get(20).selected);
        assertEquals("Have Selected Maximum Frames", ShadowToast.getTextOfLatestToast());
    }
}
