/*
 * Robolectric tests that go from MainScreen or Albums through the GIF album into
 * FinalScreenActivity. Each test writes small blank image files into the folders the screens read.
 * It then builds each activity from the intent the previous screen started. Finally it checks the
 * grid contents, the share and install intents that were fired, and that deleting removes the
 * file. Helpers from CameraPreviewTest and PromotedAppsTest follow started activities and tap list
 * cells.
 */
package com.midevex.gifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/** The GIF album, the final screen's sharing, deleting and promoted apps, and the Albums screen. */
@RunWith(RobolectricTestRunner.class)
public class AlbumShareTest {
    private MainScreen main;

    @Before
    public void startMainScreen() {
        main = Robolectric.buildActivity(MainScreen.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the permission request
    }

    /**
     * Writes a blank 60 by 40 image in the given ImageIO format, creating the folder first if
     * needed.
     */
    private static File image(File folder, String name, String format) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), format, file);
        return file;
    }

    private static View cell(GridView grid, int position) {
        // Builds a fresh cell straight from the adapter, so labels and buttons can be checked
        // without the grid having laid out any children.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String label(GridView grid, int position) {
        return ((TextView) cell(grid, position).findViewById(R.id.appnametv)).getText().toString();
    }

    @Test
    public void albumOpensFinalScreenThatSharesAndDeletes() throws Exception {
        image(MainScreen.gifFolder, "20260101000000.gif", "gif");
        File second = image(MainScreen.gifFolder, "20260101000001.gif", "gif");
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.name = "com.facebook.composer.Share";
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.nonLocalizedLabel = "Facebook";
        facebook.activityInfo.applicationInfo = new ApplicationInfo();
        facebook.activityInfo.applicationInfo.packageName = "com.facebook.katana";
        // Registers one fake share target for image sends. With it, the share grid shows that app
        // first and a "More" cell after it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), facebook);

        main.findViewById(R.id.gif_album_button).performClick();
        GIFViewActivty album = CameraPreviewTest.follow(main, GIFViewActivty.class);
        GridView albumGrid = album.findViewById(R.id.gridview);
        assertEquals(2, albumGrid.getAdapter().getCount());
        // The album's order isn't assumed; the index of the second file is looked up in the list
        // the album built.
        int index = GIFViewActivty.albumPaths.indexOf(second.getAbsolutePath());
        albumGrid.performItemClick(null, index, 0);
        FinalScreenActivity last = CameraPreviewTest.follow(album, FinalScreenActivity.class);
        assertTrue(((GifImageView) last.findViewById(R.id.saved_image)).getDrawable() instanceof GifDrawable);

        GridView share = last.findViewById(R.id.share_grid);
        assertEquals(2, share.getAdapter().getCount());
        assertEquals("Facebook", label(share, 0));
        assertEquals("More", label(share, 1));
        // The expected stream is a content Uri under the app's file provider authority, not a file
        // path.
        Uri content = Uri.parse("content://com.midevex.gifcamera.provider/external/GIFCameraFiles/" + second.getName());
        cell(share, 1).findViewById(R.id.shareicon).performClick();
        // The "More" cell starts a chooser, so the actual send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(last).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(content, send.getParcelableExtra(Intent.EXTRA_STREAM));
        cell(share, 0).findViewById(R.id.shareicon).performClick();
        send = shadowOf(last).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The Facebook cell sends the same kind of intent, pinned to that app's package.
        assertEquals("com.facebook.katana", send.getPackage());

        shadowOf(last).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog's confirm button before the
        // file and the finishing state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.exists());
        assertTrue(last.isFinishing());
    }

    @Test
    public void finalScreenListsPromotedApps() throws Exception {
        File gif = image(MainScreen.gifFolder, "20260101000000.gif", "gif");
        // AppCache.appInfos is static, so it is cleared before the two entries are added.
        AppCache.appInfos.clear();
        for (String name : new String[]{"one", "two"}) {
            AppInfo app = new AppInfo();
            app.setAppName(name);
            app.setAppUrl("market://details?id=com.example." + name);
            AppCache.appInfos.add(app);
        }
        FinalScreenActivity last = Robolectric.buildActivity(FinalScreenActivity.class,
                new Intent().putExtra("path", gif.getAbsolutePath())).setup().get();
        // Lets main-thread work scheduled up to one second ahead run before the app grid is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        RecyclerView apps = last.findViewById(R.id.appgrid);
        assertEquals(View.VISIBLE, apps.getVisibility());
        assertEquals(2, apps.getAdapter().getItemCount());
        // A further idle lets the RecyclerView lay out its children, so that getChildAt returns
        // the cells.
        shadowOf(Looper.getMainLooper()).idle();
        View second = apps.getChildAt(1);
        assertEquals("two", ((TextView) second.findViewById(R.id.app_name)).getText().toString());
        second.findViewById(R.id.install_button).performClick();
        // Install starts an intent whose data is the app's stored url.
        assertEquals("market://details?id=com.example.two", shadowOf(last).getNextStartedActivity().getDataString());
    }

    @Test
    public void albumsListsJpegsAndOpensFinalScreenThatDeletes() throws Exception {
        // Albums reads JPEGs from "GIF Camera" in external storage. The PNG written alongside them
        // is expected to be left out, hence a count of 2.
        File folder = new File(Environment.getExternalStorageDirectory(), "GIF Camera");
        image(folder, "a.jpg", "jpg");
        File picked = image(folder, "b.jpg", "jpg");
        image(folder, "c.png", "png");
        Albums albums = Robolectric.buildActivity(Albums.class).setup().get();
        RecyclerView grid = albums.findViewById(R.id.card_recycler);
        assertEquals(2, grid.getAdapter().getItemCount());
        // With images present, the empty-state image is hidden.
        assertEquals(View.GONE, albums.findViewById(R.id.image).getVisibility());

        shadowOf(Looper.getMainLooper()).idle();
        // The cell is found by the file's index in the list Albums built.
        PromotedAppsTest.tap(grid, grid.getChildAt(Albums.imagePaths.indexOf(picked.getAbsolutePath())));
        FinalScreenActivity last = CameraPreviewTest.follow(albums, FinalScreenActivity.class);
        shadowOf(last).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picked.exists());
        // After the delete, the same grid's adapter reports only the remaining file.
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void emptyAlbumsShowToastAndPlaceholder() {
        main.findViewById(R.id.gif_album_button).performClick();
        ActivityController<GIFViewActivty> controller = Robolectric.buildActivity(GIFViewActivty.class,
                shadowOf(main).getNextStartedActivity()).setup();
        GIFViewActivty album = controller.get();
        assertEquals(0, ((GridView) album.findViewById(R.id.gridview)).getAdapter().getCount());
        // The album folder holds nothing here, so the grid is empty and a toast says so.
        assertEquals("There is no files in Album!", ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        // After a pause and resume, the banner container holds one view.
        assertEquals(1, ((FrameLayout) album.findViewById(R.id.banner)).getChildCount());

        ShadowToast.reset();
        // Deleting the empty folder checks that the album also copes with the folder being absent
        // when it restarts.
        assertTrue(MainScreen.gifFolder.delete());
        controller.pause().stop().restart().resume();
        assertEquals("There is no files in Album!", ShadowToast.getTextOfLatestToast());

        Albums albums = Robolectric.buildActivity(Albums.class).setup().get();
        // With no JPEGs, the placeholder shows and the grid is hidden.
        assertEquals(View.VISIBLE, albums.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, albums.findViewById(R.id.card_recycler).getVisibility());
    }
}
