package uk.co.cydenex.pocket.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.github.droidfu.DroidFuApplication;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.Price;
import uk.co.cydenex.mobile.model.Purchase;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.catalog.Magazine;
import uk.co.cydenex.pocket.android.data.titledata.JSONIssueDataLoader;
import uk.co.cydenex.pocket.android.db.CatalogueDatabaseManager;
import uk.co.cydenex.pocket.android.db.DatabaseException;
import uk.co.cydenex.pocket.android.img.FileImageLoader;
import uk.co.cydenex.pocket.android.img.HttpImageLoader;
import uk.co.cydenex.pocket.android.img.ImageManager;
import uk.co.cydenex.pocket.android.util.CommonUtil;

/**
 * Application-wide state: catalogue startup, network permission bits, update and purge timers, the
 * login session and data shared across purchase screens.
 */
public class CydenexApplication extends DroidFuApplication {

  public static final boolean DEBUG = false;
  
  public static final int MAX_SEARCH_RESULTS = 100;
  public static final int MIN_SEARCH_KEYWORD_LEN = 3;
  
  /**
   * Minutes, passed to setNextUpdateAttempt.
   */
  public static final int UPDATE_ERROR_WAIT = 3;
  public static final int UPDATE_CANCEL_WAIT = 5;
  public static final int UPDATE_SUCCESS_WAIT = 10;
  
	private static Context applicationContext;
	private static ConnectivityManager connManager;
	private static TelephonyManager teleManager;

	/**
	 * Single-bit flags combined with OR; each can... check tests only its own bit. NET_ACT_ALL
	 * sets every bit, including ones with no name.
	 */
	public static int NET_ACT_DL_THUMBS = 0x01;
	public static int NET_ACT_DL_JSON_ISSUEDATA = 0x02;
	public static int NET_ACT_DL_HIRES = 0x04;
	public static int NET_ACT_CAT_UPDATE = 0x08;

	private static int NET_ACT_ALL = 0xff;

	public static long appStartTime = System.currentTimeMillis();

	// Server time minus device time in ms; 0 until synced.
	public static long server_time_offset = 0L;

	/**
	 * -1 lets the first update and purge run at once, because the current time is always greater.
	 */
	private static long nextImgPurgeAttempt = -1L;
	private static long nextUpdateAttempt = -1L;

	public void onCreate() {
		super.onCreate();

		// Static helpers such as getImagesDir use this, so they only work after onCreate.
		applicationContext = getApplicationContext();

		// Get the network and phone managers
		connManager = (ConnectivityManager) applicationContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		teleManager = (TelephonyManager) applicationContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			CatalogueDatabaseManager catalog = new CatalogueDatabaseManager(
					getApplicationContext());

			// The database is installed only when none is ready yet.
			if (!catalog.ready()) {
				catalog.installDatabase();
			}
			
			CatalogueDatasetManager.boot(getApplicationContext(), catalog);
			
		} catch (DatabaseException e) {

			// Something up with the database....
			Toast.makeText(this, "Error initialising database.", Toast.LENGTH_LONG).show();
			// A null dataset makes Launch finish itself.
			CatalogueDatasetManager.dataset = null;
		}

		ImageManager.boot(getApplicationContext());
		FileImageLoader.boot();
		HttpImageLoader.boot();
		JSONIssueDataLoader.boot();

		// Make sure the image directory exists.
		getImagesDir();

	}

	/**
	 * Performs a purge test on the images in the image directory. If there are
	 * more than 102 images, all but the newest ones adding up to about 1.5MB
	 * are deleted. Also syncs the server time offset.
	 */
	public void purgeImages() {
		new Thread() {
			public void run() {
				onPurgeOldImages();

				// Do time synch if it's not already been done and network
				// allows
				try {
					// Kept off the UI thread because getServerTimeOffset may make a blocking
					// network call. Failures are ignored and retried on a later resume.
					server_time_offset = getServerTimeOffset();
				} catch (Exception e) {
					//
				}
			}
		}.start();
	}

	/**
	 * Gets the offset between server and device time in ms, fetched from the
	 * server when the network allows and kept in preferences otherwise.
	 */
	public long getServerTimeOffset() {
		// 0 means not yet known, so a true offset of exactly 0 is fetched again on every call.
		if (server_time_offset == 0L) {
			// Means not been written to prefs or in memory.

			if (canGetJSONIssueDAta(networkActivityTrafficControl())) {
				JSONDataConnector json = new JSONDataConnector();
				try {
					SharedPreferences.Editor prefs = getSharedPreferences(CommonUtil.APP_PREFS,
							Context.MODE_PRIVATE).edit();
					long device_time = System.currentTimeMillis();
					long server_time = json.getServerTime(); // Synchronously
																// get time.
					long time_offset = server_time - device_time;
					prefs.putLong("TIMESYNC_STAMP_SERVER", server_time);
					prefs.putLong("TIMESYNC_STAMP_DEVICE", device_time);
					prefs.putLong("TIMESYNC_STAMP_OFFSET", time_offset);
					prefs.commit();

					server_time_offset = time_offset;

				} catch (Exception e) {
					// Don't worry.
					// This will get called again from a further onResume().
				}
			} else {
				// Get it from prefs.
				server_time_offset = getSharedPreferences(CommonUtil.APP_PREFS,
						Context.MODE_PRIVATE).getLong("TIMESYNC_STAMP_OFFSET",
						0L);
			}
		}

		return server_time_offset;
	}

	public static Context theApplicationContext() {
		return applicationContext;
	}

	private CydenexAccount account;

	private long accountLoginExpiry = 0L;
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms.
	 */
	private static final long MAX_LOGIN_SESSION_LENGTH = 30L * 60L * 1000L; // 30Mins

	public void setAccount(CydenexAccount account) {
		this.account = account;
	}

	public boolean isAccountAuthenticated() {
		// An expiry of 0 means never logged in, or logged out by clearAccountAuthentication.
		return accountLoginExpiry > System.currentTimeMillis();
	}

	public void setAccountAuthenticationSuccess() {
		if (account == null) {
			throw new IllegalStateException("No account set!");
		}
		accountLoginExpiry = System.currentTimeMillis()
				+ MAX_LOGIN_SESSION_LENGTH;

		// Write the username to preferences...
		SharedPreferences.Editor prefs = getSharedPreferences(CommonUtil.APP_PREFS, Context.MODE_PRIVATE)
				.edit();
		prefs.putString(CommonUtil.APP_PREFS_USERNAME, account.username);
		prefs.commit();

	}

	public void clearAccountAuthentication() {
		accountLoginExpiry = 0L;
	}

	public CydenexAccount getAccount() {
		return account;
	}

	/**
	 * Tests the current network state and returns the set of capabilities
	 * permitted based on a matrix of these capabilities.
	 * 
	 * @return integer representing the set of permitted behaviour.
	 */
	public static int networkActivityTrafficControl() {
		int permissions = 0;
		NetworkInfo currentNet = connManager.getActiveNetworkInfo();

		// With no connected network, no activity is permitted.
		if (currentNet != null && currentNet.isConnected()) {
			// Data connection available.
			if (currentNet.getTypeName().equals("WIFI")) {
				// Bandwidth is unlimited.
				permissions |= NET_ACT_ALL;
			} else {
				// No WIFI
				int bearer = teleManager.getNetworkType();
				// Depends on the order of the NETWORK_TYPE constants: UNKNOWN 0, GPRS 1, EDGE 2.
				// Anything above EDGE counts as fast.
				if (bearer > TelephonyManager.NETWORK_TYPE_EDGE) {
					// Advanced 3g or better.
					permissions |= NET_ACT_ALL;
				} else if (bearer > TelephonyManager.NETWORK_TYPE_UNKNOWN) {
					// GPRS or EDGE only.
					permissions |= NET_ACT_DL_THUMBS;
					permissions |= NET_ACT_DL_JSON_ISSUEDATA;
				} else {
					// Unknown bearer.
					// So assume the safest...
					// Don't add anything to perms because the un-initialised
					// state is 0 which permits no capabilities.
				}
			}
		}

		return permissions;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	private void onPurgeOldImages() {
		// 1. Iterate the image directory
		// 2. If more than 102 images then keep the newest ones up to about 1.5MB
		File[] imageFiles = getImagesDir().listFiles();

		// At 102 files or fewer nothing is deleted and the purge timer is not reset, so the check
		// runs again on every resume.
		if (imageFiles.length > 102) {
			Thread purgeThread = new Thread() {
				Comparator<File> newestFirst = new Comparator<File>() {
					public int compare(File f1, File f2) {
						// Sorts by modification time, newest first.
						return Long.compare(f2.lastModified(), f1.lastModified());
					}
				};

				public void run() {
					Arrays.sort(imageFiles, newestFirst);

					int length = imageFiles.length;
					long totalSize = 0L;
					int targetSize = CommonUtil.IMG_PURGE_UPPER_LIMIT_DEFAULT; // 1.5mb
					int num_deleted = 0;

					for (int i = 0; i < length; i++) {
						// The file that crosses the target is also kept. With a total of 1,500,000
						// and a 200,000-byte file next, the kept total ends at 1,700,000.
						if (totalSize < targetSize) {
							totalSize += imageFiles[i].length();
						} else {
							imageFiles[i].delete();
							++num_deleted;
						}
					}

					// The next purge can come no sooner than 15 minutes after a completed one.
					successfulPurgeing();
				}
			};
			purgeThread.start();

		}

	}

	private static void successfulPurgeing() {
		// Reset alarm (15 mins).
		nextImgPurgeAttempt = System.currentTimeMillis() + CommonUtil.IMG_PURGE_WAIT_TIME;
	}

	public static final boolean attemptImagePurge() {
		return (System.currentTimeMillis() > nextImgPurgeAttempt);
	}

	public static boolean canGetJSONIssueDAta(int permission) {
		return (NET_ACT_DL_JSON_ISSUEDATA & permission) == NET_ACT_DL_JSON_ISSUEDATA;
	}

	public static boolean canGetThumbs(int permission) {
		return (NET_ACT_DL_THUMBS & permission) == NET_ACT_DL_THUMBS;
	}

	public static boolean canGetHiRes(int permission) {
		return (NET_ACT_DL_HIRES & permission) == NET_ACT_DL_HIRES;
	}

	public static File getImagesDir() {
		// getDir creates the directory if it is missing, so any call also makes sure it exists.
		return applicationContext.getDir("ima", MODE_PRIVATE);
	}

	public static boolean attemptUpdate() {
		return (System.currentTimeMillis() > nextUpdateAttempt);
	}

	
	/**
	 * Sets the alarm for next attempted update.
	 * 
	 * @param duration  wait duration in mins.  
	 */
	public static void setNextUpdateAttempt(int duration) {
		// Minutes to ms in int arithmetic: 10 becomes 600,000.
		nextUpdateAttempt = System.currentTimeMillis()
		+ (duration * 60 * 1000);
	}

	/******************************************************** Cross Activity Data **/
	Magazine pChosenMagazine;

	Price[] pChosenTitlePriceList;

	Purchase pOngoingPurchase;

	/**
	 * Drops all purchase state; resetPurchasing below keeps the purchase and drops only its cvv.
	 */
	public void clearPurchasing() {
		pChosenMagazine = null;
		pChosenTitlePriceList = null;
		pOngoingPurchase = null;
	}

	/**
	 * Clears the card security code of the ongoing purchase.
	 */
	public void resetPurchasing() {
		if (pOngoingPurchase != null) {
			pOngoingPurchase.cvv = null;
		}
	}

	public synchronized void purchasingSetChosenMagazine(Magazine chosenMag) {
		pChosenMagazine = chosenMag;
	}

	public synchronized Magazine purchasingGetChosenMagazine() {
		return pChosenMagazine;
	}

	public synchronized void purchasingSetChosenPriceList(Price[] prices) {
		this.pChosenTitlePriceList = prices;
	}

	public synchronized Price[] purchasingGetChosenPriceList() {
		return pChosenTitlePriceList;
	}

	public synchronized void purchasingSetOnogingPurchase(Purchase p) {
		pOngoingPurchase = p;
	}

	public synchronized Purchase purchasingGetOngoingPurchase() {
		return pOngoingPurchase;
	}

}
