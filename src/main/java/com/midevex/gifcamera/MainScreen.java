/*
 * Runs the app's home screen. It sizes the menu from screen metrics, sends three buttons to
 * CameraActivity, FromLocalActivity and GIFViewActivty, and asks for camera and storage
 * permissions. When a connection is detected at startup, it downloads three XML app catalogs one
 * after another through one Volley queue. xmlStage decides which list each response fills, and
 * installed packages are filtered out of two of those lists. A main-thread Runnable polls every
 * second and reveals the horizontal recommendation row once AppCache.recommendedApps has entries,
 * and the back button opens an exit dialog built from the first four catalog entries.
 */
package com.midevex.gifcamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Suppresses lint's API-level warnings for the whole class, so the Build.VERSION checks in the
 * dialog builders and in onCreate are what keep newer calls off older devices.
 */
@SuppressLint("NewApi")
public class MainScreen extends AppCompatActivity {
    /**
     * Horizontal list bound to AppCache.recommendedApps; onCreate must look it up before
     * initViews, which changes its cache size and visibility.
     */
    RecyclerView appRecyclerView;
    /**
     * Filled in onCreate from the default display's metrics before initViews runs; initViews and
     * the adapter size views as fractions of these values.
     */
    public static int screenWidth, screenHeight;
    /**
     * Taken from resource display metrics and recomputed every time exit() runs, so the exit
     * dialog follows the current orientation.
     */
    public static int windowWidth, windowHeight;
    RelativeLayout spacerLayout;
    FrameLayout bannerContainer;
    /**
     * Output folder directly under the external storage root, created in onCreate when it does not
     * exist yet.
     */
    public static File gifFolder;
    public static String packageName;
    /**
     * Set in onCreate; getInstalledApps reads it, so calling that method before onCreate runs
     * fails with a NullPointerException.
     */
    static Context appContext;
    /**
     * One instance shared by all four exit-dialog tiles, so they pulse in step.
     */
    public static Animation pulseAnimation;
    ConnectionDetector connectionDetector;
    /**
     * Snapshot taken once in onCreate; every online check below reads it, so a connection gained
     * or lost later is not seen until the activity is created again.
     */
    boolean isOnline;

    AppAdapter appAdapter;

    /**
     * Static list of main-catalog entries, unfiltered; onCreate replaces it with an empty list
     * when online, stage 0 refills it, and exit() reads its first four items.
     */
    @SuppressWarnings("Convert2Diamond")
    // For More Apps
            static List<AppInfo> moreAppsList = new ArrayList<AppInfo>();
    /**
     * Which catalog the next Volley response belongs to: 0 main, 1 update, 2 new. It is advanced
     * before the next request is queued.
     */
    int xmlStage;
    SharedPreferences prefs;
    Toolbar toolbar;
    ImageView cameraImage, galleryImage, viewFilesImage;
    /**
     * Fetched in the order main, update, new; each URL's response is handled by the xmlStage case
     * with the matching number.
     */
    String mainAppsUrl = "http://catalog.example/lwp1.xml";
    String newAppsUrl = "http://catalog.example/newapps.xml";
    String updateAppsUrl = "http://catalog.example/update.xml";
    /**
     * Set when the user leaves for the system settings screen from the permission dialog; onResume
     * then checks the write permission again.
     */
    boolean openedSettings = false;
    /**
     * A final int initialised with a constant, so it can serve as the case label in
     * onRequestPermissionsResult that matches the code passed to requestPermissions.
     */
    private final int permissionRequestCode = 0;

    /**
     * Tests the FLAG_SYSTEM bit, so apps flagged as system are left out of the installed list.
     */
    private static boolean isSystemApp(PackageInfo pInfo) {
        return (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Returns the value of the first child node of the first descendant named tag; for an app
     * element holding a name element with the text Foo, it returns "Foo". A missing tag or an
     * empty element throws a NullPointerException, which onResponse's catch absorbs, dropping the
     * whole document.
     */
    private static String getTagValue(String tag, Element element) {

        NodeList nodes = element.getElementsByTagName(tag).item(0)
                .getChildNodes();
        Node node = nodes.item(0);
        return node.getNodeValue();
    }

    /**
     * Shows the banner row, shrinks the spacer to 5 dp, and puts a new AdView into the container.
     * Any exception is ignored and the screen continues without the ad.
     */
    private void loadBannerAd() {
        try {
            LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.bannerlinear);
            bannerLayout.setVisibility(View.VISIBLE);
            RelativeLayout bannerSpace = (RelativeLayout) findViewById(R.id.bannerspacemm);
            bannerSpace.getLayoutParams().height = SpalshActivity.dpToPx(5);
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(getResources().getString(R.string.banner_ad_id));
            bannerContainer = (FrameLayout) findViewById(R.id.banner);
            // Clearing first means repeated calls from onCreate and onResume, which both run on
            // launch, leave one AdView rather than a stack of them.
            bannerContainer.removeAllViews();
            bannerContainer.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
        }
    }



        /**
         * Not cancelable, so the user must choose: Ok opens this app's system details page and
         * Exit finishes the activity.
         */
        private void showStoragePermissionDialog() {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setCancelable(false);
            builder.setTitle("App requires Storage permissions to work perfectly..!");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set before leaving so that onResume, which runs when the user comes back,
                    // knows to check the permission again.
                    openedSettings = true;
                    dialog.dismiss();
                    // The package Uri makes the settings screen open this app's own details page.
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                }
            });
            builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    finish();

                }
            });
            builder.show();
        }


    /**
     * Collects the package names of all non-system apps. Requires appContext and packageName to be
     * set, which onCreate does before calling it.
     */
    public static ArrayList<String> getInstalledApps() {
        ArrayList<String> packages = new ArrayList<String>();
        List<PackageInfo> packageInfos = appContext.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo packageInfo = packageInfos.get(i);
            if (!isSystemApp(packageInfo)) {
                packages.add(packageInfo.packageName);
            }
        }
        // Adding this app's own package means loadUndowloadedApp also removes catalog entries that
        // point at this app.
        packages.add(packageName);
        return packages;
    }

    /**
     * Keeps the entries whose package, the text after the first '=' in the app URL, is not in
     * AppCache.installedApps, in input order. For a URL ending in "?id=com.a.b" the key is
     * "com.a.b"; for "x=y=z" it is "y". A URL without '=' throws ArrayIndexOutOfBoundsException
     * into the caller's catch. Empty input gives an empty list.
     */
    public static ArrayList<AppInfo> loadUndowloadedApp(ArrayList<AppInfo> tempList) {
        ArrayList<AppInfo> undownloadedList = new ArrayList<>();
        if (tempList.size() > 0) {
            for (int i = 0; i < tempList.size(); i++) {
                String pkgStr = tempList.get(i).getAppUrl().split("=")[1];
                if (!AppCache.installedApps.contains(pkgStr)) {
                    undownloadedList.add(tempList.get(i));
                }
            }
        }

        return undownloadedList;
    }


    /**
     * Builds a list of the camera, write and read permissions that are not yet granted. When any
     * are missing, it requests just those in one call and returns false; the answer arrives later
     * in onRequestPermissionsResult. It returns true only when all three are already granted.
     */
    public boolean checkPermission() {
        int cameraPermission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.CAMERA);
        int writePermission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ContextCompat
                    .checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded
                    .toArray(new String[listPermissionsNeeded.size()]), permissionRequestCode);
            return false;
        }

        return true;
    }

    private Dialog exitDialog;
    private int dialogWidth;
    private int dialogHeight;

    /**
     * Builds the promotional exit dialog with every size derived from the current display, then
     * fills four tiles from moreAppsList.
     */
    public void exit() {

        exitDialog = new Dialog(this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.exit_layout);
        windowWidth = this.getResources().getDisplayMetrics().widthPixels;
        windowHeight = this.getResources().getDisplayMetrics().heightPixels;
        // Integer division is used throughout. A 1080x1920 display gives dialogWidth 1080-108=972
        // and dialogHeight 1920-80=1840.
        dialogWidth = windowWidth - (windowWidth / 10);
        dialogHeight = windowHeight - (windowHeight / 24);

        LinearLayout appsLayout = (LinearLayout) exitDialog.findViewById(R.id.exitlinear);
        // 1840/1.3 is 1415.38, which truncates to 1415 px.
        appsLayout.getLayoutParams().height = (int) (dialogHeight / 1.3);


        LinearLayout firstRow = (LinearLayout) exitDialog.findViewById(R.id.linear442);
        firstRow.getLayoutParams().width = dialogWidth;
        // The division happens before the multiplication: 1840/12=153, 153*4.5=688.5, which
        // truncates to 688; adding 1840/10=184 gives 872.
        firstRow.getLayoutParams().height = dialogHeight / 10 + (int) (dialogHeight / 12 * 4.5);


        LinearLayout secondRow = (LinearLayout) exitDialog.findViewById(R.id.linear22);
        secondRow.getLayoutParams().width = dialogWidth;
        // With the example numbers this is 153*6=918.
        secondRow.getLayoutParams().height = dialogHeight / 12 * 6;

        RelativeLayout headerLayout = (RelativeLayout) exitDialog.findViewById(R.id.real12);
        headerLayout.getLayoutParams().width = dialogWidth;
        // 1840/15=122 and 122*1.8=219.6, so 219; the button row below gets 122*1.5=183.
        headerLayout.getLayoutParams().height = (int) (dialogHeight / 15 * 1.8);

        RelativeLayout buttonLayout = (RelativeLayout) exitDialog.findViewById(R.id.real22);
        buttonLayout.getLayoutParams().width = dialogWidth;
        buttonLayout.getLayoutParams().height = (int) ((dialogHeight / 15 * 1.5));

        View headerView = exitDialog.findViewById(R.id.view2);
        headerView.getLayoutParams().width = dialogWidth;
        headerView.getLayoutParams().height = dialogHeight / 11;


        ImageView firstImage = (ImageView) exitDialog.findViewById(R.id.firstImage);
        // Each tile is a square of a third of the dialog width minus 20 px: 972/3-20=304.
        firstImage.getLayoutParams().width = dialogWidth / 3 - 20;
        firstImage.getLayoutParams().height = dialogWidth / 3 - 20;

        ImageView secondImage = (ImageView) exitDialog.findViewById(R.id.secondImage);
        secondImage.getLayoutParams().width = dialogWidth / 3 - 20;
        secondImage.getLayoutParams().height = dialogWidth / 3 - 20;

        ImageView thirdImage = (ImageView) exitDialog.findViewById(R.id.thirdImage);
        thirdImage.getLayoutParams().width = dialogWidth / 3 - 20;
        thirdImage.getLayoutParams().height = dialogWidth / 3 - 20;

        ImageView fourthImage = (ImageView) exitDialog.findViewById(R.id.fourthImage);
        fourthImage.getLayoutParams().width = dialogWidth / 3 - 20;
        fourthImage.getLayoutParams().height = dialogWidth / 3 - 20;


        Button exit = (Button) exitDialog.findViewById(R.id.exitImage);
        // Both buttons get the same size, 972/4=243 wide and 972/6=162 tall.
        exit.getLayoutParams().width = dialogWidth / 4;
        exit.getLayoutParams().height = dialogWidth / 6;


        final Button cancel = (Button) exitDialog.findViewById(R.id.cancelImage);
        cancel.getLayoutParams().width = dialogWidth / 4;
        cancel.getLayoutParams().height = dialogWidth / 6;

        firstImage.startAnimation(pulseAnimation);
        secondImage.startAnimation(pulseAnimation);
        thirdImage.startAnimation(pulseAnimation);
        fourthImage.startAnimation(pulseAnimation);

        TextView firstText = (TextView) exitDialog.findViewById(R.id.firstText);
        TextView secondText = (TextView) exitDialog.findViewById(R.id.secondText);
        TextView thirdText = (TextView) exitDialog.findViewById(R.id.thirdText);
        TextView fourthText = (TextView) exitDialog.findViewById(R.id.fourthText);
        // Names and icons are filled only when there are at least four entries; otherwise the
        // layout's own defaults remain.
        if (moreAppsList != null){
            if (moreAppsList.size() >= 4) {
                firstText.setText(moreAppsList.get(0).getAppName());
                secondText.setText(moreAppsList.get(1).getAppName());
                thirdText.setText(moreAppsList.get(2).getAppName());
                fourthText.setText(moreAppsList.get(3).getAppName());


            }
        }
        if (moreAppsList != null){
            if (moreAppsList.size() >= 4) {

                // Glide shows the stub drawable while loading and on failure; the application
                // context keeps these loads from being bound to this activity's lifecycle.
                Glide.with(getApplicationContext())
                        .load(moreAppsList.get(0).getImgUrl())
                        .placeholder(R.drawable.ic_stub)
                        .error(R.drawable.ic_stub)
                        .into(firstImage);
                Glide.with(getApplicationContext())
                        .load(moreAppsList.get(1).getImgUrl())
                        .placeholder(R.drawable.ic_stub)
                        .error(R.drawable.ic_stub)
                        .into(secondImage);
                Glide.with(getApplicationContext())
                        .load(moreAppsList.get(2).getImgUrl())
                        .placeholder(R.drawable.ic_stub)
                        .error(R.drawable.ic_stub)
                        .into(thirdImage);
                Glide.with(getApplicationContext())
                        .load(moreAppsList.get(3).getImgUrl())
                        .placeholder(R.drawable.ic_stub)
                        .error(R.drawable.ic_stub)
                        .into(fourthImage);
                firstImage.startAnimation(pulseAnimation);
                secondImage.startAnimation(pulseAnimation);
                thirdImage.startAnimation(pulseAnimation);
                fourthImage.startAnimation(pulseAnimation);

            }
        }

        // Tap handlers are attached only when online with four entries. Each handler reads the
        // static list again at tap time and checks its size before indexing.
        if (isOnline){
            if (moreAppsList != null){
                if (moreAppsList.size() >= 4) {
                    firstImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (moreAppsList!=null){
                                if (moreAppsList.size()>=1){
                                    // ACTION_VIEW on the entry's URL lets whichever installed app
                                    // handles that URL open it.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsList.get(0).getAppUrl())));
                                }
                            }

                        }
                    });
                    secondImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (moreAppsList!=null){
                                if (moreAppsList.size()>=2){
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsList.get(1).getAppUrl())));
                                }
                            }
                        }
                    });
                    thirdImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (moreAppsList!=null){
                                if (moreAppsList.size()>=3){
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsList.get(2).getAppUrl())));
                                }
                            }
                        }
                    });
                    fourthImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (moreAppsList!=null){
                                if (moreAppsList.size()>=4){
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsList.get(3).getAppUrl())));
                                }
                            }
                        }
                    });
                }
            }
        }

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes only the dialog; the activity stays open.
                exitDialog.dismiss();
            }
        });
        exit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing first detaches the dialog's window before the activity finishes.
                exitDialog.dismiss();
                finish();
            }
        });
        // Back presses and outside taps are ignored, so only the two buttons close the dialog.
        exitDialog.setCancelable(false);
        exitDialog.show();
    }

    private LinearLayout cameraButton, localButton, albumButton;

    /**
     * Expects screenWidth, screenHeight, appRecyclerView and appAdapter to be set already, as
     * onCreate arranges. On a 1080x1920 display the spacer gets 1920/3=640 px and each icon gets
     * 1080/8=135 px square.
     */
    public void initViews() {

        spacerLayout = (RelativeLayout) findViewById(R.id.spacerel);
        spacerLayout.getLayoutParams().height = screenHeight / 3;
        prefs = getSharedPreferences(getPackageName(),
                Context.MODE_PRIVATE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar must come before the getSupportActionBar calls below and before any
        // call to the setTitle override.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        cameraButton = (LinearLayout) findViewById(R.id.gif_camera_button);
        localButton = (LinearLayout) findViewById(R.id.gif_local_button);
        albumButton = (LinearLayout) findViewById(R.id.gif_album_button);
        cameraImage = (ImageView) findViewById(R.id.camera);
        cameraImage.getLayoutParams().height = screenWidth / 8;
        cameraImage.getLayoutParams().width = screenWidth / 8;
        galleryImage = (ImageView) findViewById(R.id.gallery);
        galleryImage.getLayoutParams().height = screenWidth / 8;
        galleryImage.getLayoutParams().width = screenWidth / 8;
        viewFilesImage = (ImageView) findViewById(R.id.viewfiles);
        viewFilesImage.getLayoutParams().height = screenWidth / 8;
        viewFilesImage.getLayoutParams().width = screenWidth / 8;
        // AppCache is static, so recommendations fetched by an earlier instance show at once;
        // otherwise refreshTask reveals them once stage 1 completes.
        if (isOnline && AppCache.recommendedApps.size() > 0) {
            TextView moreAppsText = (TextView)findViewById(R.id.textShowMoreApps);
            moreAppsText.setVisibility(View.VISIBLE);
            // A cache size equal to the item count lets every row scrolled off screen be kept and
            // reused without rebinding, up to that count.
            appRecyclerView.setItemViewCacheSize(AppCache.recommendedApps.size());
            appAdapter.notifyDataSetChanged();
            RelativeLayout layout = (RelativeLayout)findViewById(R.id.moreAppLayout);
            layout.setVisibility(View.VISIBLE);
            appRecyclerView.setVisibility(View.VISIBLE);
        }


    // Each of the three buttons starts its own activity and expects no result back.
    albumButton.setOnClickListener(new
    View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent gifViewActivity = new Intent(MainScreen.this,GIFViewActivty.class);
            startActivity(gifViewActivity);
        }
    });

    cameraButton.setOnClickListener(new

    View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent cameraActivity = new Intent(MainScreen.this, CameraActivity.class);
            startActivity(cameraActivity);
        }
    });

    localButton.setOnClickListener(new
    View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent localActivity = new Intent(MainScreen.this, FromLocalActivity.class);
            startActivity(localActivity);
        }
    });

}

/**
 * Informational only: both buttons just dismiss. The menu actions show it when isOnline is false.
 */
public void no_Internet_Dialouge(){

    AlertDialog.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
    } else {
        builder = new AlertDialog.Builder(this);
    }
    builder.setMessage("Sorry No Internet Connection please try again later");
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    });
    builder.create();
    builder.show();
}

/**
 * Forwards to the default handling with no extra behaviour.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
}

/**
 * When online, the back button opens the promotional exit dialog; when offline, it finishes at
 * once.
 */
@Override
public void onBackPressed() {

    if (isOnline) {
        exit();
    } else {
        finish();
    }
}

/**
 * The order matters: metrics, appContext and packageName are set before getInstalledApps, and the
 * list view and adapter are created before initViews uses them.
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mainactivity);
    connectionDetector = new ConnectionDetector(getApplicationContext());
    isOnline = connectionDetector.isConnectingToInternet();
    appContext = this;
    packageName = this.getApplicationContext().getPackageName();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    screenWidth = displayMetrics.widthPixels;
    screenHeight = displayMetrics.heightPixels;
    windowWidth = this.getResources().getDisplayMetrics().widthPixels;
    windowHeight = this.getResources().getDisplayMetrics().heightPixels;
    // Runtime permission requests exist only from Android 6.0. The request is asynchronous, so the
    // lines below run before the user answers.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        checkPermission();
    }
    appRecyclerView = (RecyclerView) findViewById(R.id.app_recyclerview);

    // Scales from 100% to 90% around the view's centre. At 300 ms per direction with reverse
    // repeat, one full shrink-and-grow pulse takes 600 ms and repeats forever.
    pulseAnimation = new ScaleAnimation(1, 0.9f, 1, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    pulseAnimation.setDuration(300); // Animation Duration
    pulseAnimation.setInterpolator(new LinearInterpolator());
    pulseAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation
    // infinitely

    pulseAnimation.setRepeatMode(Animation.REVERSE);
    // mkdir creates only this last folder level, under the external storage root.
    gifFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "GIFCameraFiles");
    if (!gifFolder.exists()) {
        gifFolder.mkdir();
    }
    // The installed list must be ready before the stage 1 and stage 2 responses filter against it.
    AppCache.installedApps = getInstalledApps();
    if (isOnline){
        // The chain starts from stage 0 with an empty list; each successful response queues the
        // next catalog.
        xmlStage = 0;
        moreAppsList = new ArrayList<AppInfo>();
        xmlParsingUsingVolley(mainAppsUrl);
        loadBannerAd();

    }
    // One span laid out horizontally gives a single row that scrolls sideways.
    appRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, LinearLayoutManager.HORIZONTAL));
    appAdapter = new AppAdapter();
    appRecyclerView.setAdapter(appAdapter);
    initViews();
    // The tapped position indexes AppCache.recommendedApps, the same list the adapter binds.
    appRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(MainScreen.this,appRecyclerView,new RecyclerItemClickListener.ItemClickCallback() {
        @Override
        public void onClick(View view, int position) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppCache.recommendedApps.get(position).getAppUrl())));
        }

        @Override
        public void onLongClick(View view, int position) {
        }
    }));
    // The first run happens on the next main-loop pass; refreshTask then reposts itself every
    // second until onDestroy.
    uiHandler.post(refreshTask);
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
}

/**
 * Each of the three handled items needs isOnline. Rate opens the store page for this package, more
 * opens a store publisher search, and privacy opens PrivacyActivity; handled items return true.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_like) {
        if (isOnline){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String link = "market://details?id=";
            String urlString = link + getPackageName();
            intent.setData(Uri.parse(urlString));
            startActivity(intent);
        }else {
            no_Internet_Dialouge();
        }
        return true;
    }
    if (id == R.id.action_more) {
        if (isOnline){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String link = "market://search?q=";
            String urlString = link + "pub:Sample+Studio";
            intent.setData(Uri.parse(urlString));
            startActivity(intent);
        }else {
            no_Internet_Dialouge();
        }
        return true;
    }
    if (id == R.id.action_privcy) {
        if (isOnline){
            Intent privacyActivity = new Intent(MainScreen.this, PrivacyActivity.class);
            startActivity(privacyActivity);
        }else {
            no_Internet_Dialouge();
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
}

/**
 * The map starts with all three permissions marked granted, so one absent from this result counts
 * as granted, and then the actual results overwrite it. An empty grantResults, as after a
 * cancelled request, changes nothing. Results of granted write and denied read open the settings
 * dialog.
 */
@Override
public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
    switch (requestCode) {
        case permissionRequestCode: {
            // If request is cancelled, the result arrays are empty.
            Map<String, Integer>
                    perms = new HashMap<String, Integer>();
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // Map.get returns an Integer that is unboxed for each comparison; the keys were
                // all put in above, so none is null.
                if (perms
                        .get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || perms
                        .get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || perms
                        .get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        ) {
                    showStoragePermissionDialog();
                }

            }
            break;
        }
    }
}

    /**
     * Runs after onCreate and whenever the user returns from another screen or from settings. It
     * refreshes the list, reloads the banner and, after a settings visit, checks only the write
     * permission.
     */
    @Override
    protected void onResume(){
        super.onResume();
        if (isOnline){
            if (appAdapter!=null){
                if (AppCache.recommendedApps.size() > 0) {
                    appAdapter.notifyDataSetChanged();
                }
            }
            loadBannerAd();
        }
        if (openedSettings){
            int writePermission = ContextCompat
                    .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                showStoragePermissionDialog();
            }

    }

}

    /**
     * Removing the pending refreshTask stops the once-a-second reposting; stopping the queue keeps
     * further catalog requests from being dispatched.
     */
    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacks(refreshTask);
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

/**
 * Mirrors the title onto the support action bar; getSupportActionBar returns null until
 * setSupportActionBar has run in initViews.
 */
@Override
public void setTitle(CharSequence title) {
    super.setTitle(title);
    getSupportActionBar().setTitle(title);
}

/**
 * Reads AppCache.recommendedApps directly at every call with no copy, so after the list changes,
 * callers must call notifyDataSetChanged, as refreshTask, onResume and initViews do.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {

    public AppAdapter() {
        super();
    }

    @Override
    public AppAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layout = null;

        try {
            // attachToRoot is false because RecyclerView adds the row itself; parent is passed
            // only so the row gets proper layout params.
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_adapter, parent, false);
        } catch (Exception e) {
            Log.e("Info", "Info ==>" + e.getMessage());
        }

        return new AppViewHolder(layout);

    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, final int position) {

        // The icon is a square of screenWidth/6 (180 px on a 1080 px screen), and the title width
        // matches it so text wraps beneath the icon.
        holder.iconImage.getLayoutParams().height = screenWidth / 6;
        holder.iconImage.getLayoutParams().width = screenWidth / 6;
        holder.titleText.getLayoutParams().width = screenWidth / 6;

        Log.e("Info", "Info ==>" + screenWidth / 3 + AppCache.recommendedApps.get(position)
                .getImgUrl());
        Glide.with(MainScreen.this).load(AppCache.recommendedApps.get(position).getImgUrl())
                .placeholder(R.drawable.ic_stub).error(R.drawable.ic_stub)
                .into(holder.iconImage);
        holder.titleText.setText(AppCache.recommendedApps.get(position).getAppName());

    }

    /**
     * Holds the row's title and icon views, looked up once so that binding does not search the
     * layout again.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        ImageView iconImage;

        public AppViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.txt);
            iconImage = (ImageView) itemView.findViewById(R.id.img);
        }
    }


    @Override
    public int getItemCount() {
        return AppCache.recommendedApps.size();
    }
}

/**
 * Fetches url as a string and turns every app element into an AppInfo holding name, url and image,
 * then stores the list according to xmlStage. Each successful stage queues the next URL, so the
 * stages run strictly in order. A failed request or any parse exception ends the chain and leaves
 * the later lists unchanged. Volley delivers responses on the main thread, which xmlStage and the
 * lists share with refreshTask.
 */
public void xmlParsingUsingVolley(String url) {

    StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                                .newInstance();
                        // Do not expand entities declared by the downloaded document
                        dbFactory.setExpandEntityReferences(false);
                        DocumentBuilder dBuilder = dbFactory
                                .newDocumentBuilder();
                        InputSource is = new InputSource();
                        // Volley has already decoded the body into a String, so it is parsed
                        // through a character stream rather than bytes.
                        is.setCharacterStream(new StringReader(response));
                        Document doc = dBuilder.parse(is);
                        NodeList nList = doc.getElementsByTagName("app");
                        ArrayList<AppInfo> tempList = new ArrayList<AppInfo>();
                        for (int temp = 0; temp < nList.getLength(); temp++) {
                            Node nNode = nList.item(temp);

                            // The cast holds because getElementsByTagName returns only element
                            // nodes.
                            Element eElement = (Element) nNode;
                            AppInfo appinfo = new AppInfo();
                            appinfo.setAppName(getTagValue("name", eElement));
                            appinfo.setAppUrl(getTagValue("url", eElement));
                            appinfo.setImgUrl(getTagValue("image",eElement));
                            tempList.add(appinfo);
                        }
                        switch (xmlStage) {
                            case 0:
                                // Stage 0 keeps every entry, unfiltered, for the exit dialog.
                                moreAppsList.clear();
                                moreAppsList.addAll(tempList);
                                // Incrementing before queuing the next request makes its response
                                // land in the next case.
                                xmlStage++;
                                xmlParsingUsingVolley(updateAppsUrl);
                                break;
                            case 1:
                                // The filtered entries become the recommendation row; refreshTask
                                // shows them on its next tick.
                                AppCache.recommendedApps.clear();
                                AppCache.recommendedApps.addAll(loadUndowloadedApp(tempList));
                                xmlStage++;
                                xmlParsingUsingVolley(newAppsUrl);
                                break;
                            case 2:
                                // Final stage: the filtered entries go to AppCache.appInfos and no
                                // further request is queued.
                                AppCache.appInfos.clear();
                                AppCache.appInfos.addAll
                                        (loadUndowloadedApp(tempList));
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            // Only timeouts and network errors are logged; no error retries the request or moves
            // on to the next stage.
            if (error instanceof TimeoutError
                    || error instanceof com.android.volley.NetworkError) {
                Log.e("Error", " Volley Paersing Error " + error.getMessage());
            }
        }
    });
    // Created once and reused by all three chained requests; onDestroy stops it.
    if (requestQueue == null) {
        requestQueue = Volley.newRequestQueue(MainScreen.this);
    }
    requestQueue.add(stringRequest);
}
    RequestQueue requestQueue;
    /**
     * Bound to the main looper so refreshTask can touch views directly.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Each tick, when online, either reveals the row and its heading once recommendations exist or
     * hides the section. When offline it leaves visibility untouched. It always reposts itself
     * 1000 ms later.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {

            if (isOnline) {
                if (AppCache.recommendedApps.size() > 0 && appAdapter != null) {
                    // This rebinds the visible rows on every tick while recommendations exist, so
                    // changes from stage 1 appear within about a second.
                    appAdapter.notifyDataSetChanged();
                    appRecyclerView.setItemViewCacheSize(AppCache.recommendedApps.size());
                    TextView moreAppsText = (TextView)findViewById(R.id.textShowMoreApps);
                    moreAppsText.setVisibility(View.VISIBLE);
                    RelativeLayout layout = (RelativeLayout)findViewById(R.id.moreAppLayout);
                    layout.setVisibility(View.VISIBLE);
                    appRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    RelativeLayout layout = (RelativeLayout)findViewById(R.id.moreAppLayout);
                    layout.setVisibility(View.GONE);
                }
            }
            uiHandler.postDelayed(this, 1000);
        }
    };

}
