package com.teltetix.jist.release;

import android.app.Activity;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

//This class is for keeping track of user and channel profile pics. It can load them from disk
//or download them from the server, and it also allows for the uploading of a new profile pic
//by taking a local file and resizing it, turning it into a PNG and saving it to the disk,
//then uploading it to the server and resetting the local cache of the old (now replaced)
//profile pic for that entity.
//
//			***** YOU MUST CALL THE destroyView() METHOD OF AN INSTANCE OF THIS
//			***** CLASS BEFORE YOU IMMEDIATELY TRASH THAT INSTANCE. IF YOU DON'T,
//			***** THE PICTURE LOADED IN MEMORY WOULDN'T GET RECYCLED!!!
//
//This class can also set the bitmap after the image was downloaded from the server
//and load the bitmap.
//

public class ProfilePic 	{	
	/**
	 * Both task flags start false, so the first downloadImage() or uploadImage() call always sends
	 * a request.
	 */
	public ProfilePic()	{
		downloadHandler = null;
		uploadHandler = null;
		downloadedImage = null;
		imgCached = false;
		taskOutToDownload = false;
		taskOutToUpload = false;
	}
	
	//fields
	String userID, displayName, atHandle, URL, format, profileType;
	String description, adapterType;;
	String localFilePath, formattedFilePath, tempLocalImgName; 
	int height, width;
	Uri localFileLocation;
	Handler outsideUploadHandler;
	Bitmap downloadedImage;
	BroadcastFeedExpandableListAdapter feedAdapter;
	PublicChannelSelectionScreenListAdapter channelAdapter;
	Activity mainActivity;
	Handler downloadHandler, uploadHandler;
	Handler viewNotifier;
	boolean imgCached, taskOutToDownload, taskOutToUpload;
	
	//method to connect an outside handler to this one (from a list adapter,
	//for example).
	public void connectUploadHandler(Handler thisHandler)	{
		this.outsideUploadHandler = thisHandler;
	}

	//setters
	public void setURL(String URL)	{
		this.URL = URL;
	}
	public void setUserID(String ID)	{
		this.userID = ID;
	}
	public void setFormat(String format)	{
		this.format = format;
	}
	public void setWidth(int w)	{
		this.width = w;
	}
	public void setHeight(int h)	{
		this.height = h;
	}
	public void setDisplayName(String displayName)	{
		this.displayName = displayName;
	}
	public void setAtHandle(String atHandle)	{
		this.atHandle = atHandle;
	}
	public void setDescription(String description)	{
		this.description = description;
	}
	public void setProfileType(String profileType)	{
		this.profileType = profileType;
	}
	
	//looks for a valid bitmap. if none can be found, return null. otherwise,
	//return the bitmap, scaled so that its width is close to the width passed
	//in (as closely as it can be done).
	public Bitmap getBitmap(Activity currentActivity, int requestedWidth)	{
		//the bitmap isn't in memory yet
		if (downloadedImage == null)	{
			//but just in case...
			if (currentActivity == null)	{
				return null;
			}
			
			//try to load it from disk
			try	{
				//find the file..
				File img = null;
				Log.d("userProfilePic", "about to load pic from disk: " + userID);
				// Any profileType other than "user" or "channel" leaves img null. The exception
				// that follows is caught below, so the result is null.
				if (profileType.equals("user"))	{
					img = new File(currentActivity.getCacheDir(), "userPics_" + userID);
				} else
				if (profileType.equals("channel"))	{
					img = new File(currentActivity.getCacheDir(), "channelPics_" + userID);
				}
				
				//set the options for loading it
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
				// allocates no pixels. This lets the sample size be chosen before the real decode.
				options.inJustDecodeBounds = true;
				
				//load the bitmap's bounds and scale it down to fit the requested
				//width
				BitmapFactory.decodeFile(img.toString(), options);
				// If the bounds pass fails, outWidth is -1 and the ratio is negative, so the
				// sample size stays 1.
				options.inSampleSize = this.calculateInSampleSize(requestedWidth,
																    options.outWidth);
				
				//now actually load the bitmap
				options.inJustDecodeBounds = false;
				Bitmap original = BitmapFactory.decodeFile(img.toString(), options);
				
				//if successful, return it. otherwise, return null.
				if (original != null)	{
					// Kept so later calls skip the disk. It must be released with destroyView().
					this.downloadedImage = original;
					return this.downloadedImage;
				}
			}	catch (Exception e)	{
				Log.d("userProfilePic", "loading img from disk failed: " + userID);
			}
		}
		
		return this.downloadedImage;
	}
		
	//method to set the adapter the ProfilePic object is for (so you know what to
	//update when the download task returns with the image) and what the adapter's
	//underlying user model is (based on the adapter's type).
	public void setAdapterAndType(String adapterType,
								  PublicChannelSelectionScreenListAdapter publicChannel,
								  BroadcastFeedExpandableListAdapter feed
								 )	{
		this.adapterType = adapterType;
		
		if (adapterType.equals("BroadcastFeedExpandableListAdapter"))	{
			this.feedAdapter = feed;
		} else
		if (adapterType.equals("PublicChannelSelectionScreenListAdapter"))	{
			this.channelAdapter = publicChannel;
		} else	{
			this.feedAdapter = null;
			this.channelAdapter = null;
		}
	}
	
	//method to set the viewNotifier handler from an outside class, so the view
	//can be notified when the bitmap is finished downloading
	public void setViewNotifier(Handler notifier)	{
		this.viewNotifier = notifier;
	}
	
	//method to download an image from the server by taking the connect info
	//already set in the class and getting the bitmap, then storing it as
	//a bitmap variable in this object.
	public void downloadImage(Activity mainActivity)	{
		//set the Activity
		this.mainActivity = mainActivity;
		
		// The taskOutToDownload flag stops a second request while one is still out. The handler
		// clears it when the result arrives.
		if ((!this.imgCached) && (!this.taskOutToDownload))	{
			//make a new Handler to deal with it.
			this.downloadHandler = new Handler()	{
				@Override
				public void handleMessage(Message msg)	{
					switch (msg.what)	{
						// what == -1 means failure. Any other value is treated as success, with
						// msg.obj cast to a Bitmap.
						case -1:	{
							Log.d("userProfilePic", "couldn't download the image!");
							
							//reset fields
							taskOutToDownload = false;
							break;
						}
						default:	{
							Log.d("userProfilePic", "successfully downloaded the image, maybe");
							
							//reset fields to let it happen again
							taskOutToDownload = false;
							
							//set the bitmap
							setBitmap((Bitmap)msg.obj);
							break;
						}
					}
				}
			};
			
			//send the task off to the API
			//set up the connection
			APIimgConnector tempTask = new APIimgConnector(mainActivity);
			tempTask.setHandler(this.downloadHandler);
			
			//set the API endpoint
			if (this.profileType.equals("user"))	{
				tempTask.setAPIendpoint("user_profile_pics");
			} else
			if (this.profileType.equals("channel"))	{
				tempTask.setAPIendpoint("channel_profile_pics");
			}
			
			//set the file info
			tempTask.setIMGdata(userID, format);
			
			//set the file's actual location
			tempTask.setIMGaddress(URL);
			
			//and go
			tempTask.execute();
			
			//set the flag out
			this.taskOutToDownload = true;
		}
	}

	//simple method to set the bitmap from the download Handler in the other
	//thread loading the downloaded image from the net. then notifies the view
	//if
	//the caller has a view notifier Handler available.
	public void setBitmap(Bitmap newBit)	{
		// A null result is ignored, so any bitmap already held is kept.
		if (newBit != null)	{
			//set the bitmap
			this.downloadedImage = newBit;
			
			//if
			//we have a viewNotifier Handler set up, tell the view
			//that it has a new pic downloaded from the server.
			if (this.viewNotifier != null)	{
				// The view receives what 0 and arg1 1.
				Message q = Message.obtain();
				q.arg1 = 1;
				this.viewNotifier.sendMessage(q);
			}
		}
	}
	
	//this sets the inSampleSize appropriately from the given widths.	
	private int calculateInSampleSize(int maxWidth, int width)	{
		//find the rough factor to scale the image by.
		double widthRatio = (double) width / (double) maxWidth;
		
		//now step the factor up in odd numbers while double it still fits within the ratio.
		float n = 1;
		while (n * 2 <= widthRatio)	{
			n += 2;
		}
		return (int)n;
	}

	//recycles the view (dumps it)
	public void destroyView()	{
		// Cleared after recycling so getBitmap() reloads from disk instead of returning a recycled
		// bitmap. A second call does nothing.
		if (this.downloadedImage != null)	{
			this.downloadedImage.recycle();
			Log.d("userProfilePic", "just recycled " + this.userID + "'s bitmap");
			this.downloadedImage = null;
		}
	}

	/////////////////////////
	//LOCAL IMAGE METHODS  //
	/////////////////////////
	
	//sets the local image's location and filepath by taking the URI passed
	//in.
	public void setLocalFileLocation(Uri fileLocation, Context context)	{
		//set the local file uri
		this.localFileLocation = fileLocation;
		
		//now get the local file's title (so you can later cache it on the device)
		String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE};
		Cursor cursor = null;
		// A null Uri leaves the previous path and title unchanged. Query errors propagate to the
		// caller, and the cursor is still closed.
		if (this.localFileLocation != null)	{
			try	{
				cursor = context.getContentResolver().query(this.localFileLocation,
															proj, null, null, null
														   );
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int title_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
				cursor.moveToFirst();
				this.localFilePath = cursor.getString(column_index);
				this.tempLocalImgName = cursor.getString(title_index);
			}	finally	{
				if (cursor != null)	{
					cursor.close();
				}
			}
		}
	}
	
	//uploads the image the ProfilePic class has stored at its local file path.
	//when the upload succeeds, setFromJson() notifies the outsideUploadHandler
	//(set outside of this class).
	public void uploadImage(Activity mainActivity)	{
		//set the activity
		this.mainActivity = mainActivity;
		
		// taskOutToUpload blocks overlapping uploads. It is set only after a task starts, so a
		// failed format leaves uploads possible.
		if (!this.taskOutToUpload)	{
			//set up the handler to handle the image's upload/database entry
			//details' result from the server
			this.uploadHandler = new Handler()	{
				@Override
				public void handleMessage(Message msg)	{
					switch (msg.what)	{
						case -1:	{
							Log.d("profilePic", "couldn't upload the image!");
							
							//reset fields
							taskOutToUpload = false;
							//and tell the outside handler
							outsideUploadHandler.sendEmptyMessage(-1);
							break;
						}
						default:	{
							Log.d("profilePic",
								  "successfully uploaded the image, hopefully"
								 );
							
							//reset the flag
							taskOutToUpload = false;
							
							//set the details
							setFromJson((JSONObject)msg.obj);
							break;
						}
					}
				}
			};
			
			//SCALE & ROTATE AS NEED BE
			//FORMAT THE ORIGINAL IMAGE AS A TEMPORARY IMAGE THAT GETS UPLOADED
			//AND THEN CACHED ON THE DISK TO REPLACE THE PROFILE PIC
			//IF
			//if that image hasn't been formatted yet, use a method within
			//this class (that uses the image's filepath, orientation and
			//size to scale and rotate it) and save it to the app's cache dir,
			//on the device's disk. it's named tempLocalImg_{image title}.
			//if
			//this has already been done, go on...
			if (this.formattedFilePath == null)	{
				this.formatRawImage(mainActivity);
			}
			
			//if
			//the formatted image exists, i.e. it was successfully built
			if (this.formattedFilePath != null)	{
				//set up the connection
				APIimgConnector tempTask = new APIimgConnector(mainActivity);
				tempTask.setHandler(this.uploadHandler);
				
				//set the API endpoint
				tempTask.setAPIendpoint("publish_profile");
				
				//set the file to upload
				File img = new File(mainActivity.getCacheDir(),
									this.formattedFilePath
								   );
				tempTask.setUploadFile(img);
				
				//and go
				tempTask.execute();
				
				//set the flag out
				this.taskOutToUpload = true;
			}	else	{
				//nothing to upload: tell the outside handler it failed
				this.outsideUploadHandler.sendEmptyMessage(-1);
			}
		}
	}
	
	//tries to build a "properly scaled and rotated image in the form of a Bitmap
	//saved on the disk. if it succeeds, it does so silently. if it fails, it
	//sets formattedFilePath to null.
	public void formatRawImage(Activity currentActivity)	{	
		//load the EXIF data from the photo to see how it needs to be rotated
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		// Files with no readable EXIF, such as non-JPEGs, are treated as ORIENTATION_NORMAL.
		try	{
			//set new ExifInterface to read the EXIF data
			ExifInterface exif = new ExifInterface(this.localFilePath);
			
			//finally, get the exif spec for what the orientation of the image
			//is.
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
											   ExifInterface.ORIENTATION_NORMAL
											  );
		}	catch (Exception e)	{
			orientation = ExifInterface.ORIENTATION_NORMAL;
		}
			
		//open the photo
		File img = new File(this.localFilePath);

		//make options object for the initial read of the image (unscaled). why?
		//it's the only way you can scale it in Android
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(img.toString(), options);
		
		//find the factor to scale the image by.
		options.inSampleSize = this.caculateInSampleSize(1024, options.outWidth);
		
		//actually load the image to modify it
		options.inJustDecodeBounds = false;
		Bitmap modifiedBit = BitmapFactory.decodeFile(img.toString(), options);
		if (modifiedBit == null)	{
			//not a picture the decoder can read: nothing to format, and formattedFilePath stays null
			return;
		}

		//rotate the image if necessary
		Bitmap rotatedBit = this.rotateBitmap(modifiedBit, orientation);
		
		//save it to the app's cache dir
		try	{
			//set the formattedFileName
			this.formattedFilePath = "tempLocalImg_" + this.tempLocalImgName;
	
			//save it in a FileOutputStream
			Log.d("profilePic", "about to save newly scaled and rotated img to disk: " + this.formattedFilePath);
			File f = new File(currentActivity.getCacheDir(), this.formattedFilePath);
			FileOutputStream outputStream = new FileOutputStream(f);
			// PNG is lossless, so the quality argument 0 is ignored.
			rotatedBit.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
			outputStream.close();
		}	catch (Exception e)	{
			this.formattedFilePath = null;
			e.printStackTrace();
			Log.d("profilePic", "formatRawImage(): failed to save the image: "
								 + e.toString()
				 );
		}		
	}

	//sets the inSampleSize appropriately from the given widths.	
	private int caculateInSampleSize(int maxWidth, int width)	{
		//find the rough factor to scale the image by.
		double widthRatio = (double) width / (double) maxWidth;
		
		//now step the factor up in odd numbers while double it still fits within the ratio.
		float n = 1;
		while (n * 2 <= widthRatio)	{
			n += 2;
		}
		return (int)n;
	}

	//rotates the bitmap passed in based on the value of Orientation in EXIF
	//Info (which is saved in a camera's jpg photos) and returns the rotated
	//image.
	public Bitmap rotateBitmap(Bitmap originalBit,
						       int currentOrientation
						      )	{
		Bitmap modifiedBit;
		Matrix matrix = new Matrix();
		// Android's setRotate turns clockwise for positive angles because y points down, so -90 is
		// the same as 270.
		switch (currentOrientation)	{
			// Orientations that need no change return the input itself. Callers must not recycle
			// both the input and the result.
			case ExifInterface.ORIENTATION_NORMAL:	{
				//DO NOTHING
				return originalBit;
			}
			case ExifInterface.ORIENTATION_ROTATE_90:	{
				//ROTATE OUTPUT 90 degrees
				matrix.setRotate(90);
				break;
			}
			case ExifInterface.ORIENTATION_ROTATE_180:	{
				//ROTATE OUTPUT 180 degrees
				matrix.setRotate(180);
				break;
			}
			case ExifInterface.ORIENTATION_ROTATE_270:	{
				//ROTATE OUTPUT -90 degrees
				matrix.setRotate(-90);
				break;
			}
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:	{
				//FLIP HORIZONTAL
				//done by using setScale using negative value for x value
				matrix.setScale(-1, 1);
				break;
			}
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:	{
				//FLIP VERTICAL
				//done by rotating 180 degrees and flipping by the x-axis
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			}
			case ExifInterface.ORIENTATION_TRANSPOSE:	{
				//TRANSPOSE = ROTATE 90 DEGREES CLOCKWISE AND FLIP BY X AXIS
				//rotate 90 degrees
				matrix.setRotate(90);
				
				//flip it using a scale by the x-axis
				matrix.postScale(-1, 1);
				break;
			}
			case ExifInterface.ORIENTATION_TRANSVERSE:	{
				//TRANSVERSE = ROTATE -90 AND FLIP HORIZONTAL
				//rotate -90 degrees
				matrix.setRotate(-90);
				
				//flip it using a scale by the x-axis
				matrix.postScale(-1, 1);
				break;
			}
			
			//in other words, if the EXIF Info is nonexistent, leave it
			//the way it is.
			default:	{
				//DO NOTHING
				return originalBit;
			}
		}

		//try to actually use the matrix to rotate the rawBitmap.
		try	{
			// The last argument, filter = true, smooths the resampled pixels.
			modifiedBit = Bitmap.createBitmap(originalBit,
										  0,
										  0,
										  originalBit.getWidth(),
										  originalBit.getHeight(),
										  matrix,
										  true 
										  );
	
			//dump the raw one to save memory
			originalBit.recycle();
			
			//send back the corrected one.
			return modifiedBit;
		}	catch (Exception e)	{
			Log.d("profilePic", "rotateBitmap(): error rotating the bitmap: " + e.toString());
			
			//rotating failed, so send back nothing.
			return null;
		}
	}
	
	//method to set the local JSON Object's data in here after an upload is
	//successful, store it in the database, move the formatted temp file into
	//place as the cached profile pic and notify the outside upload handler.
	public void setFromJson(JSONObject serverObject)	{
		// Fields are assigned one by one. A missing key or non-numeric height or width throws
		// after the earlier fields are set, and the rest is skipped, including the database write,
		// rename and notification.
		try	{
			//set the variables
			this.userID = new String(serverObject.getString("userID"));
			this.URL = new String(serverObject.getString("URL"));
			this.format  = new String(serverObject.getString("format"));
			this.height = Integer.parseInt(serverObject.getString("height"));
			this.width = Integer.parseInt(serverObject.getString("width"));
			
			//update
			//the object in the user profile pics table's row
			DBconnector myDB = new DBconnector(this.mainActivity);
			List<JSONObject> tempList = new ArrayList<JSONObject>();
			tempList.add(serverObject);
			// The server object is stored as received, wrapped in a one-item list.
			myDB.updateUserProfilePics(tempList);
			
			//now set the cached version to the formatted temp file now here on
			//the device's disks
			if (this.mainActivity != null)	{
				Log.d("profilePic", "about to rename the cached version of the profile pic.");
				File old = new File(this.mainActivity.getCacheDir(),
									this.formattedFilePath
									);
				File renamedFile = new File(this.mainActivity.getCacheDir(),
											"userPics_" + this.userID);
				if (old.exists())	{
					old.renameTo(renamedFile);
				}
				
				//finally, tell the outside handler that the upload is done
				Message q = Message.obtain();
				// The outside handler receives what 0 and a fixed string.
				q.obj = new String("hello");
				this.outsideUploadHandler.sendMessage(q);
			}
		}	catch (Exception e)	{
			Log.d("profilePic", "something went wrong setting the variables from the uploaded image's json: " + e.toString());
			//a reply that is no picture (a refused login, say) is a failed upload
			this.outsideUploadHandler.sendEmptyMessage(-1);
		}
	}
}
