/*
 * Lets the user pick two to twenty JPEG images from the device's external MediaStore and turns
 * them into frames for a GIF preview. LoadImagesTask scans the media table off the UI thread,
 * builds the images list with micro thumbnails, then attaches GalleryAdapter to the grid. Grid
 * taps flip each GalleryImage's selected flag and keep selectedPaths in step, and the adapter
 * draws check boxes from that flag. The done button runs PrepareGifTask, which decodes each
 * selected path at reduced size into CameraActivity.capturedFrames and then opens PreviewActivity
 * with the "local" extra.
 */
package com.midevex.gifcamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class FromLocalActivity extends Activity {
	
	private RelativeLayout					mainLayout;
	private RelativeLayout					headerLayout;
	private RelativeLayout					gridViewLayout;
	public int								screenWidth, screenHeight;
	private GalleryAdapter 					adapter = new GalleryAdapter();
	private ImageView						backButton, doneButton;
	private TextView						headingText;
	private GridView						gridView;
	private LinearLayout					bannerLayout;
	/**
	 * Static, so entries outlive the activity until the next onCreate clears them; tap order here
	 * becomes frame order in PrepareGifTask.
	 */
	public static ArrayList<String>			selectedPaths = new ArrayList<String>();
	private ProgressDialog					progressDialog;
	
	
	/**
	 * Filled on the background thread by getAllImagesWithPaths and then read on the UI thread; a
	 * grid position is an index into this list.
	 */
	public ArrayList<GalleryImage>		images = new ArrayList<GalleryImage>();
	public ArrayList<Bitmap>			frameBitmaps = new ArrayList<Bitmap>();
	
	/**
	 * Decodes in two passes, first reading only the bounds, then decoding with a power-of-two
	 * inSampleSize that keeps both sides at or above 100 px; returns null if the file cannot be
	 * opened, and PrepareGifTask adds the result as it comes.
	 */
	private Bitmap decodeSampledBitmap(File image) {
	    try{
	    	BitmapFactory.Options bounds = new BitmapFactory.Options();
		    bounds.inJustDecodeBounds = true;
		    BitmapFactory.decodeStream(new FileInputStream(image), null, bounds);
		 
		    // The new size we want to scale to
		    final int REQUIRED_SIZE = 100;
		 
		    // Find the correct scale value. It should be the power of 2.
		    int scale = 1;
		    // For a 4000x3000 image the loop doubles scale to 16 and stops there, because
		    // 4000/16/2 = 125 passes but 3000/16/2 = 93 does not; the decode then comes out at
		    // about 250x187.
		    while(bounds.outWidth / scale / 2 >= REQUIRED_SIZE && bounds.outHeight / scale / 2 >= REQUIRED_SIZE) 
		        scale *= 2;
		 
		    // Decode with inSampleSize
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inSampleSize = scale;
		    // A new stream is opened because the bounds pass already read the first one.
		    return BitmapFactory.decodeStream(new FileInputStream(image), null, options);
	    } 
	    catch (FileNotFoundException e){}
	    return null;
	}
	
	/**
	 * The thumbId argument is a MediaStore image _ID. The full media query only checks that at least
	 * one image exists, and null is returned when none does.
	 */
	public static Bitmap getThumb(ContentResolver cr, int thumbId)
	{
	    Bitmap pic = null;
	    Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,null,null,null,null);
	    if(cursor!=null && cursor.moveToFirst())
	    {
	        // A thumbId of 0, which getThumbId returns when no row matched, is passed on
	        // unchanged.
	        pic = MediaStore.Images.Thumbnails.getThumbnail(cr, thumbId, MediaStore.Images.Thumbnails.MICRO_KIND, null);            
	    }
	    cursor.close();
	    return pic;
	}
	
	/**
	 * Runs in LoadImagesTask.doInBackground; every image row costs two more queries, one for its
	 * _ID and one full-table query inside getThumb, and rows come in the provider's default order
	 * because no sort is given.
	 */
	public void getAllImagesWithPaths(){
		images.clear();
		 
		String[] projection = { MediaStore.Images.Media.BUCKET_ID,
		        MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA };
		String imagePath;
		Cursor cur = getContentResolver().query(
		        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
		        null, null);
		
		if (cur.moveToFirst()) {
		    do {

		        imagePath = cur
		                .getString(cur
		                        .getColumnIndex(MediaStore.Images.Media.DATA));
		        imagePath = new File(imagePath).getAbsolutePath();
		        // A case-sensitive substring test on the file name, so "photo.JPG" is skipped
		        // while "a.jpg.png" is kept.
		        if(new File(imagePath).getName().contains(".jpeg") || new File(imagePath).getName().contains(".jpg")){
			        int thumbId = getThumbId(getContentResolver(), imagePath);
			        // An exception here drops only this image, and the scan goes on with the next
			        // row.
			        try{
			        	GalleryImage image = new GalleryImage();
				        image.thumbnail = getThumb(getContentResolver(), thumbId);
				        image.path = imagePath;
				        images.add(image);
			        } catch(Exception e){
			        	e.printStackTrace();
			        }
		        }
		        
		    } while (cur.moveToNext());

		}

		cur.close();
	}
	
	/**
	 * Matches the DATA column exactly against the path and returns 0 when no row matches.
	 */
	public int getThumbId(ContentResolver cr, String imagePath)
	{
	    Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[]{MediaStore.Images.Media._ID},MediaStore.Images.Media.DATA+"=?",new String[]{imagePath},null);
	    int thumbId = 0;
	    if(cursor!=null && cursor.moveToFirst())
	    {
	        thumbId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
	    }
	    cursor.close();
	    return thumbId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_from_local);
		
		Display display = getWindowManager().getDefaultDisplay(); 
	    // All sizes below are raw pixels taken from the display width and height.
	    screenWidth = display.getWidth();
	    screenHeight = display.getHeight();
	    
	    mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
	    RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
	    mainLayout.setLayoutParams(p1);
	    
	    headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
	    RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(screenWidth, screenHeight / 10);
	    headerLayout.setLayoutParams(p2);
	    
	    backButton = (ImageView) findViewById(R.id.back_button);
	    // On a 1080 px wide screen the buttons are 1080/13 = 83 px square with 1080/20 = 54 px
	    // margins.
	    RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(screenWidth / 13, screenWidth / 13);
	    p3.addRule(RelativeLayout.CENTER_VERTICAL);
	    p3.setMargins(screenWidth / 20, screenWidth / 20, screenWidth / 20, screenWidth / 20);
	    backButton.setLayoutParams(p3);
	    
	    doneButton = (ImageView) findViewById(R.id.done_button);
	    // The copy constructor takes only width and height, so the alignment rules and margins are
	    // set again.
	    RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(backButton.getLayoutParams());
	    p4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    p4.addRule(RelativeLayout.CENTER_VERTICAL);
	    p4.setMargins(screenWidth / 20, screenWidth / 20, screenWidth / 20, screenWidth / 20);
	    doneButton.setLayoutParams(p4);
	    
	    headingText = (TextView) findViewById(R.id.fromlocal_heading);
	    
	    gridViewLayout = (RelativeLayout) findViewById(R.id.gridview_layout);
	    RelativeLayout.LayoutParams p5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    p5.addRule(RelativeLayout.BELOW, headerLayout.getId());
	    gridViewLayout.setLayoutParams(p5);
	    
	    bannerLayout = (LinearLayout) findViewById(R.id.banner);
	    RelativeLayout.LayoutParams p6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    p6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    bannerLayout.setLayoutParams(p6);
	    
	    gridView = (GridView) findViewById(R.id.gridview);
	    // Copies only the MATCH_PARENT size; the ABOVE rule is then added to the same params
	    // object the grid already holds.
	    RelativeLayout.LayoutParams p7 = new RelativeLayout.LayoutParams(gridViewLayout.getLayoutParams());
	    gridView.setLayoutParams(p7);
	    p7.addRule(RelativeLayout.ABOVE, bannerLayout.getId());
	    // One percent of the width, e.g. 10 px of spacing on a 1080 px screen.
	    gridView.setVerticalSpacing(screenWidth / 100);
	    gridView.setHorizontalSpacing(screenWidth / 100);
	    
	    new LoadImagesTask().execute();
	    
	    // Drops a selection left by an earlier instance; the load task never reads selectedPaths,
	    // so this can follow the execute call.
	    selectedPaths.clear();
	}
	

	/**
	 * Shows a non-cancelable dialog, loads every image in the background, attaches the adapter
	 * through the progress callback on the UI thread, then dismisses the dialog.
	 */
	class LoadImagesTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			getAllImagesWithPaths();
			// Called only after the full scan, so the adapter is attached once to the complete
			// list.
			publishProgress();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(FromLocalActivity.this);
			progressDialog.setMessage("Loading Images ...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
		
		protected void onProgressUpdate(Void... values) {
			
			gridView.setAdapter(adapter);
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Replaces the shared frame list with decoded frames of the current selection in selectedPaths
	 * order, then opens the preview.
	 */
	class PrepareGifTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// Cleared first so frames from an earlier run are not mixed in.
			CameraActivity.capturedFrames.clear();
			for(String path : selectedPaths){
				CameraActivity.capturedFrames.add(decodeSampledBitmap(new File(path)));
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			// The dialog is closed before PreviewActivity starts, so it does not stay on this
			// activity.
			progressDialog.cancel();
			Intent intent = new Intent(FromLocalActivity.this, PreviewActivity.class);
			intent.putExtra("activity", "local");
			startActivity(intent);
			super.onPostExecute(result);
		}
		
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(FromLocalActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Reading Files...");
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Fewer than two frames cannot form an animation, so the task is not started.
				if(selectedPaths.size() < 2){
					Toast.makeText(FromLocalActivity.this, "Please Select Minimum 2 frames to create gif", Toast.LENGTH_LONG).show();
				}
				else{
					new PrepareGifTask().execute();
				}
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
				GalleryImage image = images.get(pos);
				// Only the values 0 and 1 toggle; any other value leaves the tap without effect.
				if(image.selected == 0){
					// With 20 paths already chosen, further additions are refused, so the cap is
					// 20 frames.
					if(selectedPaths.size() > 19){
						Toast.makeText(FromLocalActivity.this, "Have Selected Maximum Frames", Toast.LENGTH_LONG).show();
						return;
					}
					image.selected = 1;
					selectedPaths.add(image.path);
					images.set(pos, image);
				} else if(image.selected == 1){
					image.selected = 0;
					images.set(pos, image);
					// Removes the first equal string, keeping selectedPaths matched to the flags.
					if(selectedPaths.contains(image.path)){
						selectedPaths.remove(image.path);
					}
				}
				else{
					return;
				}
				
				// Rebinds the visible cells so the check box images follow the new flags.
				adapter.notifyDataSetChanged();
			}
		});
		
		super.onStart();
	}
	
	/**
	 * Caches a cell's views in its tag, so recycled cells skip findViewById and re-sizing.
	 */
	class GalleryViewHolder{
		RelativeLayout container;
		ImageView thumbnail, checkBox;
	}
	
	class GalleryAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return images.size();
		}

		/**
		 * The click handler reads images by position, so getItem and getItemId are not relied on.
		 */
		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Sizes are applied only when a cell is inflated; on a 1080 px screen a cell is 270 px
		 * square and the thumbnail 240 px.
		 */
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			GalleryViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.grid_item, parent, false);
				holder = new GalleryViewHolder();

				holder.container = (RelativeLayout) convertView.findViewById(R.id.main_layout);
				int width = (screenWidth / 4);
				int height = (screenWidth / 4);
				RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(width, height);
				holder.container.setLayoutParams(p1);
				holder.container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageview);
				RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams((int)(screenWidth / 4.5), (int)(screenWidth / 4.5));
				holder.thumbnail.setLayoutParams(p2);
				
				holder.checkBox = (ImageView) convertView.findViewById(R.id.upperImage);
				RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams((int)(screenWidth / 4.5), (int)(screenWidth / 4.5));
				p3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				p3.setMargins(0, 0, 10, 0);
				holder.checkBox.setLayoutParams(p3);
				
				convertView.setTag(holder);
			} else {
				holder = (GalleryViewHolder) convertView.getTag();
			}

			GalleryImage image = images.get(index);
			
			holder.thumbnail.setImageBitmap(image.thumbnail);
			
			if(image.selected == 0){
				holder.checkBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp));
			}
			else if(image.selected == 1){
				holder.checkBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_box_black_24dp));
			}
			else{
				// For an unknown flag the check box keeps whatever image the recycled cell last
				// showed.
				return convertView;
			}
			
			// Shrinks the check box on every bind from the 240 px set at inflation to 1080/15 = 72
			// px on a 1080 px screen.
			holder.checkBox.getLayoutParams().width = screenWidth / 15;
			holder.checkBox.getLayoutParams().height = screenWidth / 15;
			
			return convertView;
		}
		
	}
}
