/*
 * Shows bitmaps in ImageViews keyed by a file path (the id), checking two in-memory caches first,
 * then decoding an asset or local file in a background task, and finally fetching the url through
 * Volley's ImageLoader and writing that result to the id path. The hard cache keeps up to ten
 * bitmaps in access order and demotes its eldest entry into a static soft-reference map that the
 * garbage collector may clear. Each load with a non-empty id restarts a five-second main-thread
 * timer that empties both caches. A Boolean view tag decides whether the view's height is resized
 * to match the bitmap's proportions.
 */
package com.fenvozo.messenger.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.manager.RequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {
	private static ImageCache sInstance = null;
	private File mCacheDir = null;
	private Context mContext;
	private ImageLoader mImageLoader = null;

	private final static int HARD_CACHE_CAPACITY = 10;
	private final static int DELAY_BEFORE_PURGE = 5 * 1000; // 5 seconds

	/**
	 * Static, so it is shared by every instance, while the hard cache belongs to one instance;
	 * entries arrive here only through eviction from the hard cache.
	 */
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);
	/**
	 * With accessOrder true, each get or put moves the entry to the tail. removeEldestEntry runs
	 * after every put, so the eleventh distinct entry pushes out the least recently used one and
	 * moves it into the soft map.
	 */
	private final HashMap<String, Bitmap> sHardBitmapCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			if (size() > HARD_CACHE_CAPACITY) {
				sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));

				return true;
			} else
				return false;
		}
	};

	/**
	 * Bound to the main looper, so the purge runs on the UI thread whichever thread reset the
	 * timer.
	 */
	private final Handler purgeHandler = new Handler(Looper.getMainLooper());

	private final Runnable purger = new Runnable() {
		public void run() {
			clearCache();
		}
	};
	
	public ImageCache(Context c) {
		mContext = c;
		mImageLoader = RequestManager.getInstance(mContext).getImageLoader();
	}
	
	/**
	 * The first caller's context is kept; contexts passed in later calls are ignored once the
	 * instance exists.
	 */
	public static ImageCache getInstance(Context c) {
		if (sInstance == null) {
			sInstance = new ImageCache(c);
		}
		return sInstance;
	}
	
	public void load(String id, ImageView i) {
		loadWithUrl(id, null, i);
	}
	
	public void loadWithUrl(String id, String url, ImageView i, boolean isScale) {
		// The flag is stored as a view tag so that both the cache-hit path and the task's
		// invalidateImageView read the same value through getScaleTag.
		i.setTag(P.getIdsId(i.getContext(), "ids_item"), new Boolean(isScale));
		loadWithUrl(id, url, i);
	}
	
	/**
	 * A view with no Boolean under this tag counts as unscaled.
	 */
	private boolean getScaleTag(ImageView imageView) {
		boolean isScale = false;
		Object object = imageView.getTag(P.getIdsId(imageView.getContext(), "ids_item"));
		if (object != null && object instanceof Boolean) {
			isScale = (Boolean)object;
		}
		return isScale;
	}
	
	public void loadWithUrl(String id, String url, ImageView i) {
		// A null or empty id returns at once, leaving the view's current image and the purge timer
		// unchanged.
		if (TextUtils.isEmpty(id)) {
			return;
		}
		
		resetPurgeTimer();

		Bitmap bitmap = getBitmapFromCache(id);
		
		if (bitmap == null) {
			forceLoad(id, url, i);
		} else {
			boolean isScale = getScaleTag(i);
			if (isScale) {
				ViewGroup.LayoutParams layout = i.getLayoutParams();
				// For a 300-pixel-wide view and a 600x400 bitmap, scale is 0.5 and the height
				// becomes 200; a view not yet laid out has width 0, so scale falls back to 1 and
				// the height becomes 400.
				float scale = i.getWidth()/(float)bitmap.getWidth();
				if (scale == 0) {
					scale = 1;
				}
				layout.height = (int)(bitmap.getHeight()*scale); 
				i.setLayoutParams(layout);
				i.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			i.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Decodes on the calling thread and, unlike the task, does not put the decoded bitmap into
	 * either cache.
	 */
	public Bitmap loadBitmap(String id) {
		Bitmap bitmap = getBitmapFromCache(id);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(id);
		}
		return bitmap;
	}
	
	/**
	 * Write access needs a mounted, writable directory; a read-only mount passes only when writing
	 * is not required.
	 */
	private boolean hasStorage(boolean requireWriteAccess) {		
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess) {
				return checkFsWritable();
			} else {
				return true;
			}
		} else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		
		return false;
	}
	
	private boolean checkFsWritable() {		
		// Sets mCacheDir as a side effect; the loader task reads files only when this leaves
		// mCacheDir non-null.
		String directoryName = Environment.getExternalStorageDirectory().toString() + "/" + Define.MEGA_PATH;
	
		mCacheDir = new File(directoryName);
		if (!mCacheDir.isDirectory()) {
			if (!mCacheDir.mkdirs()) {
				return false;
			}
		}
		return mCacheDir.canWrite();
	}
	
	private void forceLoad(String id, String url, ImageView i) {
		// The view is held only weakly by the task, and each call starts its own task.
		ImageLoaderTask task = new ImageLoaderTask(i);
		task.execute(id, url);
	}
	
	private void addBitmapToCache(String file, Bitmap bitmap) {
		if (bitmap != null) {
			// Locked because background tasks and the main thread both write this LinkedHashMap.
			synchronized (sHardBitmapCache) {
				sHardBitmapCache.put(file, bitmap);
			}
		}
	}
	public Bitmap getBitmapFromCache(String id) {
	       if (id == null) return null;
	       try {
	           synchronized (sHardBitmapCache) {
	               final Bitmap bitmap = sHardBitmapCache.get(id);
	               
	               if (bitmap != null && !bitmap.isRecycled()) {
	                   // Bitmap found in hard cache
	                   // Move element to the most recently used position
	                   sHardBitmapCache.remove(id);
	                   sHardBitmapCache.put(id, bitmap);
	                   return bitmap;
	               }
	           }
	
	           // Then try the soft reference cache
	           SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(id);
	           // A soft hit is returned without being promoted back into the hard cache; a cleared
	           // reference is removed so later lookups skip it.
	           if (bitmapReference != null) {
	               final Bitmap bitmap = bitmapReference.get();
	               if (bitmap != null && !bitmap.isRecycled()) {
	                   // Bitmap found in soft cache
	                   return bitmap;
	               } else {
	                   // Soft reference has been Garbage Collected
	                   sSoftBitmapCache.remove(id);
	               }
	           }
	       } catch(Exception e) {}
	       
	       // Misses, recycled bitmaps and any exception during lookup all end here as null.
	       return null;
	}
	
	/**
	 * Downloads on the calling thread, which Android forbids on the main thread. An existing file
	 * at the id path is kept as is, however old.
	 */
	public void saveBitmapSync(String id, String url) { 
		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(url)) {
			File file = new File(id);
			if (!file.exists()) {
				downloadFile(url, id);
			}
		}
	}
	
	private void downloadFile(String url, String save_filename) {
		URI uri;
		
		try {
			uri = new URL(url).toURI();
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}

		InputStream in = null;
		try {
			in = uri.toURL().openStream();
			// The parent folder is everything before the last slash; an id with no slash makes
			// lastIndexOf return -1, and the resulting exception lands in the outer catch.
			File saveFolder = new File(save_filename.substring(0, save_filename.lastIndexOf("/")));
			if (!saveFolder.exists()) {
				saveFolder.mkdirs();
			}
			File saveImage = new File(save_filename);
			FileOutputStream fout  = new FileOutputStream(saveImage);
			FileChannel channel = fout.getChannel();

			try {
				channel.write(MediaUtils.readToByteBuffer(new MediaUtils.FlushedInputStream(in)));
			} catch (IOException e) {
				e.printStackTrace();
				// a partial file would pass the exists() check of later calls
				saveImage.delete();
			} finally {
				channel.close();
				fout.close();
			}
		} catch (Exception e) {
			Log.e("", "downloadFile Error...", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {}
			}
		}
	}

	public void clearCache() {
	    try {
			synchronized (sHardBitmapCache) {
				sHardBitmapCache.clear();
			}
			sSoftBitmapCache.clear();
		} catch (Exception e) {
		}
		
		System.gc();
	}
	
	private void resetPurgeTimer() {
		// Removing before posting keeps a single pending purge: calls at 0 s and 3 s leave one
		// purge due at 8 s.
		purgeHandler.removeCallbacks(purger);
		purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
	}
	
	class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> { 
		private String path;
		private String url;
		private final WeakReference<ImageView> imageViewRef;
		
		public ImageLoaderTask(ImageView imageView) {
			imageViewRef = new WeakReference<ImageView>(imageView);
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// Parameters come from forceLoad in order: the id path, then a url that may be null.
			path = params[0];
			url = params[1];
			try {
				Bitmap bitmap = null;
				if (path.contains("android_asset")) {
					InputStream ins = null;
					try {
						String imageName = path.substring(path.indexOf("android_asset") + 14);
						ins = mContext.getAssets().open(imageName);
						bitmap = BitmapFactory.decodeStream(ins);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (ins != null) {
							try {
								ins.close();
							} catch (Exception e) {}
						}
					}
				} else if (hasStorage(true)) {
					// Local files are read only when external storage is writable; otherwise the
					// bitmap stays null and the url fallback runs.
					if (mCacheDir != null) {
						File file = new File(path);
						if (file.exists()) {
							try {
								bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
							} catch (Exception e) {
								clearCache();
							}
						}
					}
				}

				// A null result makes onPostExecute try the url instead.
				if (bitmap == null || bitmap.isRecycled()) {
					return null;
				}
				synchronized (sHardBitmapCache) {
					sHardBitmapCache.remove(path);
					sHardBitmapCache.put(path, bitmap);
				}
		        
		        return bitmap;
			} catch (Exception e) {
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task is treated as a miss and still falls back to the url.
			if (isCancelled()) {
				bitmap = null;
			}
			if (bitmap == null) {
				if (!TextUtils.isEmpty(url)) {
					// Errors are ignored, so the view keeps whatever it showed before.
					mImageLoader.get(url, new ImageLoader.ImageListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

						}
						
						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							// Volley may call this first with isImmediate true and no bitmap when
							// nothing is cached, so null responses are skipped.
							Bitmap bm = response.getBitmap();
							if (bm != null) {

								FileOutputStream fos = null;
								try {
									// Saving to the id path lets later loads decode the file
									// locally; PNG ignores the quality value of 100.
									fos = new FileOutputStream(path);
									bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
									invalidateImageView(bm);
								} catch (Exception e) {
								} finally {
									if (fos != null) {
										try {
											fos.close();
										} catch (Exception e) {}
									}
								}
							}
						}
					});
				}
			} else {
				invalidateImageView(bitmap);
			}
		}
		
		/**
		 * The bitmap is cached before the view is touched. If the view has been collected, the
		 * exception that follows is absorbed by the catch, and the bitmap stays cached.
		 */
		private void invalidateImageView(Bitmap bitmap) {
			try {
				addBitmapToCache(path, bitmap);
				if (imageViewRef != null) {
					ImageView imageView = imageViewRef.get();
					boolean isScale = getScaleTag(imageView);
					if (isScale) {
						ViewGroup.LayoutParams layout = imageView.getLayoutParams();
						float scale = imageView.getWidth()/(float)bitmap.getWidth();
						if (scale == 0) {
							scale = 1;
						}
						layout.height = (int)(bitmap.getHeight()*scale); 
						imageView.setLayoutParams(layout);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					}
					imageView.setImageBitmap(bitmap);
				}
			} catch (Exception e) {
			}
		}
 	}
}
