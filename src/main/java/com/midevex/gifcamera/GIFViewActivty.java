/*
 * Lists the files in MainScreen.gifFolder as a grid of small thumbnails and opens
 * FinalScreenActivity with the path of the tapped file. onCreate sizes the header, back button and
 * grid from the screen's pixel width, and each onStart builds a new AlbumAdapter that decodes
 * every file in the folder on the UI thread. The adapter fills thumbnails and albumPaths together,
 * so one index refers to the same file in both, which the click handler relies on. Network state
 * is read once in onCreate, and onResume shows a banner ad only if it was connected then.
 */
package com.midevex.gifcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class GIFViewActivty extends Activity {
	
	RelativeLayout bannerSpace;
	FrameLayout bannerFrame;
	/**
	 * Any exception is swallowed, so a missing view or ad failure just leaves the screen without a
	 * banner.
	 */
	private void showBanner(){
		try {
			RelativeLayout space = (RelativeLayout)findViewById(R.id.bannerspace);
			// The spacer gets a height of 5 dp, converted to pixels by SpalshActivity.dpToPx.
			space.getLayoutParams().height = SpalshActivity.dpToPx(5);
			
			LinearLayout banner = (LinearLayout)findViewById(R.id.bannerlinear);
			banner.setVisibility(View.VISIBLE);
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(getResources().getString(R.string.banner_ad_id));
			FrameLayout frame = (FrameLayout)findViewById(R.id.banner);
			// onResume calls this method on every resume while connected, so each call replaces
			// the AdView in the frame.
			frame.removeAllViews();
			frame.addView(adView);
			
			AdRequest adrequest = new AdRequest.Builder().build();
			adView.loadAd(adrequest);
		} catch (Exception e) {}
	}
	
	private RelativeLayout					headerLayout;
	private RelativeLayout					gridViewLayout;
	private int								screenWidth, screenHeight;
	private GridView						gridView;
	private ImageView						backButton;
	private TextView						albumHeading;
	ArrayList<Bitmap>						thumbnails = new ArrayList<Bitmap>();
	/**
	 * Static and index-aligned with thumbnails; the grid click handler looks paths up here by
	 * position.
	 */
	static ArrayList<String>				albumPaths = new ArrayList<String>();
	ConnectionDetector networkChecker;
	boolean connected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gifview_activty);
		
		Display display = getWindowManager().getDefaultDisplay(); 
	    screenWidth = display.getWidth();
	    screenHeight = display.getHeight();
	    
	    networkChecker = new ConnectionDetector(this);
	    // Sampled only here, so a later change in connectivity does not affect whether banners are
	    // shown in this instance.
	    connected = networkChecker.isConnectingToInternet();
	    
	    headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
	    RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(screenWidth, screenHeight / 10);
	    headerLayout.setLayoutParams(p1);
	    
	    bannerFrame = (FrameLayout)findViewById(R.id.banner1);
	    bannerSpace = (RelativeLayout) findViewById(R.id.bannerspace);
	    
	    backButton = (ImageView) findViewById(R.id.back_button);
	    RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(screenWidth / 13, screenWidth / 13);
	    p2.addRule(RelativeLayout.CENTER_VERTICAL);
	    p2.setMargins(screenWidth / 20, screenWidth / 20, screenWidth / 20, screenWidth / 20);
	    backButton.setLayoutParams(p2);
	    
	    albumHeading = (TextView) findViewById(R.id.album_header);
	    
	    gridViewLayout = (RelativeLayout) findViewById(R.id.gridview_layout);
	    RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    p3.addRule(RelativeLayout.BELOW, headerLayout.getId());
	    // Keeps the grid between the header and the banner spacer.
	    p3.addRule(RelativeLayout.ABOVE, bannerSpace.getId());
	    gridViewLayout.setLayoutParams(p3);
	    
	    gridView = (GridView) findViewById(R.id.gridview);
	    // Copies only the MATCH_PARENT width and height from the container, not its rules.
	    RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(gridViewLayout.getLayoutParams());
	    gridView.setLayoutParams(p4);
	}
	
	public class AlbumViewHolder{
		private ImageView thumbnail;
		private RelativeLayout container;
	}
	
	class AlbumAdapter extends BaseAdapter{
		
		/**
		 * Clearing both lists first stops a repeated onStart from adding every file twice.
		 */
		public AlbumAdapter() {
			thumbnails.clear();
			albumPaths.clear();
			// listFiles returns null if gifFolder does not exist or cannot be read; the album is
			// then empty.
			File[] files = MainScreen.gifFolder.listFiles();
			for(File image : files == null ? new File[0] : files){
				try{
					InputStream ims = new FileInputStream(image.getAbsolutePath());
					Bitmap original = BitmapFactory.decodeStream(ims);
					ims.close();
					// Every file is scaled to a fixed 64x100 regardless of aspect ratio; if
					// decoding gives null, this call throws and the file is skipped before either
					// list grows, keeping them aligned.
					Bitmap scaled = Bitmap.createScaledBitmap(original, 64, 100, false);
					thumbnails.add(scaled);
					albumPaths.add(image.getAbsolutePath());
					Log.e("", "");
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			// Shows a notice when nothing could be decoded, including when the folder is missing.
			if(thumbnails.size() == 0){
				Toast.makeText(GIFViewActivty.this, "There is no files in Album!", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public int getCount() {
			return thumbnails.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			AlbumViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.view_item, parent, false);
				holder = new AlbumViewHolder();

				holder.container = (RelativeLayout) convertView.findViewById(R.id.main_layout);
				// Cells are half the screen width, e.g. 540 px with 1080/50 = 21 px thumbnail
				// margins on a 1080 px screen.
				RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(screenWidth / 2, screenWidth / 2);
				holder.container.setLayoutParams(p1);
				holder.container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageview);
				RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(screenWidth / 2, screenWidth / 2);
				p2.setMargins(screenWidth / 50, screenWidth / 50, screenWidth / 50, screenWidth / 50);
				holder.thumbnail.setLayoutParams(p2);
				
				convertView.setTag(holder);
			} else {
				holder = (AlbumViewHolder) convertView.getTag();
			}
			
			holder.thumbnail.setImageBitmap(thumbnails.get(index));
			
			return convertView;
		}
	}
	
	@Override
	protected void onResume() {
		// Uses the flag set in onCreate; showBanner replaces the AdView on each such resume.
		if(connected){
			showBanner();
		}
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// A new adapter on each start rereads the folder, so files saved while this screen was
		// hidden show up on return.
		gridView.setAdapter(new AlbumAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
				Intent i = new Intent(GIFViewActivty.this, FinalScreenActivity.class);
				// pos indexes albumPaths directly, which works because the adapter's count comes
				// from thumbnails, filled in step with it.
				i.putExtra("path", albumPaths.get(pos));
				startActivity(i);
			}
		});
		
		super.onStart();
	}
}
