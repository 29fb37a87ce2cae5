/*
 * Loads bitmaps into ImageViews from a memory cache, then a file cache, then a background
 * NewsAsyncTask. The task downloads http URLs or compresses local paths via AlbumHelper, makes
 * white transparent for gif/png, and fills both caches. Results are shown only if the view's tag
 * still equals the URL, so a reused view doesn't get another row's image. showImagesFromCache
 * reads the caches off the main thread but never fetches. mTasks tracks pending tasks for
 * cancelAllTasks.
 */
package com.selrilio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

//AsyncTask<入参，进度值，结果>
public class ImageLoader {
	/**
	 * Tag key marking that a view has received a loaded bitmap.
	 */
	public static int IMAGE_LOADED_ID = 0x94000000;
	private ImageFileCache fileCache;
	private ImageMemoryCache memoryCache;
	private Set<NewsAsyncTask> mTasks = new HashSet<NewsAsyncTask>();

	public ImageLoader(ListView listView, Context context) {
		memoryCache = new ImageMemoryCache(context);
		fileCache = new ImageFileCache();
	}

	/**
	 * Uses a 10-second connect timeout and returns null for a null or empty URL or on any failure;
	 * the stream is closed in finally.
	 */
	public Bitmap getBitmapFromURL(String urlString) {
		Bitmap bitmap = null;
		InputStream is = null;
		if (urlString != null) {
			try {
				if (urlString.length() > 0) {
					URL url = new java.net.URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					is = new BufferedInputStream(conn.getInputStream());
					bitmap = BitmapFactory.decodeStream(is);
					conn.disconnect();
				}
			} catch (Exception e) {
				bitmap = null;
				Util4Logger.printWithTime("图片下载失败："+urlString);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bitmap;
	}

	public void showLocalImg(int resId, int type) {
	}

	public void showImagesFromCache(ImageView imageView, String url) {
		showImagesFromCache(imageView, url, 0);
	}

	/**
	 * cornerRound is a radius in pixels, and 0 means square corners.
	 */
	public void showImagesFromCache(ImageView imageView, String url, final int cornerRound) {
		if (url != null && !url.isEmpty()) {
			// The URL tag is set only on an untagged view; if the view carries another URL, the
			// result is dropped in onPostExecute.
			if (imageView != null && imageView.getTag() == null) {
				imageView.setTag(url);
				System.out.println("*************Tag null"+url);
			}
			new AsyncTask<String, Void, Bitmap>() {
				String url;
				@Override
				protected Bitmap doInBackground(String... params) {
					url = params[0];
					Bitmap bitmap = null;
					try {
						// Checks memory then file only: no network fetch, and a file hit is not
						// copied into memory.
						bitmap = memoryCache.getBitmapFromCache(url);
						if (bitmap == null) {
							bitmap = fileCache.getImage(url);
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap thumb) {
					if (thumb != null) {
						if (url.equals(imageView.getTag())) {
							Bitmap bm = thumb;
							if (cornerRound > 0)
								bm = toRoundCorner(thumb, cornerRound);
							imageView.setImageBitmap(bm);
							imageView.setTag(IMAGE_LOADED_ID, true);
						} 
					} 
				}
			}.execute(url);
		} else {
			System.out.println("**********************url is null");
		}
	}

	/**
	 * Draws an opaque rounded rectangle, then SRC_IN keeps the source pixels only inside it.
	 * ARGB_8888 keeps the corners transparent.
	 */
	private Bitmap toRoundCorner(Bitmap bitmap, int cornerRound) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = cornerRound;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * cancel(false) lets running work finish but skips onPostExecute, so the set is cleared here.
	 */
	public void cancelAllTasks() {
		if (mTasks != null) {
			for (NewsAsyncTask task : mTasks) {
				task.cancel(false);
			}
			mTasks.clear();
		}
	}

	/**
	 * Prefetches URLS[start] up to but excluding URLS[end] with radius 6 and no view, which only
	 * fills the caches.
	 */
	public void loadImages(String[] URLS, int start, int end) {
		for (int i = start; i < end; i++) {
			String url = URLS[i];
			loadOneImage(url, 6, null);
		}
	}

	/**
	 * Sets every pixel exactly equal to cl to fully transparent. Called with Color.WHITE.
	 */
	private Bitmap eraseBG(Bitmap src, int cl) {
		int nw = src.getWidth();
		int nh = src.getHeight();
		Bitmap b = src.copy(Bitmap.Config.ARGB_8888, true);
		b.setHasAlpha(true);
		// Reads from src and writes into the mutable copy; only exact matches change, so
		// near-white edge pixels stay.
		int pixels[] = new int[nw * nh];
		src.getPixels(pixels, 0, nw, 0, 0, nw, nh);
		for (int i = 0; i < nw * nh; i++) {
			if (pixels[i] == cl)
				pixels[i] = 0;
		}
		b.setPixels(pixels, 0, nw, 0, 0, nw, nh);
		return b;
	}

	public void loadOneImage(String url, int cornerRound, ImageView imageView) {
		loadOneImage(url, cornerRound, imageView,0);
	}
	
	/**
	 * limit goes only to AlbumHelper.compress for local paths.
	 */
	public void loadOneImage(String url, int cornerRound, ImageView imageView,int limit) {
		if (url != null && !url.isEmpty()) {
			if (imageView != null && imageView.getTag() == null) {
				imageView.setTag(url);
				System.out.println("*************Tag null"+url);
			}
			// Cache lookups run on the calling thread; a file hit is promoted into memory.
			Bitmap bitmap = memoryCache.getBitmapFromCache(url);
			if (bitmap == null) {
				bitmap = fileCache.getImage(url);
				if (bitmap == null) {
					NewsAsyncTask task = new NewsAsyncTask(imageView, url, cornerRound);
					task.execute(limit);
					mTasks.add(task);
				} else {
					memoryCache.addBitmapToCache(url, bitmap);
				}
			}
			// A cache hit is shown at once, without the tag check the task uses.
			if (bitmap != null && imageView != null) {
				if (cornerRound > 0)
					bitmap = toRoundCorner(bitmap, cornerRound);
				imageView.setImageBitmap(bitmap);
				imageView.setTag(IMAGE_LOADED_ID, true);
			}
		}
	}

	private class NewsAsyncTask extends AsyncTask<Integer, Void, Bitmap> {

		private String mUrl;
		private ImageView imageView;
		private int cornerRound = 0;

		NewsAsyncTask(ImageView imageView, String url, int cornerRound) {
			this.imageView = imageView;
			mUrl = url;
			this.cornerRound = cornerRound;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap bitmap;
			// Any URL containing "http" is fetched over the network; everything else is treated as
			// a local path.
			if (mUrl.contains("http")) {
				bitmap = getBitmapFromURL(mUrl);
			} else {
				bitmap = AlbumHelper.getHelper().compress(mUrl,params[0]);
			}
			if (bitmap != null) {
				// The extension check ignores case, and the erased bitmap is what gets cached, so
				// later hits are transparent too.
				if (mUrl.toLowerCase().endsWith("gif") || mUrl.toLowerCase().endsWith("png"))
					bitmap = eraseBG(bitmap, Color.WHITE);
				memoryCache.addBitmapToCache(mUrl, bitmap);
				fileCache.saveBitmap(bitmap, mUrl);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (bitmap != null) {
				if (imageView != null && mUrl.equals(imageView.getTag())) {
					Bitmap mb = bitmap;
					if (cornerRound > 0)
						mb = toRoundCorner(bitmap, cornerRound);
					imageView.setTag(IMAGE_LOADED_ID, true);
					imageView.setImageBitmap(mb);
				}
			}
			// Each finished task removes itself from mTasks.
			mTasks.remove(this);
		}
	}
}
