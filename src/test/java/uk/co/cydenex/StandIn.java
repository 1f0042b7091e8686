package uk.co.cydenex;

import java.lang.reflect.Field;
import java.util.function.Predicate;

/**
 * Starts the web-service stand-in once per test JVM, in the system class loader so that every
 * Robolectric sandbox talks to the same one.
 */
public final class StandIn {
	private static Class<?> server;
	private static Object instance;

	public static synchronized void start() throws Exception {
		if (server == null) {
			Class<?> c = ClassLoader.getSystemClassLoader().loadClass("standin.WebServiceStandIn");
			Object s = c.getConstructor(String.class).newInstance("stubs/standin-data.json");
			c.getMethod("start", String.class).invoke(s, "stubs/standin.p12");
			server = c;
			instance = s;
		}
	}

	/** Stops it, as when the service is down; the next start() brings up a fresh one. */
	public static synchronized void stop() throws Exception {
		server.getMethod("stop").invoke(instance);
		server = null;
	}

	/** Runs r while the stand-in holds every reply back, as a slow service would. */
	public static void holdReplies(Runnable r) {
		synchronized (instance) {
			r.run();
		}
	}

	/** Makes the billing stand-in authorise payments, or, with null, answer unpaid again. */
	public static void authorisePayments(Predicate<Object> authoriser) throws Exception {
		Field f = server.getField("paymentAuthoriser");
		f.set(null, authoriser);
	}
}
