/*
 * Full-screen capture screen that collects preview frames into static lists shared with
 * CameraSurfaceView, which appends each frame, raises capturedCount and advances the static
 * progressBar. onCreate only sizes the top bar, camera view and bottom controls from the screen's
 * pixel size. onStart runs each time the screen becomes visible: it empties the frame buffers,
 * sets CaptureSettings.mode from the Auto/Manual toggle and attaches every listener. The mode
 * string decides whether the surface view requests another frame after each one: "auto" keeps
 * requesting, "manual" takes one per tap. The OK button and switching auto recording off both open
 * PreviewActivity with "activity" = "camera" and then set the mode to "manual".
 */
package com.midevex.gifcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class CameraActivity extends Activity {

    /**
     * Frames captured in the current session; emptied in onStart and filled by CameraSurfaceView.
     */
    public static ArrayList<Bitmap> capturedFrames = new ArrayList<Bitmap>();
    public static ArrayList<Integer> frameNumbers = new ArrayList<Integer>();
    /**
     * Frames taken so far; the surface view turns it into progress and stops requesting frames at
     * 20.
     */
    public static int capturedCount = 0;
    /**
     * Static so the surface view's frame callback can update it; reassigned in each onCreate.
     */
    public static ProgressBar progressBar;

    private ToggleButton autoRecordToggle, captureTypeToggle, flashToggle;
    private ImageButton manualRecordButton, cancelButton, albumButton, okButton, flipCameraButton;

    private CameraSurfaceView cameraView;
    private RelativeLayout mainLayout, topLayout, bottomLayout;
    private int screenWidth, screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);

        Display display = getWindowManager().getDefaultDisplay();
        // Raw display size in pixels; every size below is derived from these two values.
        screenWidth = display.getWidth();  // deprecated
        screenHeight = display.getHeight();  // deprecated

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        mainLayout.setLayoutParams(mainLayoutParams);

        topLayout = (RelativeLayout) findViewById(R.id.camera_top_layout);
        // The top bar is one eighth of the screen height, e.g. 1920 px gives 240.
        RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight / 8);
        topLayout.setLayoutParams(topLayoutParams);

        bottomLayout = (RelativeLayout) findViewById(R.id.camera_below_layout);
        // The bottom bar is one ninth of the height, e.g. 1920 px gives 213, pinned to the bottom.
        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight / 9);
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.setLayoutParams(bottomLayoutParams);

        cameraView = (CameraSurfaceView) findViewById(R.id.surfaceview);
        RelativeLayout.LayoutParams cameraLayoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        cameraLayoutParams.addRule(RelativeLayout.BELOW, topLayout.getId());
        cameraLayoutParams.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
        cameraView.setLayoutParams(cameraLayoutParams);

        flashToggle = (ToggleButton) findViewById(R.id.flash_buuton);
        // Square, half the top bar's height, with a left margin of a quarter of that height: 240
        // gives 120 × 120 with a 60 px margin. The flip button mirrors this on the right.
        RelativeLayout.LayoutParams flashParams = new RelativeLayout.LayoutParams(topLayout.getLayoutParams().height / 2, topLayout.getLayoutParams().height / 2);
        flashParams.addRule(RelativeLayout.CENTER_VERTICAL);
        flashParams.leftMargin = topLayout.getLayoutParams().height / 4;
        flashToggle.setLayoutParams(flashParams);

        flipCameraButton = (ImageButton) findViewById(R.id.flip_camera_button);
        RelativeLayout.LayoutParams flipCameraButtonParams = new RelativeLayout.LayoutParams(topLayout.getLayoutParams().height / 2, topLayout.getLayoutParams().height / 2);
        flipCameraButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        flipCameraButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        flipCameraButtonParams.rightMargin = flashParams.leftMargin;
        flipCameraButton.setLayoutParams(flipCameraButtonParams);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        // A thin strip one hundredth of the screen height, 19 px at 1920.
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight / 100);
        progressBar.setLayoutParams(progressBarParams);

        autoRecordToggle = (ToggleButton) findViewById(R.id.camera_recording_auto_button);
        // The auto and manual record controls share the same centred square, as wide as the bottom
        // bar is high. The capture-type listener decides which one is visible.
        RelativeLayout.LayoutParams autoRecordToggleParams = new RelativeLayout.LayoutParams(bottomLayout.getLayoutParams().height, bottomLayout.getLayoutParams().height);
        autoRecordToggleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        autoRecordToggleParams.addRule(RelativeLayout.BELOW, progressBar.getId());
        autoRecordToggle.setLayoutParams(autoRecordToggleParams);

        manualRecordButton = (ImageButton) findViewById(R.id.camera_recording_manual_button);
        RelativeLayout.LayoutParams manualRecordButtonParams = new RelativeLayout.LayoutParams(bottomLayout.getLayoutParams().height, bottomLayout.getLayoutParams().height);
        manualRecordButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        manualRecordButtonParams.addRule(RelativeLayout.BELOW, progressBar.getId());
        manualRecordButton.setLayoutParams(manualRecordButtonParams);

        captureTypeToggle = (ToggleButton) findViewById(R.id.capture_type);
        // Sized from the bottom bar's width, which is the screen width: 1080 px gives 135 × 108.
        RelativeLayout.LayoutParams captureTypeToggleParams = new RelativeLayout.LayoutParams(bottomLayout.getLayoutParams().width / 8, bottomLayout.getLayoutParams().width / 10);
        captureTypeToggleParams.addRule(RelativeLayout.RIGHT_OF, autoRecordToggle.getId());
        captureTypeToggleParams.leftMargin = bottomLayout.getLayoutParams().height / 3;
        captureTypeToggleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        captureTypeToggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // setMargins replaces the left margin set above, so the toggle ends with screenWidth/30 on
        // the left and screenWidth/35 on the right, 36 and 30 px at 1080.
        captureTypeToggleParams.setMargins(screenWidth / 30, 0, screenWidth / 35, 0);
        captureTypeToggle.setLayoutParams(captureTypeToggleParams);

        cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        // A square half the bottom bar's height, inset a twentieth of the screen width from the
        // left edge.
        RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(bottomLayout.getLayoutParams().height / 2, bottomLayout.getLayoutParams().height / 2);
        cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cancelButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        cancelButtonParams.setMargins(screenWidth / 20, 0, 0, 0);
        cancelButton.setLayoutParams(cancelButtonParams);

        albumButton = (ImageButton) findViewById(R.id.album_button);
        // getLayoutParams() is typed as ViewGroup.LayoutParams, so this copy keeps only the cancel
        // button's width and height, not its rules or margins. No rules are added for the album
        // button.
        RelativeLayout.LayoutParams albumButtonParams = new RelativeLayout.LayoutParams(cancelButton.getLayoutParams());
        albumButton.setLayoutParams(albumButtonParams);

        okButton = (ImageButton) findViewById(R.id.ok_button);
        // Same size-only copy; the OK button then gets its own right-side placement, mirroring the
        // cancel button's margin.
        RelativeLayout.LayoutParams okButtonParams = new RelativeLayout.LayoutParams(cancelButton.getLayoutParams());
        okButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        okButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        okButtonParams.setMargins(0, 0, screenWidth / 20, 0);
        okButton.setLayoutParams(okButtonParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Each time the screen becomes visible, all frames are cleared and the mode follows the
        // Auto/Manual toggle, so returning from the preview in auto starts a new 20-frame capture.
        capturedFrames.clear();
        frameNumbers.clear();
        capturedCount = 0;
        // Checked means manual. The listeners below are set again on every onStart, and each one
        // replaces the previous listener.
        CaptureSettings.mode = captureTypeToggle.isChecked() ? "manual" : "auto";

        captureTypeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only one of the two record controls is shown at a time, since they occupy the
                // same spot.
                if (isChecked) {
                    CaptureSettings.mode = "manual";
                    autoRecordToggle.setVisibility(View.INVISIBLE);
                    manualRecordButton.setVisibility(View.VISIBLE);
                } else {
                    CaptureSettings.mode = "auto";
                    autoRecordToggle.setVisibility(View.VISIBLE);
                    manualRecordButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The frame buffers are cleared again by onStart when this screen returns to the
                // front.
                Intent intent = new Intent(CameraActivity.this, FromLocalActivity.class);
                startActivity(intent);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraActivity.this, PreviewActivity.class);
                intent.putExtra("activity", "camera");
                startActivity(intent);

                // The mode changes after the preview is started, so the next frame callback does
                // not request another capture, which ends an auto run early.
                CaptureSettings.mode = "manual";
            }
        });

        autoRecordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set before either branch, so the first frame below and any chained frames run in
                // auto mode.
                CaptureSettings.mode = "auto";

                if (isChecked) {
                    albumButton.setVisibility(View.INVISIBLE);
                    findViewById(R.id.album_text).setVisibility(View.INVISIBLE);
                    okButton.setVisibility(View.VISIBLE);
                    captureTypeToggle.setVisibility(View.INVISIBLE);
                    // Starts the chain: each delivered frame requests the next until 20 are held
                    // or the mode changes.
                    cameraView.captureImage();
                } else {
                    // Turning auto off stops recording and opens the preview with the frames
                    // captured so far.
                    Intent intent = new Intent(CameraActivity.this, PreviewActivity.class);
                    intent.putExtra("activity", "camera");
                    startActivity(intent);

                    CaptureSettings.mode = "manual";
                }
            }
        });

        manualRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In manual mode the callback does not chain, so each tap adds at most one frame.
                cameraView.captureImage();

                captureTypeToggle.setVisibility(View.INVISIBLE);
                albumButton.setVisibility(View.INVISIBLE);
                findViewById(R.id.album_text).setVisibility(View.INVISIBLE);
                okButton.setVisibility(View.VISIBLE);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        flashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The device's feature list is checked before the camera is touched.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                        cameraView.tourchOn();
                    else {
                        Toast.makeText(CameraActivity.this, "Your device doesn't support flash...", Toast.LENGTH_SHORT).show();
                        // Unchecking fires this listener again with false, which calls tourchOff.
                        // That call returns early if no camera is open.
                        flashToggle.setChecked(false);
                    }
                } else {
                    cameraView.tourchOff();
                }
            }
        });

        flipCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cameraId 0 is the rear camera and 1 the front. The flip does nothing when the
                // device does not report the target camera.
                if (cameraView.cameraId == 0) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
                        cameraView.switchToFront();
                } else if (cameraView.cameraId == 1) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
                        cameraView.switchToBack();
                }
            }
        });

        // The base onStart runs only after the state reset and listener setup.
        super.onStart();
    }
}
