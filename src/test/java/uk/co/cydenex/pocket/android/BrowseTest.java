package uk.co.cydenex.pocket.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.StandIn;
import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.util.CommonUtil;
import uk.co.cydenex.pocket.android.view.AnimatedTitleViewFlipper;

public class BrowseTest extends AppTestSupport {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * A ListView creates its row views only once it has been measured and laid out. The fixed 480
	 * by 800 size makes getChildAt return real rows.
	 */
	private static ListView laidOut(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** A cover from the stand-in is 60 pixels wide; the wait picture is 30. */
	private static boolean showsCover(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 60;
	}

	private static Intent search(String keyword) {
		// Mode 100 together with SEARCH_KEYWORD is the keyword search form. Mode 200 with
		// SEARCH_CAT_ID is the category form used further down.
		return new Intent().putExtra("ACTIVITY_MODE", 100).putExtra("SEARCH_KEYWORD", keyword);
	}

	/** Main categories in feed order, their children, then a category's magazines with covers. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void browseCategoriesToTitlesWithCovers() throws Exception {
		CategoryBrowser cats = Robolectric.buildActivity(CategoryBrowser.class).setup().get();
		ListView list = laidOut(cats.getListView());
		assertEquals(3, list.getCount());
		assertEquals("Sport", ((Category) list.getItemAtPosition(0)).getName());
		assertEquals("Cars & Motoring", ((Category) list.getItemAtPosition(1)).getName());
		assertEquals("Hobbies & Home", ((Category) list.getItemAtPosition(2)).getName());
		shadowOf(list).performItemClick(0);
		Intent sub = shadowOf(cats).getNextStartedActivity();
		// Clicking Sport passes its id, 110, on to the sub-category screen.
		assertEquals(110, sub.getIntExtra("subCategory", -1));

		SubCategoryBrowser subs = Robolectric.buildActivity(SubCategoryBrowser.class, sub).setup().get();
		list = laidOut(subs.getListView());
		assertEquals("Sport", text(subs.getWindow().getDecorView(), R.id.right_title));
		assertEquals("Cycling", ((Category) list.getItemAtPosition(1)).getName());
		shadowOf(list).performItemClick(1);
		Intent titles = shadowOf(subs).getNextStartedActivity();
		assertEquals(TitleList.class.getName(), titles.getComponent().getClassName());
		// Cycling is position 1 under Sport, and its id 112 becomes the title list's category
		// filter.
		assertEquals(112, titles.getIntExtra("SEARCH_CAT_ID", -1));

		TitleList titleList = Robolectric.buildActivity(TitleList.class, titles).setup().get();
		list = laidOut(titleList.getListView());
		assertEquals(2, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("Cycling Fitness", text(row, R.id.mag_title));
		ImageView cover = (ImageView) row.findViewById(R.id.wait_img);
		// The cover loads in the background, so the test runs the looper until the 60-pixel bitmap
		// replaces the 30-pixel wait picture.
		AppTestSupport.await(() -> showsCover(cover));
		// Showing the cover also writes the thumbnail file for magazine 32.
		assertTrue(CommonUtil.getCurrentIssueThumbFile(32).exists());
		// opened again, the cover now comes from its file
		ListView again = laidOut(Robolectric.buildActivity(TitleList.class, titles).setup().get().getListView());
		ImageView onFile = (ImageView) again.getChildAt(0).findViewById(R.id.wait_img);
		AppTestSupport.await(() -> showsCover(onFile));
	}

	/** A keyword lists its magazines; too short, no match and too many each toast and close. */
	@Test
	public void searchByKeyword() throws Exception {
		TitleList found = Robolectric.buildActivity(TitleList.class, search("garden")).setup().get();
		ListView list = laidOut(found.getListView());
		// "garden" matches three magazines, and "Garden Sheds Quarterly" is listed first.
		assertEquals(3, list.getCount());
		assertEquals("Garden Sheds Quarterly", text(list.getChildAt(0), R.id.mag_title));
		assertFalse(found.isFinishing());

		// A two-letter keyword is refused before any search runs, and the screen closes.
		assertTrue(Robolectric.buildActivity(TitleList.class, search("ab")).setup().get().isFinishing());
		assertEquals("Please use 3 or more letters\nfor your search word.", ShadowToast.getTextOfLatestToast());
		assertTrue(Robolectric.buildActivity(TitleList.class, search("zeppelin")).setup().get().isFinishing());
		assertEquals("No results for this search.", ShadowToast.getTextOfLatestToast());

		// Inserting 101 magazines titled "Zine ..." makes "zine" match at least 101 titles, which
		// the search refuses as too many.
		ArrayList<Magazine> many = new ArrayList<Magazine>();
		for (int i = 0; i < 101; i++) {
			Magazine m = new Magazine();
			m.setId(1000 + i);
			m.setTitle("Zine " + i);
			m.setDescription("A zine");
			m.setImageWebPath("");
			m.setCategories(new ArrayList<Category>());
			many.add(m);
		}
		CatalogueDatasetManager.dataset.database.insertMagazines(many);
		assertTrue(Robolectric.buildActivity(TitleList.class, search("zine")).setup().get().isFinishing());
		assertEquals("Too many results\nPlease refine your search.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A result opens in SingleTitleBrowser, filled from the service; next, previous and
	 * fling move through the results and the position goes back to TitleList; zoom shows the
	 * hi-res cover.
	 */
	@Test
	public void singleTitleBrowserAndHiResCover() throws Exception {
		TitleList titleList = Robolectric.buildActivity(TitleList.class,
				new Intent().putExtra("ACTIVITY_MODE", 200).putExtra("SEARCH_CAT_ID", 120).putExtra("SEARCH_CAT_NAME", "Gardening")).setup().get();
		shadowOf(laidOut(titleList.getListView())).performItemClick(0);
		// The browser is started for a result, so it can report the position it ends on back to
		// the list.
		Intent browse = shadowOf(titleList).getNextStartedActivityForResult().intent;
		assertEquals(SingleTitleBrowser.class.getName(), browse.getComponent().getClassName());

		ActivityController<SingleTitleBrowser> controller = Robolectric.buildActivity(SingleTitleBrowser.class, browse);
		// the screen turns off and on again while the prefetch waits on the service
		StandIn.holdReplies(() -> {
			controller.setup();
			// With replies held, this waits only for the magazines array, which is filled before
			// the service answers.
			AppTestSupport.await(() -> controller.get().magazines != null);
			controller.pause().resume();
		});
		SingleTitleBrowser stb = controller.get();
		AnimatedTitleViewFlipper flipper = (AnimatedTitleViewFlipper) stb.findViewById(R.id.sgl_tit_br_flipper);
		// The price arrives from the service only after the hold is released.
		AppTestSupport.await(() -> text(flipper.getCurrentView(), R.id.tit_br_det_tab_price_txt).equals("£6.00"));
		View shown = flipper.getCurrentView();
		assertEquals("Garden Sheds Quarterly", text(shown, R.id.tit_br_title_name));
		assertEquals("Sheds, greenhouses and potting benches.", text(shown, R.id.tit_br_desc));
		assertEquals("4 per year", text(shown, R.id.tit_br_det_tab_freq_txt));
		assertEquals("Issue 273", text(shown, R.id.tit_br_det_tab_curr_iss_date));
		// Only the shape of the next issue date is checked: three pairs of digits separated by
		// slashes.
		assertTrue(text(shown, R.id.tit_br_det_tab_next_iss_date).matches("\\d\\d/\\d\\d/\\d\\d"));
		AppTestSupport.await(() -> text(stb.getWindow().getDecorView(), R.id.sgl_title_browse_info).equals("1 of 3 results"));

		stb.findViewById(R.id.sgl_title_browse_action_next).performClick();
		AppTestSupport.await(() -> text(flipper.getCurrentView(), R.id.tit_br_title_name).equals("Puzzle Garden"));
		assertEquals("2 of 3 results", text(stb.getWindow().getDecorView(), R.id.sgl_title_browse_info));
		// After next moves to position 1, the result code is 1001. The fling with positive
		// velocity goes back to position 0 (1000), and the one with negative velocity returns to
		// position 1 (1001).
		assertEquals(1001, shadowOf(stb).getResultCode());
		stb.gestureListener.onFling(null, null, 800f, 0f);
		assertEquals(1000, shadowOf(stb).getResultCode());
		stb.gestureListener.onFling(null, null, -800f, 0f);
		assertEquals(1001, shadowOf(stb).getResultCode());
		shadowOf(titleList).receiveResult(browse, 1001, null);
		// Handing the 1001 result to TitleList selects row 1.
		assertEquals(1, titleList.getListView().getSelectedItemPosition());

		// The hi-res view needs the second magazine's current issue, which comes from the service.
		AppTestSupport.await(() -> stb.magazines[1].currentIssue != null);
		stb.findViewById(R.id.sgl_title_browse_action_flip).performClick();
		Intent zoom = shadowOf(stb).getNextStartedActivity();
		BetterHiResCoverView cover = Robolectric.buildActivity(BetterHiResCoverView.class, zoom).setup().get();
		ImageView image = (ImageView) cover.findViewById(R.id.cover_browse_img);
		AppTestSupport.await(() -> image.getVisibility() == View.VISIBLE);
		// The hi-res cover is 300 pixels wide, against 60 for the thumbnail.
		assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals("Puzzle Garden", text(cover.getWindow().getDecorView(), R.id.left_title));
	}

	/**
	 * A start that is no search closes; the prefetch finishes for a single result zoomed while
	 * it runs, and offline for a magazine with no issue whose cover is on file.
	 */
	@Test
	public void titleBrowserPrefetchFinishes() throws Exception {
		// An intent with no search extras finishes with the same toast as a search with no
		// results.
		assertTrue(Robolectric.buildActivity(SingleTitleBrowser.class, new Intent()).setup().get().isFinishing());
		assertEquals("No results for this search.", ShadowToast.getTextOfLatestToast());

		insertWithdrawnMagazine();
		uk.co.cydenex.pocket.android.catalog.Magazine stored = new uk.co.cydenex.pocket.android.catalog.Magazine();
		stored.id = 34;
		// Magazine 34 exists only in the local catalogue, with one issue stored as on sale 40 days
		// ago.
		CatalogueDatasetManager.dataset.database.replaceIssues(stored,
				Arrays.asList(new Issue(3402, "Issue 342", System.currentTimeMillis() - 40 * 24 * 3600 * 1000L, 0L, 34)));
		ActivityController<SingleTitleBrowser> kitCar = Robolectric.buildActivity(SingleTitleBrowser.class, search("Kit Car").putExtra("BROWSE_INIT_POS", 0));
		StandIn.holdReplies(() -> {
			kitCar.setup();
			AppTestSupport.await(() -> kitCar.get().magazines != null);
			kitCar.get().findViewById(R.id.sgl_title_browse_action_flip).performClick();
		});
		// Zoom starts the hi-res view even while the prefetch is still waiting on the service.
		assertEquals(BetterHiResCoverView.class.getName(), shadowOf(kitCar.get()).getNextStartedActivity().getComponent().getClassName());
		// Once the hold ends, the prefetch completes for the single result.
		AppTestSupport.await(() -> text(kitCar.get().getWindow().getDecorView(), R.id.sgl_title_browse_info).equals("1 of 1 results"));

		AppTestSupport.network(ConnectivityManager.TYPE_WIFI, false);
		// With the network off, an empty thumbnail file for 33 stands for a cover already on file.
		assertTrue(CommonUtil.getCurrentIssueThumbFile(33).createNewFile());
		SingleTitleBrowser offline = Robolectric.buildActivity(SingleTitleBrowser.class, search("Puzzle").putExtra("BROWSE_INIT_POS", 0)).setup().get();
		AppTestSupport.await(() -> text(offline.getWindow().getDecorView(), R.id.sgl_title_browse_info).equals("1 of 1 results"));
	}

	/** A magazine without hi-res covers toasts and closes the cover view. */
	@Test
	public void hiResCoverMissing() throws Exception {
		uk.co.cydenex.pocket.android.catalog.Magazine m = new uk.co.cydenex.pocket.android.catalog.Magazine();
		m.id = 31;
		m.title = "Vintage Tractors";
		m.currentIssue = new uk.co.cydenex.mobile.model.Issue(3103, "Issue 313", 0L, 0L, 31);
		BetterHiResCoverView cover = Robolectric.buildActivity(BetterHiResCoverView.class,
				new Intent().putExtra("HIRES_BROWSE_MAG", m)).setup().get();
		AppTestSupport.await(cover::isFinishing);
		assertEquals("Sorry, Image Not Available", ShadowToast.getTextOfLatestToast());
	}

	/** About (its "securely" link opens the security notice), Security, and Logout when logged in, on list screens too. */
	@Test
	public void menuAboutSecurityLogout() throws Exception {
		Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
		Menu menu = new PopupMenu(launch, null).getMenu();
		launch.onCreateOptionsMenu(menu);
		// With no authenticated account, the Logout item is present but disabled.
		assertFalse(menu.findItem(R.id.menu_item_logout).isEnabled());

		menu.performIdentifierAction(R.id.menu_item_about, 0);
		Dialog about = ShadowDialog.getLatestDialog();
		TextView text = (TextView) about.findViewById(R.id.about_dialog_text);
		// The first clickable span in the About text covers exactly the word "securely", and
		// clicking it opens the security notice.
		ClickableSpan[] links = ((Spannable) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		assertEquals("securely", text.getText().subSequence(((Spannable) text.getText()).getSpanStart(links[0]),
				((Spannable) text.getText()).getSpanEnd(links[0])).toString());
		links[0].onClick(text);
		String notice = launch.getString(R.string.security_notice);
		assertEquals(notice, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		// The notice is dismissed so that the next check sees the dialog opened by Security, not
		// this one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		menu.performIdentifierAction(R.id.menu_item_security, 0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		CydenexApplication app = (CydenexApplication) launch.getApplication();
		CydenexAccount account = new CydenexAccount();
		account.username = "tester@sample.example";
		app.setAccount(account);
		app.setAccountAuthenticationSuccess();
		// A fresh menu is built because Logout's enabled state is set when the menu is created.
		menu = new PopupMenu(launch, null).getMenu();
		launch.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_item_logout).isEnabled());
		menu.performIdentifierAction(R.id.menu_item_logout, 0);
		assertEquals("Logged Out", ShadowToast.getTextOfLatestToast());
		assertFalse(app.isAccountAuthenticated());

		// list screens share the menu: Logout there does the same
		app.setAccountAuthenticationSuccess();
		CategoryBrowser cats = Robolectric.buildActivity(CategoryBrowser.class).setup().get();
		menu = new PopupMenu(cats, null).getMenu();
		cats.onCreateOptionsMenu(menu);
		// The toasts are cleared so the next check cannot pass on the earlier "Logged Out".
		ShadowToast.reset();
		menu.performIdentifierAction(R.id.menu_item_logout, 0);
		assertEquals("Logged Out", ShadowToast.getTextOfLatestToast());
		assertFalse(app.isAccountAuthenticated());
	}

	/** ViewPusher opens with its three panels, the centre one showing. */
	@Test
	public void viewPusherHasThreePanels() throws Exception {
		Activity pusher = Robolectric.buildActivity(ViewPusher.class).setup().get();
		LinearLayout panels = (LinearLayout) pusher.findViewById(R.id.vp_linlayout);
		assertEquals(3, panels.getChildCount());
		// At start only the first child of the layout is visible; the other two are GONE.
		assertEquals(View.VISIBLE, panels.getChildAt(0).getVisibility());
		assertEquals(View.GONE, panels.getChildAt(1).getVisibility());
		assertEquals(View.GONE, panels.getChildAt(2).getVisibility());
	}
}
