/*
 * Lets the user pick or photograph a floor plan image, name it, and upload it as a JPEG to the
 * first configured server. onPrimaryAction drives the flow. With no image yet, it offers gallery
 * or camera, and the result comes back through the request-code dispatcher into
 * handleGalleryResult or handleCameraResult, which decode, rotate and display the image and set
 * hasImage and imageUri. With an image shown, the same action checks the name in floorPlan.token,
 * decodes imageUri again on an AsyncTask, compresses it and posts it, and the fragment itself
 * takes the Volley response. A long press clears the image and starts the flow over.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.b.x;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.BitmapCache;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.model.AccountInfo;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.network.RequestService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

public class FloorPlanAddFragment extends android.support.v4.b.m implements View.OnLongClickListener, Response.ErrorListener, Response.Listener<String>, ActionCallback {
	
	/**
	 * Plan being edited: token holds the typed name and also becomes the upload file name, and
	 * email is loaded as the image URL when both are set.
	 */
	private AccountInfo floorPlan;
	private ImageLoader imageLoader;
	/**
	 * Camera output file, created just before the capture intent starts; handleCameraResult
	 * decodes it, so it must be set before request code 0 returns.
	 */
	private File tempImageFile;
	private NetworkImageView planView;
	/**
	 * Decides whether the primary action picks an image or uploads one.
	 */
	private boolean hasImage;
	private Uri imageUri;
	/**
	 * Stays null if the attaching activity is not a PlayerListener.
	 */
	private PlayerListener host;
	
	/**
	 * Stores the plan under the key "floorplan", the same key the Bundle override reads back, so
	 * the fragment needs to be built here to find a plan.
	 */
	public static FloorPlanAddFragment newInstance(AccountInfo floorplan) {
		
		FloorPlanAddFragment f = new FloorPlanAddFragment();
		Bundle args = new Bundle();
		args.putSerializable("floorplan", floorplan);
		f.g(args);
		return f;
	}
	
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		imageLoader = new ImageLoader(ApiClient.INSTANCE.queue, new BitmapCache(3));
		floorPlan = (AccountInfo) j().getSerializable("floorplan");
	}
	
	@Override
	public void a(Activity activity) {
		super.a(activity);
		if (activity instanceof PlayerListener) {
			host = (PlayerListener) activity;
		}
	}
	
	@Override
	public void a(int requestCode, int resultCode, Intent data) {
		super.a(requestCode, resultCode, data);
		// Codes 0 and 1 match those sent with the camera and gallery intents in onPrimaryAction;
		// any other code is ignored.
		switch (requestCode) {
			case 0: 
				handleCameraResult(resultCode);
				break;
			case 1:
				handleGalleryResult(resultCode, data);
				break;
		
		}
	}
	
	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_floorplan_add, container, false);
		EditText name = (EditText) v.findViewById(R.id.floorplanName);
		name.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit goes straight into floorPlan.token, so uploadFloorplan checks
				// whatever is typed when the action runs.
				floorPlan.token = s.toString();
			}
		});
		host.onPositionChanged(R.string.floorPlans);
		host.onStopped();
		planView = (NetworkImageView) v.findViewById(R.id.floorplanImage);
		planView.setOnLongClickListener(this);
		// An existing plan with both fields set fills in the name and loads its image by URL;
		// otherwise a fixed placeholder URL is set.
		if(floorPlan.email != null && floorPlan.token != null) {
			name.setText(floorPlan.token);
			planView.setImageUrl(floorPlan.email, imageLoader);
		} else {
			planView.setImageUrl("http://.com", imageLoader);
		}
		return v;
	}

	/**
	 * True when at least one activity resolves the capture intent; onPrimaryAction checks this
	 * before it shows the source dialog, so without a camera app the gallery choice is not offered
	 * either.
	 */
	private boolean isCameraAvailable(Context context) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<?> list = context.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return (list.size() > 0);
	}

	/**
	 * Returns dcim/Floorplan on external storage, or null when storage is not mounted or the
	 * folder can't be made.
	 */
	private File getPhotoDirectory() {
		File photoDir = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			photoDir = new File(Environment.getExternalStorageDirectory()
					+ "/dcim/", "Floorplan");
			if (photoDir != null) {
				// mkdirs also returns false when the folder already exists, so exists() tells that
				// case apart from a real failure.
				if (!photoDir.mkdirs()) {
					if (!photoDir.exists()) {
						Log.d(getClass().toString(),
								"CameraSample failed to create directory");
						return null;
					}
				}
			}
		} else {
			Log.v(getClass().toString(),
					a(R.string.app_name)
							+ " External storage is not mounted READ/WRITE.");
		}

		return photoDir;
	}
	
	private void handleGalleryResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData(); // Here you will get your selected picture URI
			ContentResolver cr = k().getContentResolver();
			String mimeType = cr.getType(uri);
			// Only content whose MIME type starts with "image" is decoded; anything else shows an
			// error and clears hasImage.
			if(mimeType != null && mimeType.startsWith("image")) {
				Cursor cursor = cr.query(uri, null, null, null, null);
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
				// Name and size come from the first row of the query.
				cursor.moveToFirst();
				long size = cursor.getLong(sizeIndex);
				Log.d(null, "Loading file: " + cursor.getString(nameIndex) + " size: " + Long.toString(size));
				// 31457280 bytes is 30 × 1024 × 1024; a larger file is rejected before any decode.
				if(size > 31457280L) {
					Toast.makeText(k(), a(R.string.plan_is_too_large), Toast.LENGTH_SHORT).show();
				} else {
					showImageFromUri(uri);
					host.onPause2();
				}
			} else {
				Toast.makeText(k(), R.string.cannotGetFoto, Toast.LENGTH_SHORT).show();
				hasImage = false;
			}
		}
	}
	
	public void handleCameraResult(int resultCode) {
		if(resultCode != Activity.RESULT_OK) {
			Toast.makeText(k(), R.string.cannotGetFoto, Toast.LENGTH_SHORT).show();
			hasImage = false;
		} else {
			// The camera wrote into tempImageFile, so that file's URI is decoded, not anything in
			// a result intent.
			showImageFromUri(Uri.fromFile(tempImageFile));
			host.onPause2();
		}
	}
	
	/**
	 * Maps the EXIF orientation tag to a rotation. After an IOException the orientation stays -1,
	 * and it and any tag other than 90, 180 or 270 leave the matrix as identity.
	 */
	private Matrix getExifRotation(String filename) {
		int orientation = -1;
		try {
			ExifInterface exif = new ExifInterface(filename);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		Matrix m = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			m.postRotate(90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			m.postRotate(180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			m.postRotate(270);
			break;
		}
		return m;
	}

	/**
	 * Decodes in two passes. The first reads only the size, the second decodes pixels with a
	 * sample size, and that is why the stream is opened twice. Returns null if the URI can't be
	 * opened, the image is over 8192×4096, or the memory estimate fails.
	 */
	private Bitmap decodeSampledBitmap(Uri uri, int maxWidth, int maxHeight) {
		ContentResolver cr = k().getContentResolver();
		InputStream in = null;
		InputStream in2 = null;
		Options options = new Options();
		options.inJustDecodeBounds = true;
		try {
			in = cr.openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		BitmapFactory.decodeStream(in, null, options);
		try {
			in.close();
			in2 = cr.openInputStream(uri); // Reopen the stream for the actual decode
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		long width = options.outWidth;
		long height = options.outHeight;
		Bitmap bitmap = null;
		if(width <= 8192 && height <= 4096 && hasEnoughMemory((int) width, (int) height)) {
			int scale = 1; 
			if(maxWidth > 0 || maxHeight > 0) {
				// Example: a 4000×3000 image for a 1000×600 view gives min(4, 5) = 4, about
				// 1000×750 decoded. An image smaller than the target gives 0, which BitmapFactory
				// treats as 1.
				scale = Math.min((int) (width / maxWidth), (int) (height / maxHeight));
			}
			
			Log.d(null, "scale factor " + scale);
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			options.inPurgeable = true;
			
			bitmap = BitmapFactory.decodeStream(in2, null, options);
		}else {
			// The upload decodes on a background thread, so the toast is shown on the main one.
			final Activity activity = k();
			final String message = a(R.string.plan_is_too_large);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
		return bitmap;
	}

	private void showImageFromUri(Uri uri) {
		// Decodes at the view's current size; hasImage and imageUri change only when decoding
		// gives a bitmap.
		Bitmap original = decodeSampledBitmap(uri, planView.getWidth(), planView.getHeight());
		if(original != null) {
			// The rotation is read from the URI's path, so for a URI that is not a file the read
			// fails and no rotation is applied.
			Matrix m = getExifRotation(uri.getPath());
			Bitmap rotated = Bitmap.createBitmap(original, 0,0, original.getWidth(), original.getHeight(), m, true);
			planView.setImageBitmap(rotated);
			hasImage = true;
			imageUri = uri;
		}
	}
	
	@Override
	public void onNavigateBack() {
		x transaction = m().a();
		// Puts a new FloorplanListFragment into R.id.floorplanContent through the transaction.
		transaction.b(R.id.floorplanContent, FloorplanListFragment.newInstance());
		transaction.b();
	}

	
	@Override
	public void onPrimaryAction() {
		if(!hasImage) {
			if(!isCameraAvailable(k()))
				Toast.makeText(k(), R.string.noCameraApp, Toast.LENGTH_SHORT).show();
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(k());
				builder.setTitle(R.string.selectPhotoSource);
				builder.setItems(R.array.floorplanPick, new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 picks from the gallery with request code 1 and item 1 captures
						// with request code 0; this order must match R.array.floorplanPick.
						switch (which) {
						case 0: {
							Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
							photoPickerIntent.setType("image/*");
							a(photoPickerIntent, 1);
							break;
						}
						case 1: {
							try {
								// When getPhotoDirectory returns null, createTempFile falls back
								// to the default temp folder. On an IOException no capture starts.
								tempImageFile = File.createTempFile("floorplan", ".jpg", 
										getPhotoDirectory());
								Intent cameraIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(tempImageFile));
								a(cameraIntent, 0);
							} catch (IOException e) {
								e.printStackTrace();
							}
							break;
						}
						}
		
					}
				});
				builder.show();
			}
		} else {
			uploadFloorplan();
		}
	}
	
	/**
	 * Three bytes per pixel: a 4000×3000 image needs 36,000,000 bytes.
	 */
	private long estimateBitmapMemory(int width, int height) {
		long bytes = width * height * 3;
		Log.d(null, "We need " + bytes);
		return bytes;
	}
	
	private long getAvailableMemory() {
		MemoryInfo info = new MemoryInfo();
		ActivityManager mgr = (ActivityManager) k().getSystemService(Context.ACTIVITY_SERVICE);
		mgr.getMemoryInfo(info);
		long memory = info.availMem;
		Log.d(null, "We have " + memory);
		return memory;
	}
	
	/**
	 * Decoding goes ahead only when the memory ActivityManager reports as available is strictly
	 * above the estimate.
	 */
	private boolean hasEnoughMemory(int width, int height) {
		return getAvailableMemory() > estimateBitmapMemory(width, height);
	}
	
	private void uploadFloorplan() {
		// An empty name is rejected first, then any name with characters other than letters,
		// digits, underscore or hyphen, because the name goes into the URL path.
		if(TextUtils.isEmpty(floorPlan.token)) {
			Toast.makeText(k(), R.string.floorplanEmptyError, Toast.LENGTH_SHORT).show();
		} else if(!Pattern.compile("^[0-9A-Za-z_-]+$").matcher(floorPlan.token).find()) {
			Toast.makeText(k(), R.string.floorplanUrlError, Toast.LENGTH_SHORT).show();
		}
		else {
			// For the name hall, the path is /api/floorplans/hall.jpg on the first server's ip and
			// port.
			final String url = "http://" + RequestService.servers.get(0).ip + ":" + RequestService.servers.get(0).port + "/api/floorplans/" + floorPlan.token + ".jpg";
			// The dialog is closed in onErrorResponse or handleUploadResponse.
			DialogManager.INSTANCE.showDialog(R.string.uploadingImage, m(), "uploadImage");
			AsyncTask<Void, Void, byte[]> task = new AsyncTask<Void, Void, byte[]>() {

				@Override
				protected byte[] doInBackground(Void... unused) {
					// Decoding and JPEG compression run off the main thread; the upload is decoded
					// again from imageUri at most 1200x800 rather than reusing the displayed
					// bitmap, and turned by its EXIF orientation as the displayed one is.
					Bitmap bm = decodeSampledBitmap(imageUri, 1200, 800);
					if(bm == null) return null;
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), getExifRotation(imageUri.getPath()), true);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// JPEG quality 80.
					bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					byte[] data = bos.toByteArray();
					return data;
				}
				
				@Override
				public void onPostExecute(byte[] data) {
					// Runs on the main thread; a null result from a failed decode sends nothing.
					uploadBytes(data);
				}
				
				public void uploadBytes(byte[] data) {
					if(url != null && data != null) {
						ApiClient.INSTANCE.sendBitmapRequest(Request.Method.POST, url, data, FloorPlanAddFragment.this, FloorPlanAddFragment.this);
					}
				}
				
			};
			task.execute();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// With hasImage cleared, the next primary action opens the source dialog again; imageUri
		// keeps its old value but is set anew before any upload can read it.
		hasImage = false;
		planView.setImageBitmap(null);
		host.onStopped();
		// Returning true consumes the long press.
		return true;
	}


	@Override
	public void onErrorResponse(VolleyError error) {
		DialogManager.INSTANCE.dismissDialog();
	}

	@Override
	public void onResponse(String response) {
		handleUploadResponse(response);
	}
	
	/**
	 * Logs the server reply, closes the dialog and goes back to the list only when k() returns
	 * non-null.
	 */
	public void handleUploadResponse(String response) {
		Log.e(getClass().toString(), response);
		DialogManager.INSTANCE.dismissDialog();
		if(k() != null) 
			onNavigateBack();
	}

}
