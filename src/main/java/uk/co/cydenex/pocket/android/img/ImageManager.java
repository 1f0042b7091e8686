/*
 * Holds the image file-name and path constants and a single instance that boot creates from the
 * application context. Each loading method throws RuntimeException when called and clearAndFlush
 * does nothing, so callers must not reach them.
 */
package uk.co.cydenex.pocket.android.img;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import uk.co.cydenex.pocket.android.catalog.Magazine;

/**
 * Holds the image file naming constants; the loading methods are retired.
 * Implemented as a Singleton.
 */
public class ImageManager {
	public static ImageManager instance;

	public static final String JPEG_EXTN = ".jpg";
	public static final String FILESPACE_PREFIX = "img_";
	/**
	 * THUMBNAIL and HIRES are built on FILESPACE_PREFIX, giving "img_th_" and "img_hr_".
	 */
	public static final String THUMBNAIL = FILESPACE_PREFIX + "th_";
	public static final String HIRES = FILESPACE_PREFIX + "hr_";
	public static final String HIRES_PATH_PREFIX = "/images/Mags/Cover/Issues/Zoom/";

	Context context;

	private ImageManager(Context c) {
		context = c;
	}



	// == A PUBLIC INTERFACE ONTO THE MANAGER =====


	public void loadGeneralMagCover(Handler h, ImageView dest, int mag_id, String webpath) {
			throw new RuntimeException("Called an expired method");
	}

	public void loadHiResIssueCover(Handler h, ImageView dest, int issueId) {
			throw new RuntimeException("Called a retired method");
	}

	public void loadBestImageForQuickList(Handler h, ImageView dest, Magazine magazine) {
			throw new RuntimeException("Called a retired method");
	}

	// == INTERNAL MACHINERY =====

	private void load(ImageRequest ir) {
		throw new RuntimeException("Called an expired method");
	}

	public void clearAndFlush() {
	}

	/**
	 * Each call replaces the previous instance; instance stays null until boot runs.
	 */
	public static void boot(Context applicationContext) {
		instance = new ImageManager(applicationContext);
	}
}
