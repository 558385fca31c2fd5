package com.teltetix.jist.release;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Image node whose picture comes from a local content Uri before upload, then from a cache file
 * named formattedFilePath, then from a cache file named by ID once uploaded.
 */
public class DocketImgNode extends DocketTextNode {

	int width;
	int height;
	String URL;
	String format;
	String localAddress;
	Uri localFileLocation;
	boolean imgDownloaded = false;
	boolean imgCached = false;
	boolean taskOutToDownload = false;
	boolean taskOutToUpload = false;

	Bitmap downloadedImage = null;
	Bitmap localImage = null;
	String localFilePath;
	String formattedFilePath;
	String tempLocalImgName;

	Handler connectedViewNotifier; // the handler of the view to notify once the bitmap is set.

	Handler downloadHandler;  // the notification vessel for when the pic had been successfully downloaded
	Handler uploadHandler;  // the notification vessel for when the pic had been successfully uploaded

	// stuff for showing the spinner while the doc is being saved
	ProgressDialog saveSpinner; // a spinner instance that keeps moving!
	Activity mainActivity;



	/**
	 * Copies neither localImage, the local path fields, the task flags nor the handlers. Because
	 * the bitmap is shared, destroyView() on either node recycles it for both.
	 */
	public DocketImgNode copy () {

		DocketImgNode returnThis = new DocketImgNode();
		returnThis.width = Integer.valueOf(width);
		returnThis.height = Integer.valueOf(height);

		if (type != null)
			returnThis.type = new String(type);

		if (content != null)
			returnThis.content = new String(content);

		if (docketID != null)
			returnThis.docketID = new String(docketID);

		if (URL != null)
			returnThis.URL = new String(URL);

		if (format != null)
			returnThis.format = new String(format);

		if (ID != null)
			returnThis.ID = new String(ID);

		if (localAddress != null)
			returnThis.localAddress = new String(localAddress);

		if (localFileLocation != null)
			returnThis.localFileLocation = localFileLocation.buildUpon().build();

		returnThis.imgDownloaded = Boolean.valueOf(imgDownloaded);
		returnThis.imgCached = Boolean.valueOf(imgCached);

		// the copy shares the same bitmap reference
		returnThis.downloadedImage = downloadedImage;

		return returnThis;
	}







	public void setWidth (int W) {
		width = W;
	}
	@Override
	public void setID (String ID) {
		this.ID = ID;
	}
	public void setHeight (int H) {
		height = H;
	}
	public void setURL (String URL) {
		this.URL = URL;
	}
	public String getURL () {
		return URL;
	}
	public void setFormat (String format) {
		this.format = format;
	}
	public void setLocalAddress (String addy) {
		localAddress = addy;
	}

	/**
	 * Looks up the file path and title through MediaStore. A null Uri leaves localFilePath and
	 * tempLocalImgName as they were. The title later becomes part of the cached file name in
	 * formatRawImage().
	 */
	public void setLocalFileLocation(Uri fileLocation, Context appContext) {

		localFileLocation = fileLocation;
		if (fileLocation != null) {
			Cursor cursor = null;
			try {
				String [] proj={MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE};
				cursor  = appContext.getContentResolver().query( localFileLocation,  proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int title_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
				cursor.moveToFirst();
				localFilePath = cursor.getString(column_index);
				tempLocalImgName = cursor.getString(title_index);

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		Log.d("docketImgNode", "file path is: " +  localFilePath);
		Log.d("docketImgNode", "file name is: " +  tempLocalImgName);
	}

	/**
	 * Returns the cached bitmap first. With no activity and nothing cached, it returns null.
	 */
	public Bitmap getBitmap (Activity activityCaller, int fetchWidth) {
		mainActivity = activityCaller;

		if (downloadedImage == null) {

			// no activity to load the image with.
			if (activityCaller == null) {
				return downloadedImage;
			}

			// the img is local then.
			if (localFileLocation != null && ID == null && formattedFilePath == null ) {
				if (localImage == null) {
					try {
						localImage = MediaStore.Images.Media.getBitmap(activityCaller.getContentResolver(), localFileLocation);
					} catch (Exception e) {
						Log.d("imgNode", "unable to load the local image file: " + e.toString());
					}
				}
				return localImage;
			}


			// checking to see if the image exists through the formatted file or the ID
			try {
				File img;
				if (formattedFilePath != null && ID == null) {
					Log.d("imgNode", "about to load img from disk1: " + formattedFilePath);
					img = new File (activityCaller.getCacheDir(), formattedFilePath);
				} else if (formattedFilePath != null && ID != null) {
					// the ID was set after the local file was formatted, so the file is renamed to it
					File old = new File(activityCaller.getCacheDir(), formattedFilePath);
					File renamedFile = new File(activityCaller.getCacheDir(), ID);
					if (old.exists()) {
						old.renameTo(renamedFile);
						formattedFilePath = null;
					}
					Log.d("imgNode", "just renamed the local file to it's nodeID: " + ID);
					img = new File (activityCaller.getCacheDir(), ID);
				} else {
					Log.d("imgNode", "about to load img from disk2: " + ID);
					img = new File (activityCaller.getCacheDir(), ID);
				}

				// scale down
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(img.toString(), options);
				options.inSampleSize = caculateInSampleSize(fetchWidth/2, options.outWidth);
				options.inJustDecodeBounds= false;

				Bitmap original = BitmapFactory.decodeFile(img.toString(), options);
				// A failed decode leaves downloadedImage null, so the next call tries the disk
				// again.
				if (original != null)
					downloadedImage = original;

				if(downloadedImage != null) {
					Log.d("imgNode", "image loaded successfully from disk: " + ID);
					Log.d("imgNode", ID + ": loaded bitmap size: " + Integer.toString(downloadedImage.getByteCount()));
					Log.d("imgNode", ID + ": img size: " + Integer.toString(downloadedImage.getWidth()) + " x " + Integer.toString(downloadedImage.getHeight()));

				}

			} catch (Exception e) {
				Log.d("imgNode", "loading img from disk failed: " + ID);
			}


		}

		return downloadedImage;
	}

	/**
	 * Does nothing when an ID is already set or an upload is pending. The Handler binds to the
	 * calling thread's looper, so this must run on a thread that has one.
	 */
	public void uploadImage (Activity updateThis, ProgressDialog spinner) {
		mainActivity = updateThis;
		saveSpinner = spinner;

		if ( (ID != null && !ID.equals("")) ||   // if the ID is set then don't bother, or
				taskOutToUpload == true) {   // another img upload is already running and it's allowed to finish
			return;
		}

		// initializing the Handler that dictates what happens after the image has uploaded (or fails to)
		uploadHandler = new Handler () {
			public void handleMessage (Message input) {
				// what -1 means failure. Any other value is taken to carry the upload's JSONObject
				// in obj.
				switch(input.what) {
				case -1: 
					Log.d("imgNode", "couldn't upload the image!");
					taskOutToUpload = false;
					dismissSaveSpinner(-1);
					break;
				default: 
					Log.d("imgNode", "successfully uploaded the image, maybe");
					taskOutToUpload = false;
					setFromJson((JSONObject) input.obj);
					dismissSaveSpinner(1);
					break;
				}
			}
		};

		// formatting the rawFile. if it's not already set;
		if (formattedFilePath == null) {
			// Writes a scaled and rotated PNG to the cache. If that fails, formattedFilePath stays
			// null, no upload starts and the spinner is dismissed.
			formatRawImage(updateThis);
		}

		// only if the img was correctly scaled and rotated, or already formatted
		if (formattedFilePath != null) {

			// then spinning off a new task to upload the image
			APIimgConnector tempTask = new APIimgConnector(updateThis);
			tempTask.setHandler(uploadHandler);
			tempTask.setAPIendpoint("publish");
			File img = new File (updateThis.getCacheDir(), formattedFilePath);
			tempTask.setUploadFile(img);
			tempTask.execute();
			// Set on the thread the handler runs on, so the handler cannot clear the flag before
			// it is set.
			taskOutToUpload = true;
		} else {
			// nothing to upload: the spinner the caller opened for it is closed here
			dismissSaveSpinner(-1);
		}
	}

	/**
	 * Skipped while imgCached is set or a download is pending.
	 */
	public void downloadImage (Handler viewNotifier, Activity caller) {
		mainActivity = caller;

		// if the img is already cached, or a download task is already running then do nothing
		if (imgCached == true ||	
				taskOutToDownload == true) {   // another img download is already running and it's allowed to finish
			return;
		}

		// initializing the Handler that dictates what happens after the image has downloaded (or fails to)
		downloadHandler = new Handler () {
			// Every message ends in setBitmap(); a null obj leaves the current bitmap unchanged.
			public void handleMessage (Message input) {
				switch(input.what) {
				case -1: 
					Log.d("imgNode", "couldn't download the image!");
					taskOutToDownload = false;
					break;
				}
				Log.d("imgNode", "successfully downloaded the image, maybe");
				taskOutToDownload = false;
				setBitmap((Bitmap) input.obj);
			}
		};

		// wrapping up the variables needed to identify the image to download
		connectedViewNotifier = viewNotifier;
		// spinning off a new task to download the image
		APIimgConnector tempTask = new APIimgConnector(caller);
		tempTask.setHandler(downloadHandler);
		tempTask.setAPIendpoint("imgs");
		tempTask.setIMGdata(ID, format);
		tempTask.setIMGaddress(URL);
		tempTask.execute();
		taskOutToDownload = true;

	}  // end download method


	// fires from the predetermined handler for when the download task is finished.
	public void setBitmap(Bitmap newBit) {
		// A null bitmap is ignored. The view is told with arg1 = 1, and only when a notifier was
		// given.
		if (newBit != null) {
			downloadedImage = newBit;
			if (connectedViewNotifier != null) {
				Message msg = Message.obtain();  
				msg.arg1 = 1;
				connectedViewNotifier.sendMessage(msg);
			}
		}
	}

	// fires on successful upload completion.
	public void setFromJson (JSONObject newImg) {
		// A missing "ID" key is caught and leaves ID unchanged. The cache file is renamed to the
		// ID so getBitmap() can find it.
		try { 
			ID =  new String ( newImg.getString("ID") );
			Log.d("imgNode", "set the img node's ID from JSON: " + ID);

			// formatted newly uploaded image file, so the name is changed to  it's ID
			if (mainActivity != null) {
				Log.d("imgNode", "about to rename the cached version to node ID: " + ID);
				File old = new File(mainActivity.getCacheDir(), formattedFilePath);
				File renamedFile = new File(mainActivity.getCacheDir(), ID);
				if (old.exists()) {
					old.renameTo(renamedFile);
					formattedFilePath = null;
				}
			}
		} catch (Exception e) {
			Log.d("imgNode", "problems setting the variables from the uploaded image's json: " + e.toString());
		}

	}

	/**
	 * requestedWidth must be above zero. A ratio below 2 keeps the size at 1. For example, 512
	 * requested from 2048 gives ratio 4, then 1 becomes 3, and 6 > 4 stops it, giving 3.
	 */
	private int caculateInSampleSize(int requestedWidth, int trueWidth) {
		// picks the sample size from the ratio of the true width to the requested width
		double widthRatio = (double) trueWidth / (double) requestedWidth;

		float inSampleSize = 1.00f;
		while ((inSampleSize *2) <= widthRatio) {
			inSampleSize +=2;
		}
		return (int) inSampleSize;
	}

	/**
	 * Recycles only downloadedImage; localImage is kept.
	 */
	public void destroyView() {
		if (downloadedImage != null) {
			downloadedImage.recycle();
			Log.d("imgNode", "just recycled " + ID + "'s bitmap");
			downloadedImage = null;
		}
	}

	/**
	 * Needs localFilePath. Orientation falls back to 1 when the EXIF data can't be read. A
	 * 4032-wide photo has ratio about 3.94, giving sample size 3, so it decodes about 1344 wide.
	 */
	public void formatRawImage(Activity appContext) {
		// scale down the image
		// rotate image based on it's exif orientation
		// and save it to the cache
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
			ExifInterface exif = new ExifInterface(localFilePath);
			orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {
		}

		File img = new File (localFilePath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(img.toString(), options);
		options.inSampleSize = caculateInSampleSize(1024, options.outWidth);		
		options.inJustDecodeBounds= false;

		Bitmap modifiedBit = BitmapFactory.decodeFile(img.toString(), options);
		if (modifiedBit == null) {
			// not a picture the decoder can read: nothing is formatted, so nothing uploads
			return;
		}

		Bitmap rotatedBit = rotateBitmap(modifiedBit, orientation);

		try {
			// The title alone is not unique (two pictures may share one, or both have none), so
			// each node's file also gets a name of its own.
			formattedFilePath = "tempLocalImg_" + tempLocalImgName + "_" + UUID.randomUUID();
			Log.d("docketImgNode", "about to save newly scaled and rotated img to disk: " + formattedFilePath);
			File f = new File(appContext.getCacheDir(), formattedFilePath);

			FileOutputStream outputStream = new FileOutputStream(f);
			Bitmap.CompressFormat target = Bitmap.CompressFormat.PNG;
			// PNG is lossless, so the quality argument 0 is ignored.
			rotatedBit.compress(target, 0, outputStream);
			outputStream.close();

		} catch (Exception e) {
			formattedFilePath = null;
			e.printStackTrace();
			Log.d("docketImgNode", "formatRawImage(): failed to save the image: " + e.toString());
		}

	}

	/**
	 * Orientation 1 or an unlisted value returns the same bitmap. Otherwise the original is
	 * recycled and a new one returned, or null if building it fails.
	 */
	public Bitmap rotateBitmap (Bitmap imgOriginal, int imgOrientation) {
		Bitmap returnThis = imgOriginal;

		Matrix matrix = new Matrix();
		switch (imgOrientation) {
		default:
			return imgOriginal;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix.setRotate(180);
			matrix.postScale( -1, 1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		}

		try {
			Bitmap unscaledBit = Bitmap.createBitmap(imgOriginal, 0, 0, imgOriginal.getWidth(), imgOriginal.getHeight(), matrix, true);
			returnThis = unscaledBit;
			imgOriginal.recycle();


		} catch (Exception e) {
			Log.d("docketImgNode", "rotateBitmap(): error rotating the bitmap: " + e.toString());
			returnThis = null;
		}
		return returnThis;
	}

	// cleaning up the save spinner
	public void dismissSaveSpinner (int state) {
		// called when the image upload finishes, either successfully or not.
		if (saveSpinner != null && saveSpinner.isShowing()) {
			if (state == 1) {
				saveSpinner.dismiss();
			} else if (state == -1) {
				saveSpinner.setMessage("image failed to upload!");
				saveSpinner.dismiss();
			}
		}
	}

}
