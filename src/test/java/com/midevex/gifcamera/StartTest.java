/*
 * Robolectric test of the launch path. The splash screen starts MainScreen and finishes.
 * MainScreen, built from that same intent, creates its folder on external storage, opens one
 * screen per button and asks for storage permission. A refusal shows a dialog: its positive button
 * opens this app's settings page and its negative button finishes the activity.
 */
package com.midevex.gifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The app's start: the launcher opens MainScreen, which sets up its folder, buttons and permissions. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenWithItsButtonsAndPermissionDialog() {
        // The started intent is read right after setup, so the splash is expected to start
        // MainScreen without any looper time passing.
        SpalshActivity splash = Robolectric.buildActivity(SpalshActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent, so MainScreen starts the same way it does on a real
        // launch.
        MainScreen main = Robolectric.buildActivity(MainScreen.class, next).setup().get();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "GIFCameraFiles").isDirectory());

        int[] buttons = {R.id.gif_camera_button, R.id.gif_local_button, R.id.gif_album_button};
        Class<?>[] screens = {CameraActivity.class, FromLocalActivity.class, GIFViewActivty.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Refuses every permission that was asked for, with one result per requested name.
        int[] refused = new int[asked.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);

        main.onRequestPermissionsResult(0, asked, refused);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Idling after the click lets the dialog's posted handling run before the started intent
        // is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.midevex.gifcamera", settings.getData().toString());

        // A second refusal brings the dialog back so the negative path can be checked, which must
        // finish the activity.
        main.onRequestPermissionsResult(0, asked, refused);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
