package uk.co.cydenex;

import java.lang.reflect.Field;
import java.util.function.Predicate;

/**
 * Starts the web-service stand-in once per test JVM, in the system class loader so that every
 * Robolectric sandbox talks to the same one.
 */
public final class StandIn {
	private static Class<?> server;

	public static synchronized void start() throws Exception {
		if (server == null) {
			Class<?> c = ClassLoader.getSystemClassLoader().loadClass("standin.WebServiceStandIn");
			Object s = c.getConstructor(String.class).newInstance("stubs/standin-data.json");
			c.getMethod("start", String.class).invoke(s, "stubs/standin.p12");
			server = c;
		}
	}

	/** Makes the billing stand-in authorise payments, or, with null, answer unpaid again. */
	public static void authorisePayments(Predicate<Object> authoriser) throws Exception {
		Field f = server.getField("paymentAuthoriser");
		f.set(null, authoriser);
	}
}
