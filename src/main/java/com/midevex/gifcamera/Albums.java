/*
 * Shows the .jpg files from a folder named after the app on external storage as a two-column
 * staggered grid, or a square placeholder image when there are none. initViews builds the screen
 * and fills the static imagePaths list through loadFiles. It then gives that same list to the
 * adapter, so later edits to the list appear after notifyDataSetChanged. The list, adapter, grid
 * and placeholder are static, so the static update method can change the list and switch the two
 * views once the screen has been built. Tapping a cell stores the chosen path, file and position
 * in static fields and opens FinalScreenActivity with the path as the "path" extra.
 */
package com.midevex.gifcamera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class Albums extends AppCompatActivity {
    /**
     * Shared with the adapter and update. It is one instance that is only cleared and refilled, so
     * the adapter's reference to it stays current.
     */
    static ArrayList<String> imagePaths = new ArrayList<String>();
    static ImageView emptyImage;
    static RecyclerView.Adapter adapter;
    static int selectedPosition;
    static String selectedPath;
    static File selectedFile;
    ConnectionDetector cd;
    static RecyclerView recyclerView;
    String[] fileNames;
    int windowWidth, windowHeight;
    /**
     * Any failure, such as a missing layout view or an error while setting up the ad, is
     * swallowed, and the screen then shows no banner.
     */
    private void loadBannerAd() {
        try {
            LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.banner_lay_viewfilet1);
            bannerLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams bannerSpaceParams = ((RelativeLayout) findViewById(R.id.bannerspace_viewfile)).getLayoutParams();
            bannerSpaceParams.height = SpalshActivity.dpToPx(5);
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(getResources().getString(
                    R.string.banner_ad_id));
            FrameLayout layout = (FrameLayout) findViewById(R.id.banner_viewfile);
            layout.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            Log.e("adview", mAdView.getAdUnitId());
        } catch (Exception e) {
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    public void initViews() {
        setContentView(R.layout.albumlayout);
        // Display size in pixels; only the width is used on this screen, to size the placeholder.
        DisplayMetrics displaymetrics = this.getResources().getDisplayMetrics();
        windowWidth = displaymetrics.widthPixels;
        windowHeight = displaymetrics.heightPixels;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_album);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.card_recycler);
        emptyImage = (ImageView) findViewById(R.id.image);
        // The placeholder is a square half the screen width, e.g. a 1080 px wide screen gives 540
        // × 540.
        emptyImage.getLayoutParams().width = windowWidth / 2;
        emptyImage.getLayoutParams().height = windowWidth / 2;
        cd = new ConnectionDetector(this);
        // The banner is requested only when a connection is reported.
        if (cd.isConnectingToInternet()) {
            loadBannerAd();
        }

        // Files must be loaded before the visibility check below and before the adapter receives
        // the list.
        loadFiles();
        if (imagePaths.size() >= 1) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // Cell sizing uses MainScreen's static window size, not the values measured above.
        adapter = new AlbumAdapter(this, imagePaths, MainScreen.windowHeight, MainScreen.windowWidth);
        recyclerView.setAdapter(adapter);

        // opens the tapped image in the final screen
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onClick(View view, int position) {
                // The selection statics are set before the next screen is started, so they are
                // already in place when it opens.
                selectedFile = new File(imagePaths.get(position));
                selectedPath = imagePaths.get(position);
                Intent intent = new Intent(Albums.this, FinalScreenActivity.class);
                selectedPosition = position;
                intent.putExtra("path", selectedPath);
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Adds or removes one path and refreshes the grid. remove drops only the first equal entry and
     * does nothing if the path is absent; add appends even if the path is already listed. The list
     * changes even if the screen was never built; the null adapter or views then throw, the
     * exception is ignored, and visibility is left as it was.
     */
    public static void update(String path, boolean remove) {
        if (remove) {
            imagePaths.remove(path);
        } else {
            imagePaths.add(path);
        }
        try {
            adapter.notifyDataSetChanged();
            if (imagePaths.size() >= 1) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyImage.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored){}
    }

    File folder;

    public void loadFiles() {
        // Clearing first keeps repeated calls from duplicating entries.
        imagePaths.clear();
        folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getString(R.string.app_name));

        if (folder.isDirectory()) {
            // list() returns null if the folder cannot be read; the list then stays empty.
            fileNames = folder.list();
            for (int i = 0; fileNames != null && i < fileNames.length; i++) {

                // The match is case-sensitive, so names ending in .JPG or any other extension are
                // skipped. The order follows folder.list().
                if (fileNames[i].endsWith(".jpg")) {
                    imagePaths.add(folder.toString() + "/" + fileNames[i]);
                }
            }
        }
    }
}
