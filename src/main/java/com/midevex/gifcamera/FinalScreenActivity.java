/*
 * Shows a saved GIF named by the "path" extra and lets the user share it, delete it, or browse a
 * list of promoted apps. onCreate asks the package manager which activities accept an image send
 * and keeps those whose labels match a short list of preferred names. It builds a grid from them
 * that ends with a "More" entry, and every entry shares a FileProvider URI for the file. When a
 * connection is found at creation it loads a banner ad and posts adsCheckTask, which polls the
 * shared AppCache.appInfos once a second and attaches RecyclerAppAdapter once that list exists.
 * onResume and onActivityResult refresh that list, and both adapters size their views from the
 * screen width read in onCreate.
 */
package com.midevex.gifcamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FinalScreenActivity extends AppCompatActivity {

    RelativeLayout imageLayout;
    TextView shareToAppsText, moreAppsText;

    /**
     * Screen size in pixels, read in onCreate; baseWidth copies screenWidth and is used by the
     * promoted-app holders, so it must be set before any holder is built.
     */
    int screenHeight, screenWidth, baseHeight, baseWidth;

    RecyclerAppAdapter appAdapter;
    RecyclerView appRecycler;

    /**
     * Targets shown in the share grid. "More" is added first and every matched app is inserted
     * before it, so it always sits at the last index, which the grid's click handler relies on.
     */
    ArrayList<ShareTarget> shareTargets = new ArrayList<ShareTarget>();
    /**
     * Starts as the preferred app names; installedApps then replaces them with the lowercased
     * labels that matched, one per matching activity, in package-manager order.
     */
    List<String> targetNames = new ArrayList<String>();
    List<String> matchedAppNames;
    /**
     * Icons kept in the same order as the matched labels, so index i belongs to name i of
     * targetNames after installedApps runs; filled only by installedApps, which onCreate calls
     * once.
     */
    List<Drawable> targetIcons = new ArrayList<Drawable>();
    private GifImageView gifView;
    Toolbar toolbar;

    String path;
    GridView shareGrid;
    Context context;
    /**
     * Read once in onCreate and not rechecked; it gates the banner, the promoted list and the
     * polling task's work.
     */
    boolean connected;
    Bitmap bitmap;
    ConnectionDetector connectionDetector;
    Handler handler = new Handler();
    /**
     * Count of polls that found AppCache.appInfos null; reset to zero when it reaches 25.
     */
    public int retryCount = 0;

    /**
     * Reveals the banner container, shrinks the spacer to 5 dp, then builds a standard banner
     * AdView with the unit id from resources and starts its request. Any exception while finding
     * views or building the ad is caught and dropped, so the screen still opens without the
     * banner.
     */
    private void loadBannerAd() {
        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.banner_lay_shareLayout);
            layout.setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.share_space)).getLayoutParams().height = SpalshActivity.dpToPx(5);
            AdView adView = new AdView(this);
            adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
            adView.setAdUnitId(getResources().getString(R.string.banner_ad_id));
            ((FrameLayout) findViewById(R.id.bannerShare)).addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the preferred names that equal, ignoring case, the label of an activity able to handle
     * shareIntent, and records that activity's icon alongside. Each matching activity adds its own
     * entry, so two activities labelled "Gmail" give two entries, and the result follows the
     * query's order, not the preferred list's. Example: if only WhatsApp and Gmail match,
     * targetNames ends as the two lowercased labels in query order and targetIcons holds their
     * icons at the same indexes.
     */
    public void installedApps(Intent shareIntent) {
        matchedAppNames = new ArrayList<String>();

        List<ResolveInfo> shareActivities = getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo info : shareActivities) {
            String name = info.activityInfo.loadLabel(getPackageManager()).toString();
            name = name.toLowerCase();

            for (String targetName : targetNames) {
                if (targetName.equalsIgnoreCase(name)) {
                    matchedAppNames.add(name);
                    Drawable icon = info.loadIcon(getPackageManager());
                    targetIcons.add(icon);
                }
            }
            Log.e("Size ", " Size ===" + shareActivities.size() + "    name  " + name);

        }
        // Replacing the list in place lets onCreate loop over just the installed matches.
        targetNames.clear();
        targetNames.addAll(matchedAppNames);
    }

    /**
     * Runs when an activity started from here returns, such as the page opened from the promoted
     * list. It reloads the installed apps, rebuilds the promoted list from
     * MainScreen.loadUndowloadedApp, and redraws the list if an adapter is attached.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppCache.installedApps = MainScreen.getInstalledApps();
        // The copy is taken before the clear; passing AppCache.appInfos itself would hand the
        // helper a list already emptied on the next line.
        ArrayList<AppInfo> previousList = new ArrayList<>();
        previousList.addAll(AppCache.appInfos);
        AppCache.appInfos.clear();
        AppCache.appInfos.addAll(MainScreen.loadUndowloadedApp(previousList));

        if (appAdapter != null) {
            appAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_layout);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        baseWidth = screenWidth;
        baseHeight = screenHeight;

        connectionDetector = new ConnectionDetector(this);
        connected = connectionDetector.isConnectingToInternet();

        if(connected){
            loadBannerAd();
        }

        imageLayout = findViewById(R.id.image_layout);
        gifView = (GifImageView) findViewById(R.id.saved_image);
        shareToAppsText = findViewById(R.id.share_to_apps_text);
        context = this;
        shareGrid = findViewById(R.id.share_grid);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder
                (getResources().getString(R.string.share));
        getSupportActionBar().setTitle(spannableStringBuilder);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inSampleSize = 3;

        // The caller must supply the GIF's file path in the "path" extra; delete and both share
        // paths reuse this value.
        path = getIntent().getExtras().getString("path");
        bitmap = BitmapFactory.decodeFile(path);

        appRecycler = (RecyclerView) findViewById(R.id.appgrid);
        appRecycler.setHasFixedSize(true);
        appRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), 1));

        // Shown early when connected, but the onResume that follows onCreate hides it again
        // because appAdapter is still null; adsCheckTask shows it once data is there.
        moreAppsText = (TextView) findViewById(R.id.moreappstext);
        if (connected) {
            moreAppsText.setText("More Apps [Ads]:-");
            appRecycler.setVisibility(View.VISIBLE);
            moreAppsText.setVisibility(View.VISIBLE);
        }

        // The first poll runs one second after creation and reposts itself until it finishes.
        handler.postDelayed(adsCheckTask, 1000);




        // Example: on a 1080 x 1920 screen the preview box is 960 px high and the GIF view 720 px
        // wide.
        imageLayout.getLayoutParams().height = screenHeight / 2;
        gifView.getLayoutParams().width = (int) (screenWidth / 1.5);

        // The "More" entry has no package name and opens the full system chooser.
        ShareTarget shareTarget = new ShareTarget();
        shareTarget.setAppName("More");
        shareTarget.setIcon(getResources().getDrawable(R.drawable.share_all));

        shareTargets.add(shareTarget);

        targetNames.add("Pinterest");
        targetNames.add("Facebook");
        targetNames.add("LinkedIn");
        targetNames.add("WhatsApp");
        targetNames.add("Instagram");
        targetNames.add("Gmail");

        // Extras play no part in resolving activities, so only the send action and image type
        // decide which apps are found here.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri screenshotUri = Uri.parse("android.resource://"+getApplicationContext().getPackageName() +"/drawable/" + "nscrollimage1");
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        // The same query runs again inside installedApps; this list is used below to find every
        // activity whose label begins with a matched name.
        List<ResolveInfo> shareActivities = getPackageManager().queryIntentActivities(shareIntent, 0);
        installedApps(shareIntent);

        // For each matched name, every activity whose lowercased label starts with it becomes a
        // target, all taking icon i from installedApps. Example: matches "whatsapp" and "gmail"
        // with one activity each give WhatsApp, Gmail, More.
        for (int i = 0; i < targetNames.size(); i++) {
            for (ResolveInfo info : shareActivities) {
                String name = info.activityInfo.loadLabel(getPackageManager()).toString();
                name = name.toLowerCase();
                if (name.startsWith(targetNames.get(i).toLowerCase())) {
                    ShareTarget target = new ShareTarget();
                    target.setAppName(info.activityInfo.loadLabel(getPackageManager()).toString());
                    target.setPackName(info.activityInfo.packageName);
                    target.setIcon(targetIcons.get(i));
                    // insert before the "More" entry so it stays last
                    shareTargets.add(shareTargets.size() - 1, target);
                }
            }
            // Counts targets without "More". The check runs only after all of a name's activities
            // are added, so a name matching several activities can take the count past six before
            // the loop stops.
            if ((shareTargets.size() - 1) >= 6) {
                break;

            }
        }

        // The adapter holds this same list object, so the order built above is the grid order.
        ShareTargetAdapter adapter = new ShareTargetAdapter(getApplicationContext(), shareTargets);
        shareGrid.setAdapter(adapter);


        // If the file can't be read as a GIF the IOException is printed and the view receives a
        // null drawable, leaving it empty; otherwise the animation plays 20 loops.
        GifDrawable image = null;
        try {
            image = new GifDrawable(path);
            image.setLoopCount(20);
        } catch (IOException e) {
            e.printStackTrace();
        }

        gifView.setImageDrawable(image);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.share_menu, menu);
        return true;
    }

    /**
     * Only the delete item is handled here, behind a confirmation dialog; every item still returns
     * the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Do you want Delete?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // After deleting, the path is sent to the media scanner so the media
                            // store catches up with the removal, then passed to Albums.update, and
                            // the screen closes since nothing remains to show or share.
                            File file = new File(path);
                            file.delete();

                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                            Albums.update(path, true);
                            finish();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Grid adapter over shareTargets, where the last index is the "More" entry built in onCreate.
     */
    public class ShareTargetAdapter extends BaseAdapter {
        Context context;
        ArrayList<ShareTarget> items;
        LayoutInflater inflater;

        public ShareTargetAdapter(Context context, ArrayList<ShareTarget> items) {
            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a fresh item on every call without reusing convertView, so the holder is only a
         * local grouping. Icons are square at a seventh of the screen width, 154 px on a 1080 px
         * screen.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ShareTargetViewHolder viewHolder = new ShareTargetViewHolder();
            convertView = inflater.inflate(R.layout.item_layout, null);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.shareicon);
            viewHolder.labelText = (TextView) convertView.findViewById(R.id.appnametv);

            viewHolder.iconView.getLayoutParams().height = screenWidth / 7;
            viewHolder.iconView.getLayoutParams().width = screenWidth / 7;

            viewHolder.iconView.setImageDrawable(items.get(position).getIcon());
            viewHolder.labelText.setText(items.get(position).getAppName());
            viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap builds a new send intent carrying a FileProvider content URI for
                    // the GIF and a text line with a store link made from this app's package name.
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    Uri contentUri = FileProvider.getUriForFile(FinalScreenActivity.this,
                            "com.midevex.gifcamera.provider", new File(path));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Try this app : https://play.google.com/store/apps/details?id="+getPackageName());
                    // The last position is "More", which gets the unrestricted chooser; every
                    // other entry pins the intent to its package and adds the read grant so that
                    // app can open the content URI.
                    if (position == items.size() - 1) {
                        startActivity(Intent.createChooser(shareIntent, "share image using " + items.get(position).getAppName()));
                    } else {
                        shareIntent.setPackage(items.get(position).getPackName());
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, "share image using " + items.get(position).getAppName()));
                    }
                }
            });

            return convertView;
        }

        class ShareTargetViewHolder {
            ImageView iconView;
            TextView labelText;
        }
    }

    /**
     * Holder for one grid entry; packName stays null for the "More" entry.
     */
    public class ShareTarget {
        String appName;
        String packName;
        Drawable icon;

        public String getAppName() {
            return appName;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getPackName() {
            return packName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public void setPackName(String packName) {
            this.packName = packName;
        }
    }

    // Checks once a second until the promoted app list is available; gives up after 25 tries
    private final Runnable adsCheckTask = new Runnable() {
        @Override
        public void run() {
            // When the list exists, a new adapter is attached only if connected; offline, nothing
            // is reposted, so polling ends with the list hidden. removeCallbacks drops any pending
            // post of this task.
            if (AppCache.appInfos != null) {
                Log.e("Info", "In Runnable " + retryCount);
                if (connected) {
                    appAdapter = new RecyclerAppAdapter();
                    appRecycler.setAdapter(appAdapter);
                    appRecycler.setVisibility(View.VISIBLE);
                    moreAppsText.setVisibility(View.VISIBLE);
                    moreAppsText.setText("More Apps [Ads]:-");
                    handler.removeCallbacks(adsCheckTask);
                }
            } else {
                // Example: while the list stays null, checks at 1 s through 24 s repost; the 25th
                // null check, near 25 s, resets the counter, hides the list and stops.
                retryCount++;
                if (retryCount == 25) {
                    retryCount = 0;
                    appRecycler.setVisibility(View.GONE);
                    handler.removeCallbacks(adsCheckTask);
                    return;
                }
                handler.postDelayed(adsCheckTask, 1000);
            }
        }
    };

    /**
     * Shows the promoted list only when it has entries, the device was connected at creation and
     * the polling task has attached the adapter; otherwise list and heading are hidden.
     * AppCache.appInfos must be non-null here since its size is read directly.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppCache.appInfos.size() > 0 && connected && appAdapter != null) {
            appAdapter.notifyDataSetChanged();
            appRecycler.setVisibility(View.VISIBLE);
            moreAppsText.setVisibility(View.VISIBLE);
            moreAppsText.setText("More Apps  [Ads]:-");

        } else {
            appRecycler.setVisibility(View.GONE);
            moreAppsText.setVisibility(View.GONE);
        }
    }

    /**
     * Reads AppCache.appInfos on every call, so changes made by onActivityResult appear after
     * notifyDataSetChanged.
     */
    private class RecyclerAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return AppCache.appInfos.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Even positions give type 0 and odd give type 2, so rows alternate between layout1
            // and layout2; positions 0, 1, 2 give 0, 2, 0.
            return (position % 2) * 2;
        }

        /**
         * getItemViewType yields only 0 or 2, so the null return is not reached for this adapter's
         * own types.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case 0:
                    view = View.inflate(getApplicationContext(), R.layout.layout1, null);
                    return new AppViewHolder(view);
                case 2:
                    view = View.inflate(getApplicationContext(), R.layout.layout2, null);
                    return new AltAppViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AppInfo appInfo = AppCache.appInfos.get(position);
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0:
                    AppViewHolder appViewHolder = (AppViewHolder) holder;
                    appViewHolder.nameView.setText(appInfo.getAppName());
                    appViewHolder.labelView.setText(appInfo.getAppName());
                    Glide.with(getApplicationContext()).load(appInfo.getImgUrl()).placeholder(R.drawable.ic_stub).into(appViewHolder.iconView);
                    ((AppViewHolder) holder).installButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent appInstallIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppCache.appInfos.get(position).getAppUrl()));
                            startActivity(appInstallIntent);
                        }
                    });
                    break;
                case 2:
                    AltAppViewHolder altAppViewHolder = (AltAppViewHolder) holder;
                    altAppViewHolder.nameView.setText(appInfo.getAppName());
                    altAppViewHolder.labelView.setText(appInfo.getAppName());
                    Glide.with(getApplicationContext()).load(appInfo.getImgUrl()).placeholder(R.drawable.ic_stub).into(altAppViewHolder.iconView);
                    ((AltAppViewHolder) holder).installButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent appInstallIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppCache.appInfos.get(position).getAppUrl()));
                            startActivity(appInstallIntent);
                        }
                    });
                    break;
            }
        }

        /**
         * Sizes are fractions of baseWidth: on a 1080 px screen the row is 990 x 360 px, the icon
         * 308 px square and the button 98 px high.
         */
        class AppViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout parentLayout;
            ImageView iconView;
            TextView nameView, labelView;
            Button installButton;

            public AppViewHolder(View itemView) {
                super(itemView);
                parentLayout = (RelativeLayout) itemView.findViewById(R.id.parent_layout);
                parentLayout.getLayoutParams().width = baseWidth - baseWidth / 12;
                parentLayout.getLayoutParams().height = baseWidth / 3;
                nameView = (TextView) itemView.findViewById(R.id.app_name);
                labelView = (TextView) itemView.findViewById(R.id.app_label);
                iconView = (ImageView) itemView.findViewById(R.id.app_icon);
                iconView.getLayoutParams().height = (int) (baseWidth / 3.5f);
                iconView.getLayoutParams().width = (int) (baseWidth / 3.5f);
                installButton = (Button) itemView.findViewById(R.id.install_button);
                installButton.getLayoutParams().height = baseWidth / 11;
            }
        }

        /**
         * Same fields and sizing as AppViewHolder, bound to layout2's views for odd rows.
         */
        class AltAppViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout parentLayout;
            ImageView iconView;
            TextView nameView, labelView;
            Button installButton;

            public AltAppViewHolder(View itemView) {
                super(itemView);
                parentLayout = (RelativeLayout) itemView.findViewById(R.id.parent_layout);
                parentLayout.getLayoutParams().width = baseWidth - baseWidth / 12;
                parentLayout.getLayoutParams().height = baseWidth / 3;
                nameView = (TextView) itemView.findViewById(R.id.app_name);
                labelView = (TextView) itemView.findViewById(R.id.app_label);
                iconView = (ImageView) itemView.findViewById(R.id.app_icon);
                iconView.getLayoutParams().height = (int) (baseWidth / 3.5f);
                iconView.getLayoutParams().width = (int) (baseWidth / 3.5f);
                installButton = (Button) itemView.findViewById(R.id.install_button);
                installButton.getLayoutParams().height = baseWidth / 11;
            }
        }
    }
}
