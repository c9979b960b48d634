package com.llkj.cm.afinal.annotation.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the afinal image loader: loads an http(s) URL or a local file path into an
 * ImageView off the main thread, and sets the picture on the main thread. A view that was given
 * another address meanwhile (a recycled list row) keeps the newer one.
 */
public class FinalBitmap {
	private static final ExecutorService loader = Executors.newFixedThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FinalBitmap");
			t.setDaemon(true);
			return t;
		}
	});
	/** The address last asked for each view; touched on the main thread only. */
	private static final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	private FinalBitmap() {
	}

	/**
	 * The Context is not used here, unlike afinal's FinalBitmap, which uses it to set up its
	 * caches.
	 */
	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	/** Bitmaps are left to the garbage collector, so this changes nothing. */
	public FinalBitmap configRecycleImmediately(boolean recycleImmediately) {
		return this;
	}

	public void display(ImageView view, String uri) {
		display(view, uri, 0, 0, null, null);
	}

	/** Decodes the picture scaled down to about width x height pixels. */
	public void display(ImageView view, String uri, int width, int height) {
		display(view, uri, width, height, null, null);
	}

	public void display(ImageView view, String uri, Bitmap loadingBitmap, Bitmap loadFailBitmap) {
		display(view, uri, 0, 0, loadingBitmap, loadFailBitmap);
	}

	private void display(final ImageView view, final String uri, final int width, final int height,
			Bitmap loadingBitmap, final Bitmap loadFailBitmap) {
		if (view == null) {
			return;
		}
		wanted.put(view, uri);
		if (loadingBitmap != null) {
			view.setImageBitmap(loadingBitmap);
		}
		// Every call reads the file or downloads the address again, because this stub keeps no
		// memory or disk cache of decoded bitmaps, unlike afinal's FinalBitmap.
		loader.execute(new Runnable() {
			public void run() {
				Bitmap loaded = load(uri, width, height);
				final Bitmap bitmap = loaded != null ? loaded : loadFailBitmap;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (bitmap != null && uri.equals(wanted.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String uri, int width, int height) {
		InputStream in = null;
		HttpURLConnection conn = null;
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				conn = (HttpURLConnection) new URL(uri).openConnection();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				in = conn.getInputStream();
			} else {
				in = new FileInputStream(uri);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			byte[] data = bytes.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (width > 0 && height > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int sample = 1;
				while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
					sample *= 2;
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = sample;
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
