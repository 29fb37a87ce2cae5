/*
 * Lists the device's images from the media store, grouped by bucket, and decodes image files at
 * reduced size. init must run with a Context before getImagesBucketList, because the query uses
 * the stored ContentResolver. buildImagesBucketList refills the shared map, and
 * getImagesBucketList copies its values into a new list; compress and compressToJpeg don't touch
 * that state.
 */
package com.selrilio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the device's images from the media store, grouped by bucket (folder), and scales them.
 */
public class AlbumHelper {
	private static AlbumHelper instance;
	/**
	 * Set once by init; later init calls keep the first resolver.
	 */
	private ContentResolver cr;
	/**
	 * Insertion order follows the newest-first query, so the bucket holding the most recently
	 * modified image comes first.
	 */
	private LinkedHashMap<String, ImageBucket> bucketList = new LinkedHashMap<String, ImageBucket>();

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		if (cr == null) {
			cr = context.getContentResolver();
		}
	}

	private void buildImagesBucketList() {
		// Cleared so that a refresh doesn't add every image a second time.
		bucketList.clear();
		String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cur != null) {
			while (cur.moveToNext()) {
				String path = cur.getString(0);
				String name = cur.getString(1);
				// Images with no bucket name are grouped together under an empty key.
				if (name == null) name = "";
				ImageBucket bucket = bucketList.get(name);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = name;
					bucket.imageList = new ArrayList<ImageItem>();
					bucketList.put(name, bucket);
				}
				ImageItem item = new ImageItem();
				item.setImagePath(path);
				bucket.imageList.add(item);
			}
			cur.close();
		}
	}

	/**
	 * Reads the media store again on each call; its only caller always asks to refresh.
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		buildImagesBucketList();
		return new ArrayList<ImageBucket>(bucketList.values());
	}

	private static int sampleSize(BitmapFactory.Options options, float max) {
		int size = 1;
		// Integer division on the longer side: for 4000 and max 1000, 4000/2=2000 gives 2,
		// 4000/4=1000 gives 4, 4000/8=500 stops, so the result is 4. A max of 0 gives 1.
		while (max > 0 && Math.max(options.outWidth, options.outHeight) / (size * 2) >= max) {
			size *= 2;
		}
		return size;
	}

	/**
	 * The image at path, scaled down for a view limit pixels wide; 0 keeps its size.
	 */
	public Bitmap compress(String path, int limit) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, limit);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// Sampling only divides by powers of two, so this sets the exact width and keeps the
		// ratio, e.g. 1000x750 with limit 480 gives 480x360.
		if (bitmap != null && limit > 0 && bitmap.getWidth() > limit) {
			bitmap = Bitmap.createScaledBitmap(bitmap, limit, bitmap.getHeight() * limit / bitmap.getWidth(), true);
		}
		return bitmap;
	}

	/**
	 * The image at path as JPEG bytes, scaled down so that its longer side fits maxSize.
	 */
	public byte[] compressToJpeg(String path, float maxSize) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// The scale is capped at 1, so small images are never enlarged: 3000x2000 with maxSize
		// 1500 gives 0.5, so 1500x1000.
		float scale = Math.min(1f, maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (scale < 1f) {
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		return bos.toByteArray();
	}
}
