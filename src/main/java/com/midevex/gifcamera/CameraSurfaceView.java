/*
 * Hosts the preview of the legacy android.hardware.Camera and turns single preview frames into
 * bitmaps for CameraActivity. The camera is opened when the surface is created and released when
 * it is destroyed. camera is therefore null when there is no surface or opening failed, and
 * captureImage and both torch methods check for that first. captureImage registers a one-shot
 * callback. Each delivered frame is converted, rotated, appended to CameraActivity.capturedFrames
 * and counted. In "auto" mode the callback then requests the next frame, until 20 have been taken
 * and PreviewActivity is opened.
 */
package com.midevex.gifcamera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public Camera camera;
    private SurfaceHolder surfaceHolder;

    /**
     * 0 for the rear camera and 1 for the front; it also decides the rotation applied to captured
     * frames.
     */
    public int cameraId;

    private Context context;


    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Required on old Android versions for a camera preview surface and ignored on newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.context = context;
    }

    private void startCamera() {
        try {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // Opens the rear camera if present, otherwise the front one. If neither exists,
                // camera stays null and setDisplayOrientation throws a NullPointerException, which
                // the catch below absorbs.
                camera = Camera.open(0);
                cameraId =  0;// 0 is rear camera
            } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                camera = Camera.open(1);
                cameraId = 1;  //1 is front camera
            }
            camera.setDisplayOrientation(90);
        } catch (RuntimeException e) {
            Log.e("", "init_camera: " + e);
            return;
        }

        Camera.Parameters param;
        param = camera.getParameters();
        param.setPreviewFrameRate(30);
        // setRotation affects only pictures from takePicture, not the preview frames captured
        // here. The switch methods do not set it.
        param.setRotation(180);
        camera.setParameters(param);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("", "init_camera: " + e);
            return;
        }
    }

    private void releaseCamera() {
        // camera is null when it failed to open, and again once released.
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Runs on the thread that opened the camera, here the UI thread through surfaceCreated, which
     * is why it can update the progress bar directly.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Preview frames arrive as NV21 at the preview size. Compressing them to JPEG at
            // quality 80 gives bytes that BitmapFactory can decode.
            YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, size.width, size.height, null);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, size.width, size.height);
            yuvImage.compressToJpeg(rect, 80, outputStream);
            byte[] imageBytes = outputStream.toByteArray();
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // A subsampled copy is decoded, so each stored bitmap is much smaller than the full
            // preview frame.
            opts.inSampleSize = 5;

            Matrix matrix = new Matrix();
            // setDisplayOrientation rotates only the on-screen preview, not the frame data, so
            // frames are rotated here: 90 degrees for the rear camera, 270 for the front.
            matrix.postRotate(cameraId == 0 ? 90 : 270);

            Bitmap sourceImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opts);
            Bitmap image = Bitmap.createBitmap(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), matrix, true);

            CameraActivity.capturedFrames.add(image);

            CameraActivity.capturedCount++;
            // Progress as a percentage of 20 frames, e.g. 7 frames gives 7 * 100 / 20 = 35.
            CameraActivity.progressBar.setProgress(CameraActivity.capturedCount * 100 / 20);
            // At exactly 20 no further frame is requested, so the chain ends here.
            if (CameraActivity.capturedCount == 20) {
                Intent intent = new Intent(context, PreviewActivity.class);
                intent.putExtra("activity", "camera");
                context.startActivity(intent);
            } else {
                // In manual mode nothing is requested, and the next frame waits for a tap.
                if (CaptureSettings.mode.equals("auto")) {
                    captureImage();
                }
            }
        }
    };

    public void captureImage() {
        if (camera == null) return;
        // Calling this again before a frame arrives replaces the pending callback instead of
        // adding a second one.
        camera.setOneShotPreviewCallback(previewCallback);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.e("", "surfacechanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    public void switchToBack() {
        try {
            // The current camera is released before another is opened. If the open then fails,
            // camera stays null and later actions return early.
            releaseCamera();

            cameraId = 0;
            camera = Camera.open(0);
            camera.setDisplayOrientation(90);
        } catch (RuntimeException e) {
            Log.e("", "init_camera: " + e);
            return;
        }

        Camera.Parameters param;
        param = camera.getParameters();
        param.setPreviewFrameRate(30);
        camera.setParameters(param);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("", "init_camera: " + e);
            return;
        }
    }

    public void switchToFront() {
        try {
            // Same sequence as switchToBack, but with camera 1.
            releaseCamera();

            cameraId = 1;
            camera = Camera.open(1);
            camera.setDisplayOrientation(90);
        } catch (RuntimeException e) {
            Log.e("", "init_camera: " + e);
            return;
        }

        Camera.Parameters param;
        param = camera.getParameters();
        param.setPreviewFrameRate(30);
        camera.setParameters(param);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("", "init_camera: " + e);
            return;
        }
    }

    public void tourchOff() {
        if (camera == null) return;
        Camera.Parameters p = camera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(p);
        camera.startPreview();
    }

    public void tourchOn() {
        if (camera == null) return;
        Camera.Parameters p = camera.getParameters();
        // Torch mode keeps the flash lit continuously during the preview.
        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(p);
        camera.startPreview();
    }
}
