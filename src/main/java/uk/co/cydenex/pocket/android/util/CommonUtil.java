/*
 * Shared constants and static helpers for the app: keys for passing values between screens, mode
 * codes, image cache timing and size limits, and builders for cover-image file paths and web
 * paths. The file helpers place images in the application's images directory, named by a prefix
 * plus the magazine id, so a given magazine id maps to the same cached file each time. Address and
 * payment card choices are kept as ids in one private SharedPreferences file, and each is read
 * with a -1 default when nothing has been saved.
 */
package uk.co.cydenex.pocket.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.File;

import uk.co.cydenex.mobile.model.Address;
import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.PaymentCard;
import uk.co.cydenex.pocket.android.CydenexApplication;
import uk.co.cydenex.pocket.android.catalog.Magazine;

public class CommonUtil {
    public static final String MODE_KEY = "ACTIVITY_MODE";

    public static final int MODE_ACC_CREATE = 9999;

    /*
     * Title Mode
     */
    public final static int TITLE_MODE_DEFAULT = -1;
    public final static int TITLE_MODE_SEARCH = 100;
    public final static int TITLE_MODE_BY_CAT = 200;

    /**
     * Name-Value parameter constants
     */
    public final static String SEARCH_KEYWORD_KEY = "SEARCH_KEYWORD";
    public final static String SEARCH_BY_CAT_ID_KEY = "SEARCH_CAT_ID";
    public final static String SEARCH_BY_CAT_ID_NAME_KEY = "SEARCH_CAT_NAME";
    public final static String UPDATE_NUM_TITLES_KEY = "UPDATE_NUM_TITLES_KEY";

    public final static String BROWSE_INITIAL_POSITION = "BROWSE_INIT_POS";
    public final static String BROWSE_INITIAL_ID = "BROWSE_INIT_ID";

    public final static String GET_ISSUE_INTENT_KEY = "GET_ISSUE";
    public final static String HIRES_BROWSE_INTENT_MAG = "HIRES_BROWSE_MAG";

    public static final boolean STORE_HIRES_IMG = false;

    /**
     * Time after which a cached magazine image is considered expired and
     * will be reloaded from the network.
     */
    public static final long DEFAULT_IMG_RETAIN_PERIOD = 432000000L; // 5 days

    /**
     * When thumbnail cannot be retrieved for some reason application will try
     * to load one later and user may wait some time. So there is some
     * configurable delay time to give a shoot next time module try to retrieve
     * an image.
     */
    public static final long DEFAULT_IMG_THUMB_WAIT_TRY = 60 * 60000L; // 1 hour

    /**
     * Evaluates to 900000, fifteen minutes in milliseconds.
     */
    public static final long IMG_PURGE_WAIT_TIME = 15 * 60000L; // 15
                                                                // Minutes

    public static final int IMG_PURGE_UPPER_LIMIT_DEFAULT = 1024 * 1024 * 3 / 2; // 1.5Mb

    /**
     * Exactly 1048576 bytes; the upper limit above works out to 1572864 bytes through integer
     * arithmetic (3145728 / 2).
     */
    public static final int IMG_PURGE_LOWER_ESTM_TH = 1024 * 1024 * 1; // 1Mb

    public static final int IMG_PURGE_AVG_FILE_SIZE = 10 * 1024; // 10Kb

    public static final int DEFAULT_NUM_ISSUES_FROM_FEED = 3;
    public static final int DEFAULT_BROWSE_PAGE_SIZE = 10;

    /**
     * Evaluates to 600000, which is ten minutes if read in milliseconds like the other time values
     * here.
     */
    public static final int UPDATE_FRESH_TIME = 10 * 60 * 1000;

    /**
     * Shows at most the first 11 characters of the title; a 15-character title shows its first 11,
     * while a 6-character title is shown unchanged.
     */
    public static void setRightTitle(TextView titleBar, String title) {
        int maxLength = 11;
        // Clamping to the title length keeps substring from running past the end of short titles.
        if (title.length() < maxLength)
            maxLength = title.length();
        String shortTitle = title.substring(0, maxLength);
        titleBar.setText(shortTitle);
    }

    /**
     * Maps issues per year to a word for four common counts; any other count is spelled out, e.g.
     * 4 gives "4 per year".
     */
    public static CharSequence frequencyInWords(int frequency) {
        String freqWord;
        switch (frequency) {
        case 1:
            freqWord = "Yearly";
            break;
        case 12:
            freqWord = "Monthly";
            break;
        case 26:
            freqWord = "Fortnightly";
            break;
        case 52:
            freqWord = "Weekly";
            break;
        default:
            freqWord = frequency + " per year";
        }
        return freqWord;
    }

    /**
     * Relative web path of an issue's cover thumbnail, built from the issue id; id 57 yields
     * /Images/Mags/Cover/Issues/Thumbs/57.jpg, and getWebPathHiRes gives the Zoom counterpart.
     */
    public static String getWebPathThumbnail(Issue issue) {
        return "/Images/Mags/Cover/Issues/Thumbs/" + issue._id + ".jpg"; 
    }
    public static String getWebPathHiRes(Issue issue) {
        return "/Images/Mags/Cover/Issues/Zoom/" + issue._id + ".jpg"; 
    }
    
    
    /**
     * The Magazine overloads delegate to the int versions, so both forms name the same file;
     * magazine id 42 gives img_th_curr_42.jpg in the images directory.
     */
    public static File getCurrentIssueThumbFile(Magazine m) {
        return getCurrentIssueThumbFile(m.id);
    }

    public static File getCurrentIssueThumbFile(int magId) {
        return new File(CydenexApplication.getImagesDir(), "img_th_curr_" + magId
                + ".jpg");
    }

    public static File getPreviousIssueThumbFile(Magazine m) {
        return getPreviousIssueThumbFile(m.id);
    }

    public static File getPreviousIssueThumbFile(int magId) {
        return new File(CydenexApplication.getImagesDir(), "img_th_prev_" + magId
                + ".jpg");
    }

    /**
     * Builds the name directly instead of delegating, but yields the same file as the int overload
     * below.
     */
    public static File getMagGeneralThumbFile(Magazine m) {
        return new File(CydenexApplication.getImagesDir(), "img_th_mag_" + m.id
                + ".jpg");
    }

    public static File getMagGeneralThumbFile(int magId) {
        return new File(CydenexApplication.getImagesDir(), "img_th_mag_" + magId
                + ".jpg");
    }

    /**
     * High-resolution files use the img_hr_ prefix, which keeps them apart from thumbnails of the
     * same magazine.
     */
    public static File getCurrentIssueHiresFile(Magazine m) {
        return getCurrentIssueHiresFile(m.id);
    }

    public static File getCurrentIssueHiresFile(int magId) {
        return new File(CydenexApplication.getImagesDir(), "img_hr_curr_" + magId
                + ".jpg");
    }

    public static File getPreviousIssueHiresFile(Magazine m) {
        return getPreviousIssueHiresFile(m.id);
    }

    public static File getPreviousIssueHiresFile(int magId) {
        return new File(CydenexApplication.getImagesDir(), "img_hr_prev_" + magId
                + ".jpg");
    }

    public static final int ADDRESS_MODE_ADD = 42;
    public static final int ADDRESS_MODE_EDIT = 300;

    public static final int CARD_MODE_ADD = 69;
    public static final int CARD_MODE_EDIT = 777;

    public static final int CARD_MODE_ADD_REGISTRATION = 808;

    /**
     * Name of the private preferences file shared by the address and payment card getters and
     * setters below.
     */
    public static final String APP_PREFS = "CydenexApplPrefs";
    public static final String APP_PREFS_USERNAME = "Pref:Username";
    public static final String APP_PREFS_ADDRESS_ID = "Pref:AddressID";
    public static final String APP_PREFS_PAYCARD_ID = "Pref:CardID";

    public static final int MODE_DEFAULT = -1;

    /**
     * Returns -1 when no address id has been stored.
     */
    public static int getAddressPref(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(APP_PREFS_ADDRESS_ID, -1);
    }

    public static void setAddressPref(Context c, Address address) {
        SharedPreferences prefs = c.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the address id is stored, so the Address passed in must already carry its id;
        // commit writes synchronously before returning.
        editor.putInt(APP_PREFS_ADDRESS_ID, address.id);
        editor.commit();
    }

    public static int getPaymentCardPref(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // Returns -1 when no card id has been stored, matching getAddressPref.
        return prefs.getInt(APP_PREFS_PAYCARD_ID, -1);
    }

    public static void setPaymentCardPref(Context c, PaymentCard card) {
        SharedPreferences prefs = c.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(APP_PREFS_PAYCARD_ID, card.id);
        editor.commit();
    }

}
