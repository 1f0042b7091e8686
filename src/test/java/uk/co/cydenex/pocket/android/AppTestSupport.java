package uk.co.cydenex.pocket.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.cydenex.StandIn;
import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;

/**
 * Base of the app tests: the stand-in, Wi-Fi, waiting for tasks, and a fresh catalogue for each
 * test (the app keeps its dataset in a static that outlives one test's application).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	@Before
	public void onWifiWithStandIn() throws Exception {
		onWifi();
	}

	@After
	public void forgetCatalogue() {
		CatalogueDatasetManager.dataset = null;
		CydenexApplication.setNextUpdateAttempt(-1);
		CydenexApplication.server_time_offset = 0L;
	}

	/** Starts the stand-in and puts the device on Wi-Fi, as a user at home would be. */
	public static void onWifi() throws Exception {
		StandIn.start();
		network(ConnectivityManager.TYPE_WIFI, true);
	}

	public static void network(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Puts magazine 34, which the service has withdrawn, into the catalogue, as an older one holds it. */
	public static void insertWithdrawnMagazine() {
		Magazine withdrawn = new Magazine();
		withdrawn.setId(34);
		withdrawn.setTitle("Kit Car Builder");
		withdrawn.setDescription("Building and driving kit cars.");
		withdrawn.setImageWebPath("/Images/Mags/Cover/34.jpg");
		withdrawn.setCategories(new ArrayList<Category>());
		CatalogueDatasetManager.dataset.database.insert(withdrawn);
	}

	/** Runs the main looper until the condition holds, or fails after 20 seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
