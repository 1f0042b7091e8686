package uk.co.cydenex.pocket.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.cydenex.pocket.android.AppTestSupport.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.cydenex.StandIn;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.db.CatalogueDatabaseManager;

public class UpdateTest extends AppTestSupport {

	private static int count(String sql) {
		Cursor c = CatalogueDatasetManager.dataset.database.searchTitles(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** The bundled catalogue is older than the service, so UpdateScreen brings it up to date, through a pause. */
	@Test
	public void olderCatalogueIsUpdated() throws Exception {
		CatalogueDatabaseManager db = CatalogueDatasetManager.dataset.database;
		long bundled = db.getLastCatalogUpdateTime();
		// an older catalogue: it still holds the withdrawn magazine 34 and lacks category 102
		insertWithdrawnMagazine();
		db.searchTitles("DELETE FROM CATEGORY WHERE _id = 102", null).getCount();
		CatalogueDatasetManager.dataset.buildCategoryMap();

		Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
		ShadowActivity shadow = shadowOf(launch);
		await(() -> shadow.peekNextStartedActivityForResult() != null);
		Intent update = shadow.getNextStartedActivityForResult().intent;
		assertEquals(UpdateScreen.class.getName(), update.getComponent().getClassName());
		assertEquals(3, update.getIntExtra("UPDATE_NUM_TITLES_KEY", 0));

		ActivityController<UpdateScreen> controller = Robolectric.buildActivity(UpdateScreen.class, update);
		// the screen turns off and on again while the update waits on the service
		StandIn.holdReplies(() -> controller.setup().pause().resume());
		UpdateScreen screen = controller.get();
		await(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadow.receiveResult(update, Activity.RESULT_OK, null);
		assertEquals("Update Success!", ShadowToast.getTextOfLatestToast());

		assertEquals(0, count("SELECT COUNT(*) FROM MAGAZINE WHERE _id = 34"));
		assertEquals(1, count("SELECT COUNT(*) FROM MAGCATS WHERE mag_id = 24 AND cat_id = 102"));
		assertEquals(9, count("SELECT COUNT(*) FROM CATEGORY"));
		assertNotNull(CatalogueDatasetManager.dataset.getCategory(100).getChildren().get(1));
		assertTrue(db.getLastCatalogUpdateTime() > bundled);

		// brought up to date, the next check finds nothing and says nothing
		ShadowToast.reset();
		CydenexApplication.setNextUpdateAttempt(-1);
		Launch again = Robolectric.buildActivity(Launch.class).setup().get();
		await(() -> !CydenexApplication.attemptUpdate());
		assertNull(shadowOf(again).peekNextStartedActivityForResult());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** With the service down the check toasts an error. */
	@Test
	public void serviceDownIsAnUpdateError() throws Exception {
		StandIn.stop();
		try {
			Robolectric.buildActivity(Launch.class).setup();
			await(() -> ShadowToast.getTextOfLatestToast().startsWith("Update error"));
		} finally {
			StandIn.start();
		}
	}

	/** Back on the progress dialog cancels the check. */
	@Test
	public void backOnTheProgressDialogCancels() throws Exception {
		StandIn.holdReplies(() -> {
			Robolectric.buildActivity(Launch.class).setup();
			ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		});
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update cancelled"));
	}

	/** On resume, images past 102 files are purged down to the newest 1.5MB, whatever their ages, and the server time synced. */
	@Test
	public void resumePurgesImagesAndSyncsTime() throws Exception {
		File dir = CydenexApplication.getImagesDir();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 110; i++) {
			File f = new File(dir, "img_th_mag_" + i + ".jpg");
			try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
				r.setLength(20 * 1024);
			}
			f.setLastModified(now - i * 12 * 3600 * 1000L); // one every 12 hours, over 55 days
		}
		Robolectric.buildActivity(Launch.class).setup();
		await(() -> dir.list().length == 77);
		assertTrue(new File(dir, "img_th_mag_0.jpg").exists());
		assertFalse(new File(dir, "img_th_mag_109.jpg").exists());
		await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("CydenexApplPrefs", Context.MODE_PRIVATE)
				.contains("TIMESYNC_STAMP_OFFSET"));
	}
}
