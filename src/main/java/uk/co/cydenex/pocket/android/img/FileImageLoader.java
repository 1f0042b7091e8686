/*
 * Serves thumbnail requests on a background loader thread from local files, trying the
 * current-issue, general and previous-issue thumbs for the request's mag_id in that order. The
 * first file that exists and decodes is put in a shared soft-reference cache keyed by file name
 * and sent to the request's handler as HAVE_IMAGE. If none decodes, the request is either queued
 * on the HTTP thumbnail loader or answered with NO_IMAGE. boot must run before imageFileQueue is
 * used.
 */
package uk.co.cydenex.pocket.android.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import uk.co.cydenex.pocket.android.data.AsyncDataLoader;
import uk.co.cydenex.pocket.android.util.CommonUtil;

/**
 * Handles the loading of images from the app's private storage.
 */
public class FileImageLoader extends AsyncDataLoader<ImageRequest> {

	public static FileImageLoader imageFileQueue;


	static final BitMapCache cache = new BitMapCache();

	@Override
	public void performRequest(ImageRequest imageRequest) {
		// Requests of any other type fall through this check and get no handler message at all.
		if (imageRequest.type == ImageRequest.ANY_THUMB ||imageRequest.type == ImageRequest.ANY_THUMB_FETCH) {
			File imgfile = CommonUtil.getCurrentIssueThumbFile(imageRequest.mag_id);
			if (imgfile.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(imgfile.getAbsolutePath());
				if (bm != null) {
					imageRequest.loadedBitmap = bm;
					cache.put(imgfile.getName(), imageRequest.loadedBitmap);
					imageRequest.updateViewWithImage(ImageRequest.HAVE_IMAGE);
					return;
				}
				
			}

			imgfile = CommonUtil.getMagGeneralThumbFile(imageRequest.mag_id);
			if (imgfile.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(imgfile.getAbsolutePath());
				if (bm != null) {
					imageRequest.loadedBitmap = bm;
					cache.put(imgfile.getName(), imageRequest.loadedBitmap);
					imageRequest.updateViewWithImage(ImageRequest.HAVE_IMAGE);
					return;
				}
			}

			imgfile = CommonUtil.getPreviousIssueThumbFile(imageRequest.mag_id);
			if (imgfile.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(imgfile.getAbsolutePath());
				if (bm != null) {
					imageRequest.loadedBitmap = bm;
					cache.put(imgfile.getName(), imageRequest.loadedBitmap);
					imageRequest.updateViewWithImage(ImageRequest.HAVE_IMAGE);
					return;
				}
			}
			
			// if we have failed then ask the network fetcher to perform the request
			if (imageRequest.webPath == null
					|| imageRequest.webPath.equalsIgnoreCase("null")
					|| imageRequest.webPath.length() == 0
					|| imageRequest.webPath.equalsIgnoreCase("/Images/noimage.jpg")) {
				
				// A missing, empty, literal "null" or placeholder web path leaves nothing to
				// fetch, so the view is told there is no image.
				imageRequest.updateViewWithImage(ImageRequest.NO_IMAGE);
			} else if (imageRequest.type == ImageRequest.ANY_THUMB_FETCH) { // fetch the current issue thumb over the network
				// The request is given the current-issue thumb file before being handed to the
				// thumbnail network queue, which needs HttpImageLoader.boot to have run.
				imageRequest.cachedFile = CommonUtil.getCurrentIssueThumbFile(imageRequest.mag_id);
				HttpImageLoader.thumbnails.queueRequest(imageRequest);
			} else {
				imageRequest.updateViewWithImage(ImageRequest.NO_IMAGE);
			}
			
			
		}
		
	}

	public static final void boot() {
		imageFileQueue = new FileImageLoader("FileImageLoader");
		imageFileQueue.start();
	}

	private FileImageLoader(String threadname) {
		super(threadname);
	}
	
	/**
	 * Values are soft references, so bitmaps can be reclaimed under memory pressure while their
	 * keys remain; size() first drops entries whose referent is gone, so it counts only live
	 * bitmaps.
	 */
	private static class BitMapCache extends HashMap<String, SoftReference<Bitmap>> {

		@Override
		public int size() {
			purgeNullPointingKeys();
			return super.size();
		}
		
		private void purgeNullPointingKeys() {
			Set<String> keys = super.keySet();
			for (Iterator<String> it = keys.iterator(); it.hasNext();) {
				String k = it.next();
				if (super.get(k) == null || super.get(k).get() == null)
					it.remove();
			}
		}
		
		public Bitmap getBitmap(String key) {
			// Returns null both for an unknown key and for a key whose bitmap has already been
			// collected.
			return (super.get(key) != null) ? super.get(key).get() : null;
		}
		
		public void put(String key, Bitmap value) {
			super.put(key, new SoftReference<Bitmap>(value));
		}
		
	}

}
