/*
 * Plays the frames held in CameraActivity.capturedFrames as a looping preview, lists them as
 * checkable thumbnails, and saves the kept ones as a GIF. onStart copies the static frames into
 * frames and marks every one checked, keyed by file path when source is "local" or by a fresh
 * camera id otherwise; frames and its key list (localPaths or cameraIndices) always keep the same
 * length and order. Tapping a thumbnail removes or reinserts its frame, frameAnimator replays
 * frames on the main-thread handler at frameRate, and the seek bar changes frameRate. SaveGifTask
 * encodes frames off the UI thread into MainScreen.gifFolder and then returns to MainScreen.
 */
package com.midevex.gifcamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PreviewActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Every post of frameAnimator goes through this handler, so removeCallbacks on it stops the
	 * loop.
	 */
	private Handler handler = new Handler();

	private RelativeLayout mainLayout;
	private RelativeLayout headerLayout;
	private RelativeLayout sequenceLayout;

	private ImageView animationView;

	private int screenWidth, screenHeight;
	/**
	 * frameIndex is the next position in frames to show; frameRate is frames per second, starting
	 * at 16, which gives 62 ms per frame.
	 */
	private int frameIndex = 0, frameRate = 16;

	/**
	 * Frames currently kept, in play order; this is what the animation shows and what gets saved.
	 */
	private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	/**
	 * Path keys of the kept frames for the local source, parallel to frames: position i in both
	 * lists is the same frame.
	 */
	private ArrayList<String> localPaths = new ArrayList<String>();
	/**
	 * Camera ids of the kept frames for the camera source, parallel to frames in the same way.
	 */
	private ArrayList<Integer> cameraIndices = new ArrayList<Integer>();
	/**
	 * One flag per entry of CameraActivity.capturedFrames, by position; true while that thumbnail
	 * is checked.
	 */
	ArrayList<Boolean> checked = new ArrayList<Boolean>();

	private SeekBar framerateBar;
	private TextView framerateText;

	private ProgressDialog progressDialog;
	/**
	 * Opened anew for each save in SaveGifTask; being static, it is shared by every instance of
	 * this activity.
	 */
	static FileOutputStream gifStream =null;

	private String source;

	private ImageView backButton, saveButton;
	private HorizontalListView sequenceList;
	/**
	 * Camera ids are handed out from here and keep increasing across onStart calls without reset,
	 * so an instance never reuses an id.
	 */
	private int nextCameraId = 50;
	TextView headerText;

	/**
	 * Inserts a row into the external images table of MediaStore naming the file by path, with GIF
	 * MIME type and the current time as date taken.
	 */
	public static void addImageToGallery(final String filePath,
			final Context context) {

		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
		values.put(MediaStore.MediaColumns.DATA, filePath);
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
	}

	/**
	 * Maps seek bar progress to a rate with integer division: progress 50 gives 1000 / 100 = 10,
	 * progress 99 gives 1980 / 100 = 19.
	 */
	public int framerateByPercentage(int percentage) {
		return (20 * percentage) / 100;
	}

	/**
	 * Supplies the thumbnail strip; positions match both CameraActivity.capturedFrames and
	 * checked, so the two must be the same size.
	 */
	class FrameAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return checked.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		/**
		 * Reuses convertView through its ViewHolder, so the sizing below runs only when a row is
		 * first inflated.
		 */
		@Override
		public View getView(int index, View convertView, ViewGroup group) {

			ViewHolder holder = null;

			if (convertView == null) {

				convertView = getLayoutInflater().inflate(R.layout.item, group,
						false);
				holder = new ViewHolder();

				holder.container = (RelativeLayout) convertView
						.findViewById(R.id.main_layout);
				// Each thumbnail takes the strip width divided by 3.3, so about three fit across;
				// sequenceLayout must already have been sized in onCreate.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						(int) (sequenceLayout.getLayoutParams().width / 3.3),
						sequenceLayout.getLayoutParams().height);
				holder.container.setLayoutParams(params);
				holder.container.setGravity(Gravity.CENTER);

				holder.image = (ImageView) convertView
						.findViewById(R.id.seq_image);
				params = new RelativeLayout.LayoutParams(holder.container.getLayoutParams());
				holder.image.setLayoutParams(params);

				holder.checkBox = (ImageView) convertView
						.findViewById(R.id.check_box);
				holder.checkBox.getLayoutParams().width = screenWidth / 10;
				holder.checkBox.getLayoutParams().height = screenWidth / 10;

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Bitmap and check icon are set on every bind, because a recycled row still shows the
			// previous position's picture and state.
			holder.image.setImageBitmap(CameraActivity.capturedFrames
					.get(index));
			if (checked.get(index))
				holder.checkBox
						.setImageResource(R.drawable.ic_check_box_black_24dp);
			else
				holder.checkBox
						.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);

			return convertView;
		}
	}

	/**
	 * Encodes the given frames into an in-memory GIF with a delay of 1000 / frameRate ms per
	 * frame, e.g. 62 ms at 16 fps; frameRate must not be zero.
	 */
	public byte[] generateGIF(ArrayList<Bitmap> frames, int frameRate) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		GifEncoder encoder = new GifEncoder();
		encoder.setDelay(1000 / frameRate);
		encoder.start(bos);

		for (Bitmap bitmap : frames) {
			encoder.addFrame(bitmap);
		}
		encoder.finish();

		return bos.toByteArray();
	}

	/**
	 * Integer division: 16 fps gives 62 ms. onProgressChanged keeps frameRate at least 1, so this
	 * never divides by zero.
	 */
	public int getMilliseconds(int fps) {
		return 1000 / fps;
	}

	/**
	 * Inverse of framerateByPercentage, used only to place the seek bar: 16 gives 1600 / 20 = 80.
	 * Moving the bar to 80 afterwards yields 16 + 1 = 17.
	 */
	public float getPercentage(int value) {
		return (value * 100) / 20;
	}

	@Override
	public void onBackPressed() {

		// Stops the animation before leaving; CLEAR_TOP brings an existing MainScreen forward and
		// closes the activities above it, then super finishes this one.
		handler.removeCallbacks(frameAnimator);
		Intent i = new Intent(PreviewActivity.this, MainScreen.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PreviewActivity.this.startActivity(i);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_preview);

		Display display = getWindowManager().getDefaultDisplay();
		// Decides in onStart and in the click handler whether frames are keyed by path ("local")
		// or by camera id.
		source = getIntent().getStringExtra("activity");

		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				screenWidth, screenHeight);
		mainLayout.setLayoutParams(params);

		headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
		params = new RelativeLayout.LayoutParams(screenWidth,
				screenHeight / 10);
		headerLayout.setLayoutParams(params);

		backButton = (ImageView) findViewById(R.id.back_button);
		params = new RelativeLayout.LayoutParams(screenWidth / 13,
				screenWidth / 13);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins(screenWidth / 20, screenWidth / 20, screenWidth / 20,
				screenWidth / 20);
		backButton.setLayoutParams(params);

		saveButton = (ImageView) findViewById(R.id.save_button);
		// The save button copies the back button's size, so backButton must be sized first.
		params = new RelativeLayout.LayoutParams(
				backButton.getLayoutParams().width,
				backButton.getLayoutParams().height);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins(screenWidth / 20, screenWidth / 20, screenWidth / 20,
				screenWidth / 20);
		saveButton.setLayoutParams(params);
		headerText = (TextView) findViewById(R.id.preview_header);

		animationView = (ImageView) findViewById(R.id.animation_view);
		params = new RelativeLayout.LayoutParams(screenWidth,
				screenHeight / 2);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.topMargin = screenWidth / 5;
		animationView.setLayoutParams(params);

		sequenceLayout = (RelativeLayout) findViewById(R.id.sequence_layout);

		params = new RelativeLayout.LayoutParams(screenWidth,
				(int) (screenHeight / 4.5));
		params.topMargin = screenWidth / 50;
		params.addRule(RelativeLayout.BELOW, animationView.getId());
		sequenceLayout.setLayoutParams(params);

		sequenceList = (HorizontalListView) findViewById(R.id.sequence_images);
		// The list copies the strip's size, which FrameAdapter later reads to size each thumbnail.
		params = new RelativeLayout.LayoutParams(
				sequenceLayout.getLayoutParams());
		sequenceList.setLayoutParams(params);
		sequenceList.setDividerWidth(screenWidth / 100);

		framerateText = (TextView) findViewById(R.id.framerate_text);
		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, sequenceLayout.getId());
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		framerateText.setLayoutParams(params);

		// Needs framerateText to have been found above, since it writes into it.
		updateTextFrameRate(frameRate);

		framerateBar = (SeekBar) findViewById(R.id.framerate_bar);
		params = new RelativeLayout.LayoutParams((int) (screenWidth / 1.1),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, framerateText.getId());
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		framerateBar.setLayoutParams(params);

		// Set before the listener is attached, so this call does not reach onProgressChanged and
		// frameRate stays 16.
		framerateBar.setProgress((int) getPercentage(frameRate));
		framerateBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Adding 1 keeps the rate above zero at progress 0; frameAnimator picks up the new value
		// on its next tick.
		frameRate = framerateByPercentage(progress) + 1;
		updateTextFrameRate(frameRate);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {

		// Rebuilds every list from the static capture on each start, so earlier unchecking is
		// discarded and all frames begin checked again.
		frames.clear();
		localPaths.clear();
		cameraIndices.clear();
		CameraActivity.frameNumbers.clear();
		checked.clear();

		if (source.equals("local")) {

			// Local source: each frame is keyed by the path at the same position in
			// FromLocalActivity.selectedPaths; lookups below use indexOf, so a path listed twice
			// resolves to its first position.
			for (Bitmap bitmap : CameraActivity.capturedFrames) {
				frames.add(bitmap);
				checked.add(true);
			}

			for (String path : FromLocalActivity.selectedPaths) {
				localPaths.add(path);
			}

		} else {

			// Camera source: each frame gets a new id, stored both in cameraIndices (kept frames)
			// and in CameraActivity.frameNumbers (all frames, by position).
			for (Bitmap bitmap : CameraActivity.capturedFrames) {
				frames.add(bitmap);
				cameraIndices.add(nextCameraId);
				CameraActivity.frameNumbers.add(nextCameraId);
				nextCameraId++;
				checked.add(true);
			}
		}

		sequenceList.setAdapter(new FrameAdapter());
		sequenceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index,
					long id) {

				ImageView image = (ImageView) view.findViewById(R.id.check_box);

				// Unchecking finds the key's position in the kept-key list, removes that position
				// from frames, then removes the key itself.
				if (checked.get(index)) {

					image.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
					checked.set(index, false);

					if (source.equals("local")) {
						// Nothing to remove when the key is not among the kept frames.
						if (!localPaths
								.contains(FromLocalActivity.selectedPaths
										.get(index)))
							return;
						frames.remove(localPaths
								.indexOf(FromLocalActivity.selectedPaths
										.get(index)));
						localPaths.remove(FromLocalActivity.selectedPaths
								.get(index));
					} else {
						if (!cameraIndices
								.contains(CameraActivity.frameNumbers
										.get(index)))
							return;
						frames.remove(cameraIndices
								.indexOf(CameraActivity.frameNumbers
										.get(index)));
						// frameNumbers.get returns an Integer, so this calls remove(Object) and
						// drops the id by value, not by position.
						cameraIndices.remove(CameraActivity.frameNumbers
								.get(index));
					}
				} else {

					image.setImageResource(R.drawable.ic_check_box_black_24dp);
					checked.set(index, true);

					int resultIndex = 0;

					if (source.equals("local")) {

						// checking whether it is the first element to be
						// inserted in list
						if (localPaths.size() == 0 && frames.size() == 0) {
							localPaths.add(0,
									FromLocalActivity.selectedPaths.get(index));
							frames.add(0, CameraActivity.capturedFrames
									.get(index));
							return;
						}
						
						// Searches the kept frames for the one whose original position is nearest
						// this frame's; on equal distances the earlier one in localPaths wins
						// because the test is strict. Example: kept positions 0 and 3, re-checking
						// 2 gives distances 2 and 1, so targetIndex becomes 3.
						int minDistance = 100000;
						int otherIndex;
						// For a path listed once this equals index.
						int originalIndex = FromLocalActivity.selectedPaths
								.indexOf(FromLocalActivity.selectedPaths
										.get(index));
						int targetIndex = 100000;

						for (String checkedPath : localPaths) {
							otherIndex = FromLocalActivity.selectedPaths
									.indexOf(checkedPath);

							if (originalIndex < otherIndex) {
								if ((otherIndex - originalIndex) < minDistance) {
									minDistance = otherIndex - originalIndex;
									targetIndex = otherIndex;
								}
							} else if (originalIndex > otherIndex) {
								if ((originalIndex - otherIndex) < minDistance) {
									minDistance = originalIndex - otherIndex;
									targetIndex = otherIndex;
								}
							}
						}

						// Nearest kept frame lies after this one, so insert just before it: kept
						// [0, 3] plus 2 becomes [0, 2, 3].
						if (originalIndex < targetIndex) {
							resultIndex = localPaths
									.indexOf(FromLocalActivity.selectedPaths
											.get(targetIndex));
							localPaths.add(resultIndex,
									FromLocalActivity.selectedPaths
											.get(originalIndex));
							frames.add(resultIndex,
									CameraActivity.capturedFrames
											.get(originalIndex));
						} else {
							// Nearest kept frame lies before this one, so insert just after it:
							// kept [0, 3] plus 4 gives position 1 + 1 = 2, so [0, 3, 4].
							resultIndex = localPaths
									.indexOf(FromLocalActivity.selectedPaths
											.get(targetIndex)) + 1;
							localPaths.add(resultIndex, FromLocalActivity.selectedPaths
									.get(originalIndex));
							frames.add(resultIndex,CameraActivity.capturedFrames
									.get(originalIndex));
						}
					} else {

						// checking whether it is the first element to be
						// inserted in list
						if (cameraIndices.size() == 0 && frames.size() == 0) {
							cameraIndices.add(0, CameraActivity.frameNumbers
									.get(index));
							frames.add(0, CameraActivity.capturedFrames
									.get(index));
							return;
						}
						
						// Same nearest-neighbour insertion as the local branch, measured by
						// position in CameraActivity.frameNumbers.
						int minDistance = 100000;
						int otherIndex;
						int originalIndex = CameraActivity.frameNumbers
								.indexOf(CameraActivity.frameNumbers.get(index));
						int targetIndex = 100000;

						for (Integer checkedId : cameraIndices) {
							otherIndex = CameraActivity.frameNumbers.indexOf(checkedId);

							if (originalIndex < otherIndex) {
								if ((otherIndex - originalIndex) < minDistance) {
									minDistance = otherIndex - originalIndex;
									targetIndex = otherIndex;
								}
							} else if (originalIndex > otherIndex) {
								if ((originalIndex - otherIndex) < minDistance) {
									minDistance = originalIndex - otherIndex;
									targetIndex = otherIndex;
								}
							}
						}

						if (originalIndex < targetIndex) {
							resultIndex = cameraIndices
									.indexOf(CameraActivity.frameNumbers
											.get(targetIndex));
							cameraIndices.add(resultIndex,
									CameraActivity.frameNumbers
											.get(originalIndex));
							frames.add(resultIndex,
									CameraActivity.capturedFrames
											.get(originalIndex));
						} else {
							resultIndex = cameraIndices
									.indexOf(CameraActivity.frameNumbers
											.get(targetIndex)) + 1;
							cameraIndices.add(resultIndex, CameraActivity.frameNumbers
									.get(originalIndex));
							frames.add(resultIndex,CameraActivity.capturedFrames
									.get(originalIndex));
						}
					}
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PreviewActivity.this.onBackPressed();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new SaveGifTask().execute();
			}
		});

		// Starts the animation loop; frameAnimator posts itself again on every run, so only
		// removeCallbacks stops it, in onStop.
		handler.postDelayed(frameAnimator, getMilliseconds(frameRate));
		super.onStart();
	}

	@Override
	protected void onStop() {
		handler.removeCallbacks(frameAnimator);
		super.onStop();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Shows frames[frameIndex], then reposts itself with the current frameRate, so a rate change
	 * takes effect on the next tick.
	 */
	private Runnable frameAnimator = new Runnable() {
		@Override
		public void run() {
			if (frames.size() > 0) {
				// Wraps to the start, including when frames has shrunk below frameIndex after an
				// uncheck.
				if (frameIndex >= frames.size())
					frameIndex = 0;
				animationView.setImageBitmap(frames.get(frameIndex));
				frameIndex++;
			}
			// Reposts even while frames is empty, so playback resumes as soon as a frame is
			// checked again.
			handler.postDelayed(frameAnimator, getMilliseconds(frameRate));
		}

	};

	public void updateTextFrameRate(int rate) {
		framerateText.setText(rate + "Frames/Sec");
	}

	class ViewHolder {
		RelativeLayout container;
		ImageView image, checkBox;
	}

	/**
	 * onPreExecute shows a blocking dialog on the UI thread, doInBackground writes the file, and
	 * onPostExecute reports the result and leaves the screen.
	 */
	class SaveGifTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Becomes true only once the GIF bytes are written and the stream is closed.
		 */
		boolean saved;

		@Override
		protected Void doInBackground(Void... params) {

			// Null bitmaps are left out of the encoded GIF.
			ArrayList<Bitmap> gifBitmaps = new ArrayList<Bitmap>();
			for (Bitmap bitmap : frames) {
				if(bitmap != null )
					gifBitmaps.add(bitmap);
			}

			Calendar c = Calendar.getInstance();
			// Names the file by the current time to the second.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			String formattedDate = df.format(c.getTime());
			gifStream = null; 

			try {

				String gifPath = MainScreen.gifFolder.getAbsolutePath()
						+ File.separator + formattedDate + ".gif";
				// A failure from here on leaves saved false, and onPostExecute says so.
				gifStream = new FileOutputStream(gifPath);
				gifStream.write(generateGIF(gifBitmaps, frameRate));
				gifStream.close();
				saved = true;
				// The MediaStore insert and the scan run after saved is set, so if they throw, the
				// catch below still leaves saved true.
				addImageToGallery(gifPath,getApplicationContext());	
				MediaScannerConnection.scanFile(PreviewActivity.this,
						new String[] { gifPath }, null,
						new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(String string, Uri uri) {
								Log.i("ExternalStorage", "Scanned " + string
										+ ":");
								// Stores the path the scanner reported in AppCache.scannedPath.
								AppCache.scannedPath = string;
								Log.i("ExternalStorage", "-> uri=" + uri);
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// From KitKat on, a scan-file broadcast for the GIF folder is sent; earlier releases
			// get a media-mounted broadcast for that folder instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				File f = new File(MainScreen.gifFolder.getAbsolutePath());
				Uri contentUri = Uri.fromFile(f);
				mediaScanIntent.setData(contentUri);
				PreviewActivity.this.sendBroadcast(mediaScanIntent);
			} else {
				PreviewActivity.this.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse(MainScreen.gifFolder.getAbsolutePath())));
			}
			Toast.makeText(PreviewActivity.this, saved ? "File Saved in \"Gif Album\""
					: "File could not be saved", Toast.LENGTH_LONG).show();
			// Leaves through onBackPressed, which stops the animation and returns to MainScreen,
			// whether or not the save worked.
			PreviewActivity.this.onBackPressed();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(PreviewActivity.this);
			progressDialog.setMessage("Saving file......");
			// Not cancelable, so the user cannot dismiss it while the GIF is being written.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}
}
