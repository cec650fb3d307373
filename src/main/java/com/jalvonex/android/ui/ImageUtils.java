/*
 * Copies an image from external storage into a JPEG in the app's private files directory, shrunk
 * and turned upright, and deletes such copies later. createLocalFileFromExternal first reads only
 * the bounds and lets calculateInSampleSize choose a power-of-two decode factor. It then reads the
 * EXIF orientation, decodes, and hands the bitmap to correctOrientation for rotation and a final
 * scale toward 1280 pixels. The result is written under a name from createLocalFile.
 * deleteLocalFile removes only files sitting directly in that directory.
 */
package com.jalvonex.android.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.jalvonex.android.R;
import com.jalvonex.android.application.JalvonexAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils
{
	/**
	 * Doubles the factor while halving once more would still leave both sides above the request.
	 * Example: a 4000x3000 image with 1280x1280 gives 2, because 2000 and 1500 are both over 1280.
	 * It then stops, because 4000/2/2 = 1000 is not.
	 */
	private static void calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options)
	{
		int inSampleSize = 1;
		int width = options.outWidth;
		int height = options.outHeight;

		while (width / inSampleSize / 2 > reqWidth && height / inSampleSize / 2 > reqHeight)
			inSampleSize *= 2;

		options.inSampleSize = inSampleSize;
	}
	
	/**
	 * Returns null only when the MIME type has no known extension. Otherwise it loops until the
	 * timestamp-based name is unused, sleeping a millisecond between tries.
	 */
	public static File createLocalFile(String mimeType)
	{
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		
		if(ext != null)
		{
			while(true)
			{
				long now = System.currentTimeMillis();
				String filename = "run_" + String.valueOf(now) + "." + ext;

				File file = new File(JalvonexAndroid.getAppContext().getFilesDir(), filename);
				
				if(!file.exists())
					return file;
				
				try
				{
					// Make sure now is different
					Thread.sleep(1);
				}
				catch(InterruptedException exception)
				{
				}
			}
		}
		else
		{
			Log.e("ImageUtils", "createLocalFile error: Unable to get extension from the given mime type");
		}
		
		return null;
	}
	
	// Create a local image file from a path pointing to an image file in the external storage
	public static File createLocalFileFromExternal(String pathName)
	{
		File ret = null;
		int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
		
		Context context = JalvonexAndroid.getAppContext();
		
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{	
			Options opts = new Options();
			// Bounds-only decode: fills outWidth and outHeight without allocating pixels, so orig
			// is still null after it.
			opts.inJustDecodeBounds = true;
			
			Bitmap orig = BitmapFactory.decodeFile(pathName, opts);
	
			calculateInSampleSize(1280, 1280, opts);
			
			opts.inJustDecodeBounds = false;
	
			// We'll also correct orientation below
			try
			{
				ExifInterface exif = new ExifInterface(pathName);
		        exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		    }
	        catch(IOException exception)
	        {
	            Log.e("ImageUtils", "createLocalFileFromExternalStorage error: Unable to get exif tags from external image");
	        }
			
			// Running out of memory during decode or rotation tells the user and returns null.
			try
			{
				orig = BitmapFactory.decodeFile(pathName, opts);
				orig = correctOrientation(orig, exifOrientation);
			}
			catch(OutOfMemoryError exception)
			{
				Log.e("ImageUtils", "createLocalFileFromExternalStorage error: Out of memory error while getting image");
				DialogHelper.showNotification(R.string.error_oom_getting_image);
				return ret;
			}
	
			if(orig == null)
			{
				Log.e("ImageUtils", "createLocalFileFromExternalStorage error: Unable to create bitmap");
			}
			else
			{
				// Every failure path below leaves ret null, so callers get a file only after the
				// JPEG was fully written at quality 70.
				File file = createLocalFile("image/jpeg");
				
				if(file != null)
				{
					try
					{
						FileOutputStream out = new FileOutputStream(file);
						orig.compress(CompressFormat.JPEG, 70, out);
						out.flush();
						out.close();
						
						ret = file;
					}
					catch(IOException exception)
					{
						Log.e("ImageUtils", "createLocalFileFromExternalStorage error: Unable to write to file");
					}
					
					orig.recycle();
				}
			}
		}
		
		return ret;
	}
	
	public static void deleteLocalFile(String pathName)
	{
		if(pathName != null && !pathName.isEmpty())
		{
			File file = new File(pathName);
			
			// Check the path as well so we don't delete external files by accident
			if(file.exists())
			{
				Context context = JalvonexAndroid.getAppContext();
				File appFolder = context.getFilesDir();
				
				// Exact parent match, so a file in a subfolder of the files directory is left
				// alone too.
				if(file.getParent().equals(appFolder.getPath()))
				{
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Returns null for a null input. When a new bitmap is built the input is recycled, so callers
	 * must use only the returned bitmap.
	 */
	private static Bitmap correctOrientation(Bitmap orig, int exifOrientation)
	{
		Bitmap ret = null;
		
		if(orig != null)
		{
			Matrix matrix = new Matrix();
			
			// Only the three plain rotations are applied; any other EXIF value, mirrored ones
			// included, leaves the matrix unrotated.
			switch(exifOrientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					break;
			}
			
			int width,height;
			
			// For quarter turns the sides swap, so the size test below uses the upright width and
			// height.
			switch(exifOrientation)
	        {
	        	case ExifInterface.ORIENTATION_ROTATE_90:
	            case ExifInterface.ORIENTATION_ROTATE_270:
	            	width = orig.getHeight();
	            	height = orig.getWidth();
	            	break;
	            default:
	            	width = orig.getWidth();
					height = orig.getHeight();
					break;
			}
			
			// Scales only when both upright sides exceed 1280, using the smaller ratio. The
			// 2000x1500 bitmap from the sample-size example gets min(0.64, 0.853) = 0.64 and
			// becomes 1280x960, while a 2000x1000 image keeps its size.
			if(width > 1280 && height > 1280)
			{
				float finalWidth = 1280;
				float finalHeight = 1280;
				
				// Calculate the image scale to fit the constraints
				float scaleFactor = Math.min(finalWidth / width, finalHeight / height);

				// Finally scale the image
				matrix.postScale(scaleFactor, scaleFactor);
				
				// No need to recalculate width and height, the scale will take care of it
			}
			
			// With no rotation and no scale the original is returned as is, avoiding a copy.
			if(matrix.isIdentity())
			{
				ret = orig;
			}
			else
			{
				ret = Bitmap.createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), matrix, true);
				
				// createBitmap can hand back the same object, and recycling it then would destroy
				// the result.
				if(ret != orig)
				{
					orig.recycle();
				}
			}
		}
		
		return ret;
	}
}
