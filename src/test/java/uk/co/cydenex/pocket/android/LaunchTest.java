/*
 * Starts the app's first screen under Robolectric and checks what it shows and where its buttons
 * go, then draws it to a PNG file. A second test empties the catalogue database and opens a new
 * manager on it to show the store is still found ready.
 */
package uk.co.cydenex.pocket.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.cydenex.pocket.android.AppTestSupport.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.db.CatalogueDatabaseManager;

/**
 * Native graphics mode makes Canvas drawing produce real pixels, so the saved picture shows the
 * screen instead of a blank bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTestSupport {

	/** The app's start: writes target/launch.png. */
	@Test
	public void startShowsLaunchWithCatalogue() throws Exception {
		// The catalogue toast is already there before Launch is built, so it comes from starting
		// the application, not from this activity.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("(?s)Catalog Loaded\\.\n9 Categories\n13 Magazines"));
		// setup runs the activity through create, start and resume, so focus and listeners are in
		// place for the checks below.
		Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
		EditText search = (EditText) launch.findViewById(R.id.searchfield);
		assertEquals("Pocket Cydenex", ((TextView) launch.findViewById(R.id.left_title)).getText().toString());
		// the search box takes the first focus, which clears its " Search..." text
		assertTrue(search.hasFocus());
		assertEquals("", search.getText().toString());
		// left empty, it gets its text back; focused again, it is cleared again
		search.getOnFocusChangeListener().onFocusChange(search, false);
		assertEquals(" Search...", search.getText().toString());
		search.getOnFocusChangeListener().onFocusChange(search, true);
		assertEquals("", search.getText().toString());

		((ImageButton) launch.findViewById(R.id.browse)).performClick();
		// getNextStartedActivity removes the intent it returns, so the search check below sees
		// only the intent from the search button.
		assertEquals(CategoryBrowser.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		// The keyword set here must reach TitleList unchanged as the SEARCH_KEYWORD extra.
		search.setText("garden");
		((ImageButton) launch.findViewById(R.id.searchbutton)).performClick();
		Intent i = shadowOf(launch).getNextStartedActivity();
		assertEquals(TitleList.class.getName(), i.getComponent().getClassName());
		assertEquals("garden", i.getStringExtra("SEARCH_KEYWORD"));

		// Nothing lays out the window in a test, so the decor view is measured and laid out at 480
		// by 800 before it is drawn.
		View root = launch.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The target directory may not exist yet, and FileOutputStream would fail without it.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			// PNG is lossless, so the quality value of 100 does not change the result.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A later start finds the database ready and reuses it. */
	@Test
	public void laterStartReusesDatabase() throws Exception {
		// The purge empties the database held by the shared dataset, so a manager built afterwards
		// can only find it ready by reusing the existing store.
		CatalogueDatasetManager.dataset.database.purge();
		CatalogueDatabaseManager again = new CatalogueDatabaseManager(RuntimeEnvironment.getApplication());
		assertTrue(again.ready());
		// Zero categories shows that the new manager did not load the catalogue again when it
		// opened.
		assertEquals(0, again.allCategoriesAsList().size());
	}
}
