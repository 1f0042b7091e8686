package uk.co.cydenex.pocket.android.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

import uk.co.cydenex.pocket.android.CydenexApplication;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.catalog.Magazine;
import uk.co.cydenex.pocket.android.util.CommonUtil;

/**
 * Uses offline or a mix of online/offline strategy to return a bitmap for consumptions
 * by relevant UI elements
 */
public abstract class ImageLoader {

	private static final ImageLoader online = new OnlineImageLoader();
	private static final ImageLoader offline = new OfflineImageLoader();

	/**
	 * Both loaders are shared instances. The flag only picks the strategy, and no connectivity
	 * check is made here.
	 */
	public static final ImageLoader getImageLoader(boolean areOnline) {
		return areOnline ? online : offline;
	}

	/**
	 * Returns null when the file is absent, unreadable or undecodable. Errors are swallowed.
	 */
	protected Bitmap tryLocal(File imgFile) {
		Bitmap img = null;
		if (imgFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(imgFile);
				img = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (Exception ex) { }
		}
		return img;
	}

	/**
	 * As the functionality implies, this method will cause a network connection
	 * and possibly the blocking of the thread until success
	 */
	public abstract Bitmap synchronouslyLoadCurrentHiRes(Magazine m);
	/**
	 * This method will load the best locally stored copy of a mag's galery image.
	 * If this is online, a synchronous network connection will result
	 *
	 * At the end of this call, the internal field 'coverIsCurrent' should be set to true
	 * if a boolean has been implemented by this mag object
	 */
	public abstract void synchronouslyLoadCurrentIssueThumb(Magazine m);

	private static class OfflineImageLoader extends ImageLoader {

		/**
		 * This method will load the best locally stored copy of a mag's galery image.
		 *
		 * At the end of this call, the internal field 'coverIsCurrent' should be set to true
		 * if a boolean has been implemented by this mag object
		 */
		@Override
		public void synchronouslyLoadCurrentIssueThumb(Magazine m) {
			// first look for the current issue thumb
			File currImg = CommonUtil.getCurrentIssueThumbFile(m);
			// A just_promoted current thumb is decoded but then renamed into the previous slot. It
			// is not accepted as current, and the search goes on.
			if (currImg.exists()) {
				try {
					m.coverBitmap = BitmapFactory.decodeFile(currImg.getCanonicalPath());
					// if for some reason the items record has a 'just promoted' flag
					if (m.currentIssue != null && m.currentIssue.just_promoted) {
						// move to storage as previous
						currImg.renameTo(CommonUtil.getPreviousIssueThumbFile(m));
						// and look for a previous_issue image
					} else {
						// Only a current thumb that was not just promoted marks the cover as
						// current.
						m.coverIsCurrent = true;
					return;
					}
				} catch (IOException e) {
					Log.w("OfflineImageLoader.loadCurrentIssueThumb()", "couldn't load existing image");
				}
			}

			// on failure to load the current issue thumb, as we are offline, in order of preference try to load the previous issue thumb or the logo
			// 1. previous issue
			File prevImg = CommonUtil.getPreviousIssueThumbFile(m);
			// After a just_promoted rename, this finds the same file that was just moved.
			if (prevImg.exists()) {
				try {
					m.coverBitmap = BitmapFactory.decodeFile(prevImg.getCanonicalPath());
					return;
				} catch (IOException e) { // dedicate very little time to reporting errors - we have ok to failed
					Log.w("OfflineImageLoader.loadCurrentIssueThumb()", "couldn't load previous image");
				}
			}

			// 2. the last one stored, mag general
			File magImg = CommonUtil.getMagGeneralThumbFile(m);
			// Last resort. If no file exists, coverBitmap is left as it was.
			if (magImg.exists()) {
				try {
					m.coverBitmap = BitmapFactory.decodeFile(magImg.getCanonicalPath());
				} catch (IOException e) { // dedicate very little time to reporting errors - we have ok to failed
					Log.w("OfflineImageLoader.loadCurrentIssueThumb()", "couldn't load previous image");
				}
			}

		}

		@Override
		public Bitmap synchronouslyLoadCurrentHiRes(Magazine m) {
			// first look for the current issue hires image
			Bitmap img = super.tryLocal(CommonUtil.getCurrentIssueHiresFile(m));
			// No network is used, and coverIsCurrent is never set on this path.
			if (img == null)
				img = super.tryLocal(CommonUtil.getPreviousIssueHiresFile(m));
			return img;
		}


	}

	private static class OnlineImageLoader extends ImageLoader {
		HttpImageLoaderSync http = new HttpImageLoaderSync();

		/**
		 * This method will load the best available copy of a mag's galery image.
		 *
		 * At the end of this call, the internal field 'coverIsCurrent' should be set to true
		 * if a boolean has been implemented by this mag object
		 */
		@Override
		public void synchronouslyLoadCurrentIssueThumb(Magazine m) {
			// Looked up once here. Later steps re-check exists() because the demotion below may
			// rename this file away.
			File currissth = CommonUtil.getCurrentIssueThumbFile(m);

			Bitmap img = null;
			// first look for the current issue thumb
			if (m.currentIssue != null)
			{
				// When the catalogue flags a new image or a promotion, the network is tried first.
				// On failure the stored current thumb is demoted to the previous slot and used if
				// it decodes.
				if ( (m.currentIssue.image_def_available) || (m.currentIssue.just_promoted) )
				{
					img = fetchRemoteThumbnail(m);
					if (img != null) {
						m.coverBitmap = img;
						m.coverIsCurrent = true;
						saveCurrentIssueThumb(m);
						return;
					} else {
						// 1. throw away the old current thumb
						// 2. fall back on the previous issue thumb
						img = moveOldCurrentIssThumbToPrevious(m);

						if (img != null) {
							m.coverBitmap = img;
							return;
						}

						img = usePreviousIssueThumb(m);
						if (img != null) {
							m.coverBitmap = img;
							return;
						}
					}
				} else if (!currissth.exists()) {
					// Without such a flag, the network is tried only when no current thumb is
					// stored yet.
					img = fetchRemoteThumbnail(m);
					if (img != null) {
						m.coverBitmap = img;
						m.coverIsCurrent = true;
						saveCurrentIssueThumb(m);
						return;
					}
				}
			}

			// A stored current thumb is trusted as current without checking the server.
			if (currissth.exists()) {
				img = useCurrentThumb(m);
				if (img != null) {
					m.coverBitmap = img;
					m.coverIsCurrent = true;
					return;
				}
			}

			if (img == null) {
				img = usePreviousIssueThumb(m);
				
				if (img != null) {
					m.coverBitmap = img;
					return;
				}
				
			}

			// The general mag thumb is read from disk if present. Otherwise it is downloaded once
			// and saved as JPEG at quality 80 for later calls.
			File genMag = CommonUtil.getMagGeneralThumbFile(m);
			if (genMag.exists()) {
				try {
					FileInputStream fis = new FileInputStream(genMag);
					m.coverBitmap = BitmapFactory.decodeStream(fis);
					fis.close();
				} catch (Exception ex) { // dedicate very little time to reporting errors - we have ok to failed
					Log.w("OnlineImageLoader.loadCurrentIssueThumb()", "Couldn't open existing mag thumb: " + genMag.getAbsolutePath());
				}
			} else {
				// download
				try {
					String webPath = m.imageWebPath;
					// Same no-image rule as FileImageLoader. Here it returns with coverBitmap
					// unchanged.
					if ( (webPath == null) || (webPath.equalsIgnoreCase("null")) || (webPath.length() == 0) || (webPath.equals("/Images/noimage.jpg")) )
						return;
					img = http.loadImage(m.imageWebPath);
				} catch (Exception e) {
				}
				
				if (img != null) {
					try {
						OutputStream os = new FileOutputStream(CommonUtil.getMagGeneralThumbFile(m));
						img.compress(Bitmap.CompressFormat.JPEG, 80, os);
						os.flush();
						os.close();
					} catch (IOException e) { }
					m.coverBitmap = img;
				}
			}

		}

		private Bitmap useCurrentThumb(Magazine m) {
			Bitmap img = null;
			File currFile = CommonUtil.getCurrentIssueThumbFile(m);
			if (currFile.exists()) { // use the existing
				try {
					FileInputStream fis = new FileInputStream(currFile);
					img = BitmapFactory.decodeStream(fis);
					fis.close();
				} catch (Exception ex) { // dedicate very little time to reporting errors - we have ok to failed
					Log.w("OnlineImageLoader.loadCurrentIssueThumb()", "Couldn't open curr issue thumb: " + currFile.getAbsolutePath());
				}
			}
			return img;
		}

		/**
		 * Saves the contents of {@link Magazine#coverBitmap} to the mag's {@link File}, returned by {@link CommonUtil#getCurrentIssueThumbFile}.
		 */
		private void saveCurrentIssueThumb(Magazine m) {
			try {
				// Writing the new current thumb makes the previous-issue thumb obsolete.
				OutputStream os = new FileOutputStream(CommonUtil.getCurrentIssueThumbFile(m));
				m.coverBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
				os.flush();
				os.close();
				// once saved, if a previous issue cover exists remove it
				CommonUtil.getPreviousIssueThumbFile(m).delete();
			} catch (IOException e) {
				Log.w("OnlineImageLoader.loadCurrentIssueThumb()", "Error saving new file to storage: " + CommonUtil.getCurrentIssueThumbFile(m));
			}
		}

		/**
		 * Moves the {@link CommonUtil#getCurrentIssueThumbFile(int) current} cover art to {@link CommonUtil#getPreviousIssueThumbFile(int)}
		 * and returns its bitmap.
		 * Note: if theres a hi res file then it will be removed
		 */
		private Bitmap moveOldCurrentIssThumbToPrevious(Magazine m) {

			// The demoted issue's hires file is deleted whether or not a current thumb existed.
			Bitmap img = null;
			File lastCurr = CommonUtil.getCurrentIssueThumbFile(m);

			if (lastCurr.exists()) {
				try {
					FileInputStream fis = new FileInputStream(lastCurr);
					img = BitmapFactory.decodeStream(fis);
					fis.close();
				} catch (Exception ex) { // dedicate very little time to reporting errors - we have ok to failed
					Log.w("OnlineImageLoader.loadCurrentIssueThumb()", "Couldn't open existing issue thumb: " + lastCurr.getAbsolutePath());
				}
			// The rename is attempted even when decoding failed, so a stale current thumb does not
			// stay in the current slot.
			lastCurr.renameTo(CommonUtil.getPreviousIssueThumbFile(m));
			}

			File oldHiRes = CommonUtil.getCurrentIssueHiresFile(m);
			if (oldHiRes.exists())
				oldHiRes.delete();
			return img;
		}

		/**
		 * Returns the bitmap stored in the file {@link CommonUtil#getPreviousIssueThumbFile(int)}. Null is returned if it doesnt exist.
		 */
		private Bitmap usePreviousIssueThumb(Magazine m) {
			Bitmap img = null;
			File prevFile = CommonUtil.getPreviousIssueThumbFile(m);

			if (prevFile.exists()) {
				try {
					FileInputStream fis = new FileInputStream(prevFile);
					img = BitmapFactory.decodeStream(fis);
					fis.close();
				} catch (Exception ex) { // dedicate very little time to reporting errors - we have ok to failed
					Log.w("OnlineImageLoader.loadCurrentIssueThumb()", "Couldn't open prev issue thumb: " + prevFile.getAbsolutePath());
				}
			}
			return img;
		}

		/**
		 * Fetches the http resource containing this mag's thumb.
		 */
		private Bitmap fetchRemoteThumbnail(Magazine m) {
			Bitmap img = null;
			// Fetches only when img_time minus appStartTime is below 1. For example, equal values
			// give 0 and fetch, while img_time one unit later gives 1 and skips, returning null
			// without recording anything.
			try {
				// ensures that we DONT attempt to load images that 'shouldnt' be available
				// gets past the issues where checking for existence is to perform lots of work
				if ( (m.currentIssue.img_time - CydenexApplication.appStartTime) < 1 )
				{
					img = http.loadImage(CommonUtil.getWebPathThumbnail(m.currentIssue));
					// A null decode or an exception (see catch) is recorded as a missing image for
					// this issue.
					CatalogueDatasetManager.dataset.database.issueImg404(m.currentIssue, img == null);
				}
			} catch (Exception e) {
				// flag whether a thumb exists
				CatalogueDatasetManager.dataset.database.issueImg404(m.currentIssue, img == null);
			}
			return img;
		}

		@Override
		public Bitmap synchronouslyLoadCurrentHiRes(Magazine m) {
			// A local current hires file wins. Otherwise it downloads under the same img_time rule
			// as thumbs. A download is not written to disk here, but on success it deletes the
			// previous-issue hires file.
			Bitmap img = tryLocal(CommonUtil.getCurrentIssueHiresFile(m));
			
			if (img != null)
				m.coverIsCurrent = true;
			else if ( (m.currentIssue != null) && ( (m.currentIssue.img_time - CydenexApplication.appStartTime) < 1 ) )
			{
				try {
					img = http.loadImage(CommonUtil.getWebPathHiRes(m.currentIssue));
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				// flags whether the hires file is missing
				CatalogueDatasetManager.dataset.database.issueImg404(m.currentIssue, img == null);
				
				if (img != null) {
					m.coverIsCurrent = true;
					CommonUtil.getPreviousIssueHiresFile(m).delete();
				} else {
					img = null;
				}
			} else 
				img = null;
			return img;
		}
	}
}
