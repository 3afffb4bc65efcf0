/*
 * Robolectric tests of the main screen's promoted-app features, run against a local HTTP server
 * that serves three XML catalogs. Before each test the server starts on a free port, one catalog
 * package is marked installed, and the static AppCache lists are emptied. The online test points
 * MainScreen's three URL fields at the server before setup and polls until loading finishes. It
 * then checks the parsed lists, the banner, the bottom list, the menu intents, the exit dialog,
 * teardown and the privacy page. The offline test removes the active network and checks the
 * no-connection dialog, the back press and the toast.
 */
package com.midevex.gifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** MainScreen's catalogs, bottom list, exit dialog and menu, and the privacy page. */
@RunWith(RobolectricTestRunner.class)
public class PromotedAppsTest {
    /**
     * Created and started in serveCatalogs and stopped in stopServer, so each test gets its own
     * server.
     */
    private HttpServer server;
    /**
     * Must be set before any catalog is built, because every catalog writes its image URLs from
     * it.
     */
    private String base;

    @Before
    public void serveCatalogs() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The five "More" entries feed the exit dialog; the other two catalogs each contain
        // "installed" so that filtering can be checked.
        serve("/lwp1.xml", catalog("More", "more1", "more2", "more3", "more4", "more5"));
        serve("/update.xml", catalog("Rec", "rec1", "installed", "rec3"));
        serve("/newapps.xml", catalog("New", "new1", "installed", "new3"));
        server.start();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        AppCache.recommendedApps.clear();
        AppCache.appInfos.clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String catalog(String label, String... packages) {
        StringBuilder xml = new StringBuilder("<apps>");
        for (String pkg : packages) {
            xml.append("<app><name>").append(label).append(' ').append(pkg).append("</name><url>market://details?id=com.example.")
                    .append(pkg).append("</url><image>").append(base).append("/none.png").append("</image></app>");
        }
        return xml.append("</apps>").toString();
    }

    /**
     * The content length is the UTF-8 byte count, not the character count; closing the stream in
     * try-with-resources ends the exchange.
     */
    private void serve(String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * Keeps catalog order, so the list comparisons also check ordering.
     */
    private static List<String> names(List<AppInfo> apps) {
        List<String> names = new ArrayList<String>();
        for (AppInfo app : apps) {
            names.add(app.getAppName());
        }
        return names;
    }

    /**
     * Coordinates are 2 px inside the child's top-left corner, in the parent's space, where the
     * child's getLeft and getTop are measured; the up event comes 10 ms after the down.
     */
    static void tap(View parent, View child) {
        long now = SystemClock.uptimeMillis();
        float x = child.getLeft() + 2, y = child.getTop() + 2;
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void onlineMainScreenReadsCatalogsAndOpensStoreLinks() throws Exception {
        // Built without setup so the URL fields are replaced before onCreate starts loading.
        ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class);
        MainScreen main = controller.get();
        main.mainAppsUrl = base + "/lwp1.xml";
        main.updateAppsUrl = base + "/update.xml";
        main.newAppsUrl = base + "/newapps.xml";
        controller.setup();
        // Waits up to about 5 s (100 rounds of 50 ms), idling the main looper so results posted
        // from background work are applied; it stops as soon as appInfos has entries.
        for (int i = 0; i < 100 && AppCache.appInfos.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(5, MainScreen.moreAppsList.size());
        assertEquals("More more5", MainScreen.moreAppsList.get(4).getAppName());
        assertEquals(java.util.Arrays.asList("Rec rec1", "Rec rec3"), names(AppCache.recommendedApps));
        assertEquals(java.util.Arrays.asList("New new1", "New new3"), names(AppCache.appInfos));

        // The banner must hold exactly one child, an AdView.
        assertTrue(((FrameLayout) main.findViewById(R.id.banner)).getChildAt(0) instanceof AdView);
        assertEquals(1, ((FrameLayout) main.findViewById(R.id.banner)).getChildCount());
        // Runs main-thread posts delayed by up to one second before the bottom list is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        RecyclerView list = main.findViewById(R.id.app_recyclerview);
        assertEquals(View.VISIBLE, main.findViewById(R.id.moreAppLayout).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        View second = list.getChildAt(1);
        assertEquals("Rec rec3", ((TextView) second.findViewById(R.id.txt)).getText().toString());
        tap(list, second);
        assertEquals("market://details?id=com.example.rec3", shadowOf(main).getNextStartedActivity().getDataString());

        // The privacy item is expected to start an activity with no data string, unlike the two
        // store links.
        int[] items = {R.id.action_like, R.id.action_more, R.id.action_privcy};
        String[] targets = {"market://details?id=com.midevex.gifcamera", "market://search?q=pub:Sample+Studio", null};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(targets[i], started.getDataString());
        }

        // Idling lets the dialog lay out, so getGlobalVisibleRect returning true means each image
        // is really on screen.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.exitImage, R.id.cancelImage, R.id.fourthImage}) {
            assertTrue(exit.findViewById(id).getGlobalVisibleRect(new Rect()));
        }
        // Cancel must close the dialog without finishing the activity.
        exit.findViewById(R.id.cancelImage).performClick();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        // The four slots show the first four "More" entries in order; the fifth entry does not
        // appear.
        String[] texts = {"More more1", "More more2", "More more3", "More more4"};
        int[] ids = {R.id.firstText, R.id.secondText, R.id.thirdText, R.id.fourthText};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) exit.findViewById(ids[i])).getText().toString());
        }
        exit.findViewById(R.id.thirdImage).performClick();
        assertEquals("market://details?id=com.example.more3", shadowOf(main).getNextStartedActivity().getDataString());
        exit.findViewById(R.id.exitImage).performClick();
        assertTrue(main.isFinishing());
        // After destroy, refreshTask must no longer be queued on uiHandler, so nothing keeps
        // running once the activity is gone.
        controller.pause().stop().destroy();
        assertFalse(main.uiHandler.hasCallbacks(main.refreshTask));

        WebView page = Robolectric.buildActivity(PrivacyActivity.class).setup().get().findViewById(R.id.webvw_show);
        assertEquals("https://privacy-policy.example/appprivacy.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void offlineMenuShowsNoInternetDialogAndBackFinishes() {
        // With no active network, the app sees no connection when it starts.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        // Consumed so that the next check sees only what the menu click started.
        shadowOf(main).getNextStartedActivity(); // the permission request
        shadowOf(main).clickMenuItem(R.id.action_privcy);
        // Null means the menu click started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry No Internet Connection please try again later",
                shadowOf(dialog).getMessage().toString());
        // With no catalogs loaded, back finishes the activity directly instead of showing the exit
        // dialog.
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // Offline, the privacy page loads no URL and only shows a toast.
        WebView page = Robolectric.buildActivity(PrivacyActivity.class).setup().get().findViewById(R.id.webvw_show);
        assertNull(shadowOf(page).getLastLoadedUrl());
        assertEquals("Please check your Internet Connection", ShadowToast.getTextOfLatestToast());
    }
}
