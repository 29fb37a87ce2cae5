/*
 * Stores bitmaps as PNG files named from their url and reads them back, so the same url finds the
 * same file across runs. getImage returns null when the file is absent, and saveBitmap creates the
 * folder first and logs failures instead of throwing.
 */
package com.selrilio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmaps by url as PNG files in the Summer folder of the device's storage.
 */
public class ImageFileCache {
	private File dir = new File(Environment.getExternalStorageDirectory(), "Summer/cache");

	private File file(String url) {
		// The name joins the url's hash in hex with its length, so two urls with the same hash and
		// length share one file.
		return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
	}

	public Bitmap getImage(String url) {
		File file = file(url);
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public void saveBitmap(Bitmap bitmap, String url) {
		try {
			dir.mkdirs();
			FileOutputStream fos = new FileOutputStream(file(url));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			Util4Logger.printWithTime("saveBitmap:" + e.getMessage());
		}
	}
}
