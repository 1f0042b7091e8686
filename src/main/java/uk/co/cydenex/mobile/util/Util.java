package uk.co.cydenex.mobile.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataException;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataSource;

/**
 * This class provides helpful common methods.
 */
public class Util {

	public static final JSONDataSource.ServiceEndpoint releaseMode = 
	  JSONDataSource.ServiceEndpoint.PRODUCTION;
	
	public static final boolean DEBUG = false;

	public static final String LIVE_SERVER_HOST = "www.magstore.example";
	public static final String BETA_SERVER_HOST = "preview.magstore.example";
	public static final String IMG_HOST = "www.magstore.example";
	
	/**
	 * Shared instances of SimpleDateFormat, which is not thread-safe. Call from one thread at a
	 * time. Both format in the default time zone.
	 */
	private static final SimpleDateFormat sdfUS;
	private static final SimpleDateFormat sdfUK;
	static {
		sdfUS = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sdfUK = new SimpleDateFormat("dd/MM/yy"); 
	}
	
	
	
	/**
	 * Formats a millisecond timestamp, given as a string, in the
	 * yyyy/MM/dd HH:mm:ss form the service expects.
	 * 
	 * @param miliseconds
	 *            (as a string)
	 * @return formatted date
	 */
	public static String serviceFormatDateFromMillis(String miliseconds) {
		// Long.parseLong throws NumberFormatException for non-numeric input.
		return sdfUS.format(new Date(Long.parseLong(miliseconds))
				);
	}
	
	/**
	 * See {@link #serviceFormatDateFromMillis(String)}
	 */
	public static String serviceFormatDateFromMillis(long millis) {
		return sdfUS.format(new Date(millis));
	}
	
	public static String screenFormatDateFromMillis(long millis) {
		return sdfUK.format(new Date(millis));
	}
               
	private static Pattern serverTimeParser;
	
	/**
	 * Takes a time formatted like /Date(1334187030133)/ and returns it same as 
	 * a silly long in milliseconds which we can cast back into java util time 
	 * or feed to the service over JSON.
	 * 
	 * @param date - date string to parse
	 * 
	 * @return returns server date in millisecond format
	 * 
	 * @throws JSONDataException if there were difficulties parsing the date
	 */
	public static long parseServerDate(String date) throws JSONDataException {
		// Compiled lazily on first call. The whole string must match with digits only, so
		// "/Date(1334187030133)/" gives 1334187030133, while a sign or offset inside the brackets
		// is rejected.
		if(serverTimeParser == null) serverTimeParser = Pattern.compile("\\/Date\\(([0-9]+)\\)\\/");
        Matcher m = serverTimeParser.matcher(date);
        if(m.matches()) {
            try {
                // Still fails when the digits exceed the long range.
                return Long.parseLong(m.group(1));
            } catch(NumberFormatException nfe) {
                throw new JSONDataException("Date could not be parsed: " + date);
            }
        } else {
            throw new JSONDataException("Date could not be parsed: " + date);
        }
	}
	
	public static void main(String[] args) throws JSONDataException {
		System.out.println(Util.parseServerDate(new Scanner(System.in).nextLine()));
	}

	public static String getPlatformName() {
		String s = "CydenexMobile CmdLine JSON Tester";
		try {
			// Without the Android class, the command-line name above is returned. Otherwise the
			// result is that instance's toString().
			Class<?> log = Class.forName("uk.co.cydenex.pocket.android.util.PlatformNameString");
			s = log.newInstance().toString();
		} catch(Exception e){}
		return s;
	}

	public static String getPlatformVersion() {
		// Returned unchanged when the Android version class cannot be loaded.
		String s = "-";
		try {
			Class<?> log = Class.forName("uk.co.cydenex.pocket.android.util.PlatformVersionString");
			s = log.newInstance().toString();
		} catch(Exception e){}
		return s;
	}

}
