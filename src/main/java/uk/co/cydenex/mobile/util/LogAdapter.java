package uk.co.cydenex.mobile.util;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/** (Android) Log adapter. Plugged in to the codebase of the mobile app
 * to allow logging without having to link against a JAR from Android. */
public class LogAdapter {
	
	/** The Log that the codebase will use. */
	public static Log log;
	
	static {
		///kick off a log...
		try {
			///first check for the presence of android's logging class 
			Class.forName("android.util.Log");
			///if that worked we should be OK to instantiate AndroidLog
			log = (Log) Class.forName("uk.co.cydenex.pocket.android.util.AndroidLog").newInstance();
		} catch(Exception e) {
			// Reached when android.util.Log or the AndroidLog class cannot be loaded or
			// instantiated.
			try {
				///first check for the presence of java.util logging.
				Class.forName("java.util.logging.Logger");
				///if that worked we should be OK to use our built-in JULLog adapter
				log = new JavaUtilLog();
			} catch(Exception e1){}
		}
		
		// Still null only if both attempts above failed.
		if(log == null) {
			///neither android.util.Log nor java.util.logging were found. Very 
			///well make a log to system out.
			System.out.println("Making a default log");
			log = new Log() {
				// Prints tag and text joined by ":". i() delegates here, so both levels print
				// identically.
				public void d(String tag, String txt) {
					System.out.println(tag + ":" + txt);
				}

				public void i(String tag, String txt) {
					d(tag,txt);
				}
			};
		}
	}
	
	public static class JavaUtilLog extends Log {
		/**
		 * getLogger returns one shared logger per name, so every new JavaUtilLog adds another
		 * ConsoleHandler and duplicates each line.
		 */
		Logger reallog = Logger.getLogger("Cydenex Mobile - Core");
		public JavaUtilLog() {
			reallog.setLevel(Level.ALL);
			ConsoleHandler ch = new ConsoleHandler();
			// Without this the handler's default INFO level would drop the FINEST records d()
			// emits.
			ch.setLevel(Level.FINEST);
			reallog.addHandler(ch);
		}
		
		public void d(String tag, String txt) {
			// Tag and text are joined with no separator.
			reallog.finest(tag + txt);
		}
		
		public void i(String tag, String txt) {
			d(tag, txt);
		}
		
	}
	
	/** Helper functions of the singleton. Should hopefully see these used
	 * in the cydenex codebase. */
	public static abstract class Log {
		public abstract void d(String tag, String txt);
		public abstract void i(String tag, String txt);
	}
}
