package uk.co.cydenex;

import java.util.function.Predicate;

/**
 * Starts the web-service stand-in once per test JVM, in the system class loader and registered in
 * the system properties, so that plain tests and every Robolectric sandbox share the same one.
 */
public final class StandIn {
	private static final String KEY = "standin.instance";

	private static Object instance() {
		return System.getProperties().get(KEY);
	}

	public static void start() throws Exception {
		synchronized (System.class) {
			if (instance() == null) {
				Class<?> c = ClassLoader.getSystemClassLoader().loadClass("standin.WebServiceStandIn");
				Object s = c.getConstructor(String.class).newInstance("stubs/standin-data.json");
				c.getMethod("start", String.class).invoke(s, "stubs/standin.p12");
				System.getProperties().put(KEY, s);
			}
		}
	}

	/** Stops it, as when the service is down; the next start() brings up a fresh one. */
	public static void stop() throws Exception {
		synchronized (System.class) {
			Object s = instance();
			s.getClass().getMethod("stop").invoke(s);
			System.getProperties().remove(KEY);
		}
	}

	/** Runs r while the stand-in holds every reply back, as a slow service would. */
	public static void holdReplies(Step r) throws Exception {
		synchronized (instance()) {
			r.run();
		}
	}

	public interface Step {
		void run() throws Exception;
	}

	/** Makes the billing stand-in authorise payments, or, with null, answer unpaid again. */
	public static void authorisePayments(Predicate<Object> authoriser) throws Exception {
		Object s = instance();
		s.getClass().getField("paymentAuthoriser").set(null, authoriser);
	}
}
