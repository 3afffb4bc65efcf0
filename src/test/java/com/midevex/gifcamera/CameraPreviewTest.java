/*
 * Robolectric tests of the capture flow. MainScreen opens CameraActivity, and frames are pushed
 * through the shadow camera's preview callback. PreviewActivity shows and animates the chosen
 * frames, and saving writes a GIF into MainScreen.gifFolder and registers it with the media
 * provider. Helpers drive the horizontal frame strip with synthetic touch events and sample the
 * animation by advancing the main looper clock. The saved file is reopened with ImageIO to check
 * the frame count and delay.
 */
package com.midevex.gifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Capturing frames with the camera, choosing them in the preview and saving the GIF. */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private MainScreen main;

    @Before
    public void openCameraFromMainScreen() {
        // Registers TestMediaProvider under the "media" authority; the inserted paths it keeps are
        // checked after saving.
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        // The camera feature is reported present; the last test turns it off again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main = Robolectric.buildActivity(MainScreen.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the permission request
    }

    private ActivityController<CameraActivity> cameraController() {
        main.findViewById(R.id.gif_camera_button).performClick();
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        CameraSurfaceView view = controller.get().findViewById(R.id.surfaceview);
        // surfaceCreated is called directly so the view sets up its camera, which frame() then
        // reads.
        view.surfaceCreated(view.getHolder());
        return controller;
    }

    private CameraActivity startCamera() {
        return cameraController().get();
    }

    /** Opens the preview of three frames taken in manual mode. */
    private ActivityController<PreviewActivity> previewOfThree(CameraActivity camera) {
        // Each press of the manual button followed by one preview frame adds one captured frame.
        // Callers switch to manual mode first.
        for (int i = 0; i < 3; i++) {
            camera.findViewById(R.id.camera_recording_manual_button).performClick();
            frame(camera);
        }
        camera.findViewById(R.id.ok_button).performClick();
        return Robolectric.buildActivity(PreviewActivity.class, shadowOf(camera).getNextStartedActivity()).setup();
    }

    private static void saveAndWaitFor(PreviewActivity preview, String toast) throws InterruptedException {
        preview.findViewById(R.id.save_button).performClick();
        // Polls for up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each time
        // so the save's result toast can be posted. It never fails by itself; callers assert
        // afterwards.
        for (int i = 0; i < 200 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void frame(CameraActivity camera) {
        Camera device = ((CameraSurfaceView) camera.findViewById(R.id.surfaceview)).camera;
        // An empty byte array is delivered; the tests count frames, not their pixels.
        shadowOf(device).invokePreviewCallback(new byte[0]);
    }

    /**
     * Reads the next started intent, checks that it targets the expected activity class, and
     * builds and sets up that activity from it.
     */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void touch(View view, int action, float x, long time) {
        // Makes a single-pointer event at the given x and at y 5, with the down time equal to the
        // event time.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 5, 0));
    }

    private static void tapCell(HorizontalListView strip, int index) {
        View cell = strip.getChildAt(index);
        // A cell whose right edge lies past the strip is first scrolled into view by a drag from
        // the right edge to x = 1. That drag raises scrollOffset by up to the strip width minus 2.
        if (cell.getRight() > strip.getWidth()) {
            long now = SystemClock.uptimeMillis();
            touch(strip, MotionEvent.ACTION_DOWN, strip.getWidth() - 1, now);
            touch(strip, MotionEvent.ACTION_MOVE, strip.getWidth() / 2, now + 20);
            touch(strip, MotionEvent.ACTION_MOVE, 1, now + 40);
            touch(strip, MotionEvent.ACTION_UP, 1, now + 60);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(cell.getRight() <= strip.getWidth());
        }
        long now = SystemClock.uptimeMillis();
        // The tap lands 2 px inside the cell's current left edge, read after any scroll has been
        // laid out.
        touch(strip, MotionEvent.ACTION_DOWN, cell.getLeft() + 2, now);
        touch(strip, MotionEvent.ACTION_UP, cell.getLeft() + 2, now + 10);
    }

    /** The captured frames the animation shows at 1 frame/sec, one full turn, from the first frame. */
    private static List<Integer> animation(PreviewActivity preview, int turn) {
        ImageView view = preview.findViewById(R.id.animation_view);
        List<Integer> shown = new ArrayList<Integer>();
        // Takes 2 × turn samples, one per second of looper time, so a full turn starting at frame
        // 0 fits inside. Each sample is the shown bitmap's index in capturedFrames. For example,
        // frames 0, 2 and 4 sampled as 2, 4, 0, 2, 4, 0 give 0, 2, 4.
        for (int i = 0; i < 2 * turn; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            shown.add(CameraActivity.capturedFrames.indexOf(((BitmapDrawable) view.getDrawable()).getBitmap()));
        }
        int start = shown.indexOf(0);
        return shown.subList(start, start + turn);
    }

    @Test
    public void autoModeTakesTwentyFramesThenOpensPreview() {
        CameraActivity camera = startCamera();
        camera.findViewById(R.id.camera_recording_auto_button).performClick();
        for (int i = 0; i < 20; i++) {
            frame(camera);
        }
        // Auto mode stops after 20 frames and starts the preview itself, marking the intent as
        // coming from the camera.
        assertEquals(20, CameraActivity.capturedFrames.size());
        Intent intent = shadowOf(camera).getNextStartedActivity();
        assertEquals("camera", intent.getStringExtra("activity"));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, ((HorizontalListView) preview.findViewById(R.id.sequence_images)).getChildCount());
    }

    @Test
    public void cameraControls() {
        CameraActivity camera = startCamera();
        CameraSurfaceView view = camera.findViewById(R.id.surfaceview);
        android.widget.ToggleButton flash = camera.findViewById(R.id.flash_buuton);
        flash.performClick();
        // The test device reports no flash, so the toggle refuses and stays off.
        assertEquals("Your device doesn't support flash...", ShadowToast.getTextOfLatestToast());
        assertFalse(flash.isChecked());

        // With a front camera reported, each flip swaps cameraId between 0 and 1.
        shadowOf(camera.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        camera.findViewById(R.id.flip_camera_button).performClick();
        assertEquals(1, view.cameraId);
        camera.findViewById(R.id.flip_camera_button).performClick();
        assertEquals(0, view.cameraId);

        camera.findViewById(R.id.album_button).performClick();
        follow(camera, FromLocalActivity.class);
        camera.findViewById(R.id.cancel_button).performClick();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void manualFramesArePickedInThePreviewAndSavedAsGif() throws Exception {
        CameraActivity camera = startCamera();
        // capture_type switches the static CaptureSettings.mode to manual.
        camera.findViewById(R.id.capture_type).performClick();
        assertEquals("manual", CaptureSettings.mode);
        for (int i = 0; i < 5; i++) {
            camera.findViewById(R.id.camera_recording_manual_button).performClick();
            frame(camera);
        }
        assertEquals(5, CameraActivity.capturedFrames.size());
        camera.findViewById(R.id.ok_button).performClick();
        PreviewActivity preview = follow(camera, PreviewActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        HorizontalListView strip = preview.findViewById(R.id.sequence_images);
        assertEquals(5, strip.getChildCount());

        SeekBar bar = preview.findViewById(R.id.framerate_bar);
        TextView rate = preview.findViewById(R.id.framerate_text);
        // Checks the two ends of the bar: progress 100 shows 21 frames per second and progress 0
        // shows 1.
        bar.setProgress(100);
        assertEquals("21Frames/Sec", rate.getText().toString());
        bar.setProgress(0);
        assertEquals("1Frames/Sec", rate.getText().toString());

        // Tapping a cell drops that frame from the animation, and tapping it again brings it back.
        // The last tap leaves frames 0, 2 and 4 for saving.
        tapCell(strip, 1);
        tapCell(strip, 3);
        assertEquals(Arrays.asList(0, 2, 4), animation(preview, 3));
        tapCell(strip, 1);
        assertEquals(Arrays.asList(0, 1, 2, 4), animation(preview, 4));
        tapCell(strip, 1);

        saveAndWaitFor(preview, "File Saved in \"Gif Album\"");
        follow(preview, MainScreen.class);
        File[] saved = MainScreen.gifFolder.listFiles();
        assertEquals(1, saved.length);
        File gif = saved[0];
        assertTrue(gif.getName().matches("\\d{14}\\.gif"));
        // Saving inserted exactly this one path into the media provider.
        assertEquals(Arrays.asList(gif.getAbsolutePath()), TestMediaProvider.paths);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            assertEquals(3, reader.getNumImages(true));
            Element control = (Element) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0")
                    .getFirstChild();
            while (!control.getNodeName().equals("GraphicControlExtension")) {
                control = (Element) control.getNextSibling();
            }
            // GIF delay is measured in hundredths of a second, so 100 matches the 1 frame/sec set
            // by progress 0.
            assertEquals("100", control.getAttribute("delayTime"));
        }
    }

    @Test
    public void returningToCameraOrPreviewKeepsManualModeAndFrameRate() {
        ActivityController<CameraActivity> controller = cameraController();
        CameraActivity camera = controller.get();
        camera.findViewById(R.id.capture_type).performClick();
        // Leaving for the album and coming back through stop and restart must keep manual mode.
        camera.findViewById(R.id.album_button).performClick();
        controller.pause().stop().restart().resume();
        assertEquals("manual", CaptureSettings.mode);

        ActivityController<PreviewActivity> preview = previewOfThree(camera);
        ((SeekBar) preview.get().findViewById(R.id.framerate_bar)).setProgress(0);
        preview.pause().stop();
        ImageView view = preview.get().findViewById(R.id.animation_view);
        Object shown = view.getDrawable();
        // While the preview is stopped, three seconds of looper time pass without the animation
        // changing its drawable.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertSame(shown, view.getDrawable());
        preview.restart().resume();
        // After resuming, the 1 frame/sec rate still holds and all three frames play in order.
        assertEquals(Arrays.asList(0, 1, 2), animation(preview.get(), 3));
    }

    @Test
    public void failedSaveIsToldAndAddsNoGalleryRow() throws Exception {
        CameraActivity camera = startCamera();
        camera.findViewById(R.id.capture_type).performClick();
        PreviewActivity preview = previewOfThree(camera).get();
        // The folder is still empty here, so the delete succeeds and the save then has no folder
        // to write into.
        assertTrue(MainScreen.gifFolder.delete());
        saveAndWaitFor(preview, "File could not be saved");
        assertEquals("File could not be saved", ShadowToast.getTextOfLatestToast());
        // A failed save inserts no row.
        assertTrue(TestMediaProvider.paths.isEmpty());
    }

    @Test
    public void cameraThatFailedToOpenIsNotReleased() {
        // With no camera feature reported, the test only requires that surfaceDestroyed does not
        // throw.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        CameraSurfaceView view = startCamera().findViewById(R.id.surfaceview);
        view.surfaceDestroyed(view.getHolder());
    }
}
