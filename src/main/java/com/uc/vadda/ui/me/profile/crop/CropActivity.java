/*
 * Shows an image passed by content Uri in a CropImageView, scaled down on load to roughly the
 * screen width. On submit, it writes the cropped area as a JPEG to the Uri given as
 * MediaStore.EXTRA_OUTPUT and reports success or failure through the result code. The back button
 * finishes without setting a result. Saving runs in a background AsyncTask behind a spinner dialog
 * that cannot be cancelled.
 */
package com.uc.vadda.ui.me.profile.crop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.manager.login.LoginManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 裁剪头像
 */
public class CropActivity extends BaseActivity implements View.OnClickListener{
	private CropImageView cropView;
	private ImageButton backButton;
	private ImageButton submitButton;
	/**
	 * Destination for the saved JPEG, read from the launching intent; when it is null, saving
	 * reports failure.
	 */
	private Uri outputUri;
	/**
	 * Display width in pixels, set in onCreate before loadBitmap reads it to choose the sample
	 * size.
	 */
	private int screenWidth;
	/**
	 * Caller tag from the key_from extra, used only in the analytics event.
	 */
	private String fromPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		DisplayMetrics metric = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		
		backButton = (ImageButton) findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);
		
		submitButton = (ImageButton) findViewById(R.id.btnCropSubmit);
		submitButton.setOnClickListener(this);
		
		cropView = (CropImageView) findViewById(R.id.cropImageView);
		
		Intent intent = getIntent();
		if (intent != null) {
			fromPage = intent.getStringExtra("key_from");
			Uri uri = intent.getData();
			outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (uri != null && !uri.equals("")) {
				// Any decode failure, including out-of-memory errors, is only logged and leaves
				// the crop view empty.
				try {
					Bitmap image = loadBitmap(uri);
					if (image != null) {
						cropView.setImageBitmap(image);
					}
				}catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * control the sample size based on the screen width and decode the pic into a bitmap
	 */
	public Bitmap loadBitmap(Uri uri) throws IOException {
		InputStream is = getContentResolver().openInputStream(uri); 
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so no pixel memory is allocated.
		opts.inJustDecodeBounds = true;
		opts.inDither = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeStream(is, null, opts);
		is.close();
		// outWidth or outHeight stays -1 when the stream cannot be decoded as an image, so null is
		// returned.
		if (opts.outWidth == -1 || opts.outHeight == -1)
			return null;
		
		int originalSize = opts.outHeight > opts.outWidth ? opts.outHeight: opts.outWidth;
		double ratio = 1.0;
		if (originalSize > screenWidth) {
			// Integer quotient of the longer side by the screen width, for example 3000 / 1080 =
			// 2, which computeSampleSize turns into a sample size of 2; images no longer than the
			// screen keep a ratio of 1.
			ratio = originalSize / screenWidth;
		}
		// Fresh options drop inJustDecodeBounds for the full decode, and the stream is reopened
		// because the bounds pass consumed it.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = computeSampleSize(ratio);
		opts.inDither = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		is = getContentResolver().openInputStream(uri);
		Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
		is.close();
		return bmp;
	}
	/**
	 * Floors the ratio and rounds it down to a power of two with highestOneBit, for example 5.0
	 * becomes 5 and then 4, and 3.0 becomes 3 and then 2; a floor of zero gives 1, so the decoder
	 * never gets a sample size of zero.
	 */
	private int computeSampleSize(double squareSize) {
		int initialSize = (int) Math.floor(squareSize);
		int roundedSize = Integer.highestOneBit(initialSize);
		if (roundedSize == 0) {
			return 1;
		} else {
			return roundedSize;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		}else if (v == submitButton) {
			// The selection is logged before saving starts, whatever the outcome.
			Analytics.getInstance().logEvent("ugc_avator_selected",
					"from",
					fromPage,
					"uid",
					LoginManager.getUid());
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.ugc_me_profile_avatar_saveing));
			progressDialog.setIndeterminate(false);
			// Not cancelable, so the user cannot dismiss the dialog while the background write
			// runs.
			progressDialog.setCancelable(false);
			AsyncTask<String, Void, Boolean> saveTask = new AsyncTask<String, Void, Boolean>() {
				@Override
				protected void onPreExecute() {
					progressDialog.show();
				}
				@Override
				protected Boolean doInBackground(String... params) {
					return saveInBackground(params);
				}
				protected Boolean saveInBackground(String... params) {
					return saveCroppedImage();
				}
				@Override
				protected void onPostExecute(Boolean result) {
					onSaveFinished(result);
				}
				protected void onSaveFinished(Boolean result) {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();

					// The activity finishes either way; the caller sees only RESULT_OK or
					// RESULT_CANCELED, and a toast is shown on failure.
					if (result) {
						setResult(Activity.RESULT_OK);
					} else {
						Toast.makeText(CropActivity.this, getString(R.string.ugc_me_profile_avatar_saving_fail), Toast.LENGTH_SHORT).show();
						setResult(Activity.RESULT_CANCELED);
					}
					finish();
				}
			};
			
			// From API 11 the task runs on the shared thread pool rather than the serial default
			// executor.
			if (Build.VERSION.SDK_INT >= 11)
				saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				saveTask.execute();
		}
	}
	
	/**
	 * Runs on the background thread: compresses the cropped bitmap to JPEG at quality 90 in
	 * memory, then writes all the bytes to outputUri. It returns false when there is no output
	 * Uri, no cropped bitmap, or any exception.
	 */
	private boolean saveCroppedImage() {
		try {
			Bitmap bmp = cropView.getCroppedBitmap();
			if (outputUri != null && !outputUri.equals("") && bmp != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
				OutputStream os = getContentResolver().openOutputStream(outputUri);
				os.write(baos.toByteArray());
				os.close();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
