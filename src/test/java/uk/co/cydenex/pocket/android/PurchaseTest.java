/*
 * Walks the purchase flow screen by screen under Robolectric: browse and Buy, purchase options,
 * login, account creation, address and card pickers, confirmation, payment progress, and the ways
 * out. The screens share state through the CydenexApplication: the chosen magazine, its price
 * list, the ongoing Purchase and the account. The helpers chosen() and tester() set that state the
 * way the earlier screens would, so a test can open a later screen directly. Moving on is done by
 * taking the next started intent and building the target activity from it. StandIn decides whether
 * payments are authorised and when replies arrive.
 */
package uk.co.cydenex.pocket.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.cydenex.StandIn;
import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.Price;
import uk.co.cydenex.mobile.model.Purchase;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.pocket.android.catalog.Magazine;

/**
 * Tests that need a signed-in buyer call chosen() before tester(), because login and the pickers
 * attach their results to the ongoing purchase.
 */
public class PurchaseTest extends AppTestSupport {

	@After
	public void unpaidAgain() throws Exception {
		// Clears any authoriser a test installed, so later tests again see payments declined as
		// confirmAndPayDeclined expects.
		StandIn.authorisePayments(null);
	}

	private static CydenexApplication app() {
		// The application object holds the purchase and account state that every screen in the
		// flow reads and writes.
		return (CydenexApplication) RuntimeEnvironment.getApplication();
	}

	private static String text(Activity a, int id) {
		// The view must be a TextView or a subclass; any other view fails with a
		// ClassCastException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void fillAddress(Activity a, String first, String last, String line1, String line2, String postcode) {
		// In the address form the last name sits in EditText01, and the same ids are used by both
		// the new-account and the add/edit address screens.
		type(a, R.id.address_firstname, first);
		type(a, R.id.EditText01, last);
		type(a, R.id.account_address_1, line1);
		type(a, R.id.account_address_2, line2);
		type(a, R.id.account_address_postcode, postcode);
	}

	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		// The intent is removed as it is read, so each started screen can be taken only once.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		// The new activity is built from the very intent that was sent, so any extras the previous
		// screen put in reach it.
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	private static ListView laidOut(ListView list) {
		// A ListView creates its row views only during layout, so without this getChildAt returns
		// null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** The state SingleTitleBrowser's Buy leaves: magazine 22 with its issues and price list. */
	private static Purchase chosen() throws Exception {
		JSONDataConnector service = new JSONDataConnector();
		Magazine m = new Magazine();
		m.id = 22;
		m.title = "Pedal Power";
		// The first issue in the list becomes the current issue and the second the next issue.
		ArrayList<Issue> issues = service.getIssuesNowNext(22);
		m.currentIssue = issues.get(0);
		m.nextIssue = issues.get(1);
		app().purchasingSetChosenMagazine(m);
		// Prices are asked for in GBP, which is why amounts show with a pound sign.
		Price[] prices = service.getFullPriceList(m, "GBP");
		app().purchasingSetChosenPriceList(prices);
		// The first price in the list buys the current issue, giving the confirmation screen's
		// Issue 223 and £4.20.
		Purchase p = Purchase.create(m.currentIssue, prices[0], 22);
		app().purchasingSetOnogingPurchase(p);
		return p;
	}

	private static CydenexAccount tester() throws Exception {
		CydenexAccount a = new CydenexAccount();
		a.username = "tester@sample.example";
		a.password = "PASSWORD_PLACEHOLDER";
		// The lookup returns the service's copy of the account, which replaces the one built here
		// and carries the addresses the pickers show.
		a = new JSONDataConnector().lookupAccount(a);
		a.setCards(new JSONDataConnector().lookupPaymentCards(a));
		app().setAccount(a);
		// Marking the account authenticated lets screens after login open as if the user had just
		// signed in.
		app().setAccountAuthenticationSuccess();
		return a;
	}

	private static SingleTitleBrowser browse(String keyword) throws Exception {
		// The intent carries the search keyword and a starting position of 0, so the browser opens
		// on the first result.
		SingleTitleBrowser stb = Robolectric.buildActivity(SingleTitleBrowser.class, new Intent()
				.putExtra("ACTIVITY_MODE", 100).putExtra("SEARCH_KEYWORD", keyword).putExtra("BROWSE_INIT_POS", 0)).setup().get();
		// The info line ends in "results" only once the search has returned, so Buy is not pressed
		// before a title is shown.
		AppTestSupport.await(() -> text(stb, R.id.sgl_title_browse_info).endsWith("results"));
		return stb;
	}

	private static TitlePurchaseView buy(String keyword) throws Exception {
		SingleTitleBrowser stb = browse(keyword);
		stb.findViewById(R.id.sgl_title_browse_action_buy).performClick();
		// peekNextStartedActivity leaves the intent in place, so next() can still take it and
		// build the purchase screen.
		AppTestSupport.await(() -> shadowOf(stb).peekNextStartedActivity() != null);
		return next(stb, TitlePurchaseView.class);
	}

	/** Buy opens the purchase options: current (out of stock), next, and a subscription. */
	@Test
	public void buyOffersPurchaseOptions() throws Exception {
		// The current issue of this title is out of stock, so its buy button is disabled and only
		// the next issue and the subscription can be bought.
		TitlePurchaseView tpv = buy("Green Gardener");
		assertEquals("The Green Gardener", text(tpv, R.id.tit_pur_opt_buy_title));
		assertEquals("Out of Stock", text(tpv, R.id.pur_det_iss_cur_txt));
		assertFalse(tpv.findViewById(R.id.pur_det_iss_pur_cur_butt).isEnabled());
		assertEquals("Issue 264", text(tpv, R.id.pur_det_iss_nxt_txt));
		assertEquals("£4.20", text(tpv, R.id.pur_det_iss_nxt_price));
		assertEquals("12", text(tpv, R.id.pur_det_iss_subs_len));
		assertEquals("£45.00", text(tpv, R.id.pur_det_iss_subs_price));

		tpv.findViewById(R.id.pur_det_iss_subs_len).performClick();
		Dialog lengths = ShadowDialog.getLatestDialog();
		// One step down from 12 gives a total of £23.99.
		lengths.findViewById(R.id.subscription_length_down).performClick();
		assertEquals("Total: £23.99", ((TextView) lengths.findViewById(R.id.subslengthprice)).getText().toString());
		lengths.findViewById(R.id.subscription_length_down).performClick();
		lengths.findViewById(R.id.subscription_length_down).performClick();
		// Two more steps down bring the length to 1.
		assertEquals("1", ((TextView) lengths.findViewById(R.id.subscription_length_value)).getText().toString());
		lengths.findViewById(R.id.subscription_length_up).performClick();
		lengths.findViewById(R.id.subs_len_dialog_close).performClick();
		// After the dialog closes the options screen shows 6, so one step up from 1 lands on 6, at
		// the same £23.99 as before.
		AppTestSupport.await(() -> text(tpv, R.id.pur_det_iss_subs_len).equals("6"));
		assertEquals("£23.99", text(tpv, R.id.pur_det_iss_subs_price));

		tpv.findViewById(R.id.pur_det_iss_subs_butt).performClick();
		// No one is signed in, so subscribing goes to the login screen first.
		assertEquals(LoginView.class.getName(), shadowOf(tpv).getNextStartedActivity().getComponent().getClassName());
		Purchase p = app().purchasingGetOngoingPurchase();
		// The purchase keeps the magazine id, start issue id and issue count from the subscription
		// option that was chosen.
		assertEquals(26, p.mag_id);
		assertEquals(0, p.startIssue._id);
		assertEquals(6, p.price.numIssues);
		// Buy on another magazine starts its own purchase
		assertEquals(25, buy("Match Day").currentPurchase.mag_id);
	}

	/** A next issue on sale within four days shows the notice; Continue goes on to login. */
	@Test
	public void nextIssueSoonShowsFourDayNotice() throws Exception {
		TitlePurchaseView tpv = buy("Match Day");
		// This title's next issue goes on sale within four days, so buying it first raises the
		// notice dialog.
		tpv.findViewById(R.id.pur_det_iss_pur_nxt_butt).performClick();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tpv.getString(R.string.four_day_notice), shadowOf(notice).getMessage().toString());
		// The negative button is Continue; it goes on to login rather than closing the flow.
		notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.await(() -> shadowOf(tpv).peekNextStartedActivity() != null);
		assertEquals(LoginView.class.getName(), shadowOf(tpv).getNextStartedActivity().getComponent().getClassName());
		// The purchase now starts at the next issue, id 2504.
		assertEquals(2504, app().purchasingGetOngoingPurchase().startIssue._id);
	}

	/** A magazine the service has no prices for cannot be bought. */
	@Test
	public void noPriceListIsUnavailable() throws Exception {
		// Adds a title for which the service returns no prices, so its Buy can only end in the
		// unavailable message.
		insertWithdrawnMagazine();
		SingleTitleBrowser stb = browse("Kit Car");
		stb.findViewById(R.id.sgl_title_browse_action_buy).performClick();
		AppTestSupport.await(() -> "Sorry, This magazine is\nunavailable for purchase.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A malformed e-mail is refused, a wrong password fails, the right one goes on to confirm. */
	@Test
	public void login() throws Exception {
		// Login fills in the account on the ongoing purchase, so one must exist first.
		chosen();
		LoginView login = Robolectric.buildActivity(LoginView.class).setup().get();
		type(login, R.id.EditText01, "tester");
		login.findViewById(R.id.Button01).performClick();
		// The e-mail check needs no service call, so the toast is already shown when performClick
		// returns.
		assertEquals("Email is not valid", ShadowToast.getTextOfLatestToast());
		type(login, R.id.EditText01, "tester@sample.example");
		type(login, R.id.EditText02, "wrong");
		login.findViewById(R.id.Button01).performClick();
		// A wrong password gets a reply from the service, so its toast is waited for.
		AppTestSupport.await(() -> "Login failed!".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.EditText02, "PASSWORD_PLACEHOLDER");
		login.findViewById(R.id.Button01).performClick();
		// On success the login screen finishes and opens the confirmation screen.
		AppTestSupport.await(login::isFinishing);
		assertEquals(PurchaseConfirmationView.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		CydenexAccount account = app().purchasingGetOngoingPurchase().account;
		assertEquals("Terry", account.firstname);
		// The account came back with its payment cards, the first ending in 3123.
		assertEquals("3123", account.cards.get(0).cardNumber);
		assertTrue(app().isAccountAuthenticated());
	}

	/** Password reminder for a known and an unknown address, create account, and call. */
	@Test
	public void accountOptions() throws Exception {
		AccountOptionsView options = Robolectric.buildActivity(AccountOptionsView.class).setup().get();
		type(options, R.id.EditText02, "nobody@sample.example");
		options.findViewById(R.id.Button04).performClick();
		// An unknown address keeps the options screen open so the user can try another.
		AppTestSupport.await(() -> "Your email address is not recognised".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(options.isFinishing());
		type(options, R.id.EditText02, "tester@sample.example");
		options.findViewById(R.id.Button04).performClick();
		AppTestSupport.await(() -> "Your request has been sent".equals(ShadowToast.getTextOfLatestToast()));
		// A known address sends the reminder and closes the screen.
		assertTrue(options.isFinishing());

		options = Robolectric.buildActivity(AccountOptionsView.class).setup().get();
		options.findViewById(R.id.Button03).performClick();
		Intent call = shadowOf(options).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call button dials the number directly with ACTION_CALL instead of opening the
		// dialler.
		assertEquals("tel:+441632960000", call.getDataString());
		options.findViewById(R.id.Button02).performClick();
		assertEquals(AccountCreateView.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
	}

	/** E-mail and password twice, the address, the card, then the confirmation with both. */
	@Test
	public void newAccount() throws Exception {
		chosen();
		AccountCreateView create = Robolectric.buildActivity(AccountCreateView.class).setup().get();
		type(create, R.id.EditText01, "newbie@sample.example");
		type(create, R.id.EditText02, "secret");
		type(create, R.id.EditText03, "secrets");
		create.findViewById(R.id.Button01).performClick();
		// The two passwords are compared before any service call, so the toast is shown at once.
		assertEquals("Entered passwords do not match", ShadowToast.getTextOfLatestToast());
		type(create, R.id.EditText03, "secret");
		create.findViewById(R.id.Button01).performClick();

		AccountAddressView address = next(create, AccountAddressView.class);
		((Spinner) address.findViewById(R.id.address_title_select)).setSelection(1);
		fillAddress(address, "Nina", "Newbie", "2 New Road", "Newtown", "NE1 2WB");
		address.findViewById(R.id.Button01).performClick();
		AppTestSupport.await(address::isFinishing);
		// Registering finishes the address screen and goes on to add a card.
		assertEquals("Registration Successful!", ShadowToast.getTextOfLatestToast());

		AccountCardView card = next(address, AccountCardView.class);
		// The card name is built from title, first initial and last name: Mrs, N, Newbie.
		assertEquals("Mrs N Newbie", text(card, R.id.account_name_card));
		type(card, R.id.account_card_number, "4111111111111111");
		type(card, R.id.account_expiry_date, "1230");
		// a card the service refuses keeps the form open
		app().getAccount().password = "wrong";
		card.findViewById(R.id.Button01).performClick();
		AppTestSupport.await(() -> "Error Processing Payment Card".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(card.isFinishing());
		// A refused card starts no further screen.
		assertNull(shadowOf(card).getNextStartedActivity());
		app().getAccount().password = "secret";
		card.findViewById(R.id.Button01).performClick();
		AppTestSupport.await(card::isFinishing);
		assertEquals("Payment card added", ShadowToast.getTextOfLatestToast());

		PurchaseConfirmationView confirm = next(card, PurchaseConfirmationView.class);
		// The address given at registration is described as "Default" and shown with its postcode.
		assertEquals("Default (NE1 2WB)", text(confirm, R.id.address_details));
		// Only the last four digits are shown, and expiry 1230 is shown as 12/30.
		assertEquals("Card Ending: 1111   (Exp: 12/30)", text(confirm, R.id.payment_card_details));
		CydenexAccount stored = new CydenexAccount();
		stored.username = "newbie@sample.example";
		stored.password = "secret";
		// A fresh lookup with the new credentials shows the account and its title were stored by
		// the service.
		assertEquals("Mrs", new JSONDataConnector().lookupAccount(stored).title.name());
	}

	/** Pick an address, add one with its description, edit one; the favourite marker follows. */
	@Test
	public void pickAddEditAddress() throws Exception {
		Purchase p = chosen();
		CydenexAccount account = tester();
		PickAddressView pick = Robolectric.buildActivity(PickAddressView.class).setup().get();
		ListView list = laidOut((ListView) pick.findViewById(R.id.ListView01));
		// Each row shows the title, first name and last name of an address.
		assertEquals("Mr Terry Tester", ((TextView) list.getChildAt(0).findViewById(R.id.TextView03)).getText().toString());
		shadowOf(list).performItemClick(0);
		// Picking a row makes that address the purchase's delivery address and returns RESULT_OK
		// to the caller.
		assertEquals(account.addresses.get(0), p.deliveryAddress);
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());

		pick = Robolectric.buildActivity(PickAddressView.class).setup().get();
		pick.findViewById(R.id.add_item_button).performClick();
		// The intent is kept so its result can be delivered back to the picker once the add screen
		// finishes.
		Intent addIntent = shadowOf(pick).peekNextStartedActivityForResult().intent;
		AccountAddressView add = next(pick, AccountAddressView.class);
		fillAddress(add, "Terry", "Tester", "9 Work Lane", "Officeville", "OF1 1CE");
		add.findViewById(R.id.Button01).performClick();
		// Saving a new address asks for a description in a dialog before it is stored.
		AlertDialog describe = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) describe.findViewById(R.id.dialog_input_edit)).setText("Work");
		describe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.await(add::isFinishing);
		assertEquals("Address Added.", ShadowToast.getTextOfLatestToast());
		assertEquals("Work", account.addresses.get(1).desc);
		// A stored address gets a positive id from the service.
		assertTrue(account.addresses.get(1).id > 0);
		// Delivering the result makes the picker reload its list.
		shadowOf(pick).receiveResult(addIntent, Activity.RESULT_OK, null);
		list = laidOut((ListView) pick.findViewById(R.id.ListView01));
		// After the add, the favourite marker is on the new address and no longer on the first.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.address_view_fave).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.address_view_fave).getVisibility());

		((ToggleButton) pick.findViewById(R.id.toggle_edit)).setChecked(true);
		shadowOf(list).performItemClick(0);
		Intent editIntent = shadowOf(pick).peekNextStartedActivityForResult().intent;
		AccountAddressView edit = next(pick, AccountAddressView.class);
		// The edit form opens filled with the address's current lines.
		assertEquals("1 Test Street", text(edit, R.id.account_address_1));
		type(edit, R.id.account_address_2, "Flat 2");
		edit.findViewById(R.id.Button01).performClick();
		AppTestSupport.await(edit::isFinishing);
		assertEquals("Address Stored.", ShadowToast.getTextOfLatestToast());
		assertEquals("Flat 2", account.addresses.get(0).addressLine2);
		shadowOf(pick).receiveResult(editIntent, Activity.RESULT_OK, null);
		// Getting the edit result back turns edit mode off again.
		assertFalse(((ToggleButton) pick.findViewById(R.id.toggle_edit)).isChecked());
		list = laidOut((ListView) pick.findViewById(R.id.ListView01));
		// The marker moves back to the address that was just edited.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.address_view_fave).getVisibility());
	}

	/** Pick a card, add one, edit one. */
	@Test
	public void pickAddEditCard() throws Exception {
		Purchase p = chosen();
		CydenexAccount account = tester();
		PickCardView pick = Robolectric.buildActivity(PickCardView.class).setup().get();
		ListView list = laidOut((ListView) pick.findViewById(R.id.ListView01));
		shadowOf(list).performItemClick(0);
		// The first card in the list has id 4001, and picking it sets it as the purchase's card.
		assertEquals(4001, p.paymentCard.id);

		pick = Robolectric.buildActivity(PickCardView.class).setup().get();
		pick.findViewById(R.id.add_item_button).performClick();
		AccountCardView add = next(pick, AccountCardView.class);
		type(add, R.id.account_card_number, "5500000000000004");
		type(add, R.id.account_expiry_date, "0629");
		add.findViewById(R.id.Button01).performClick();
		AppTestSupport.await(add::isFinishing);
		assertEquals("Payment card added", ShadowToast.getTextOfLatestToast());
		// The account keeps only the last four digits of the new card.
		assertEquals("0004", account.cards.get(1).cardNumber);

		((ToggleButton) pick.findViewById(R.id.toggle_edit)).setChecked(true);
		shadowOf(laidOut((ListView) pick.findViewById(R.id.ListView01))).performItemClick(1);
		AccountCardView edit = next(pick, AccountCardView.class);
		// The number field holds a prompt to re-enter the number, not the stored number.
		assertEquals(edit.getString(R.string.card_number_reenter_prompt), text(edit, R.id.account_card_number));
		type(edit, R.id.account_card_number, "5500000000000012");
		type(edit, R.id.account_expiry_date, "0730");
		edit.findViewById(R.id.Button01).performClick();
		AppTestSupport.await(edit::isFinishing);
		assertEquals("Payment card edited", ShadowToast.getTextOfLatestToast());
		assertEquals("0730", account.cards.get(1).expiryDate);
		// A fresh lookup shows the service kept the new number, not only the local copy.
		assertEquals("0012", new JSONDataConnector().lookupPaymentCards(account).get(1).cardNumber);

		// opened with no mode, for an account without addresses: an empty form that adds the card
		account.addresses.clear();
		// Built with no intent, the card screen adds a new card; with no address there is no name
		// to show.
		add = Robolectric.buildActivity(AccountCardView.class).setup().get();
		assertEquals("", text(add, R.id.account_name_card));
		type(add, R.id.account_card_number, "4111111111111111");
		type(add, R.id.account_expiry_date, "0831");
		add.findViewById(R.id.Button01).performClick();
		AppTestSupport.await(add::isFinishing);
		assertEquals("1111", account.cards.get(2).cardNumber);
		// The service now lists three cards: the account's first one, the one added and then
		// edited, and this one.
		assertEquals(3, new JSONDataConnector().lookupPaymentCards(account).size());
	}

	private static PurchaseConfirmationView confirmation() throws Exception {
		// Sets up the magazine, price and signed-in account that the confirmation screen
		// summarises.
		chosen();
		tester();
		PurchaseConfirmationView confirm = Robolectric.buildActivity(PurchaseConfirmationView.class).setup().get();
		assertEquals("Pedal Power", text(confirm, R.id.confirmation_title));
		assertEquals("Issue 223", text(confirm, R.id.confirmation_issues));
		assertEquals("£4.20", text(confirm, R.id.confirmation_total_price));
		// The delivery address defaults to the account's first address, described as Home.
		assertEquals("Home (TE1 1ST)", text(confirm, R.id.address_details));
		assertEquals("Card Ending: 3123   (Exp: 12/30)", text(confirm, R.id.payment_card_details));
		confirm.findViewById(R.id.Button01).performClick();
		// Pressing confirm without a CVV stays on the screen and shows a toast at once.
		assertEquals("No CVV Entered", ShadowToast.getTextOfLatestToast());
		type(confirm, R.id.pur_conf_cvv, "123");
		// With the CVV entered, confirm starts the payment progress screen; callers take that
		// intent.
		confirm.findViewById(R.id.Button01).performClick();
		return confirm;
	}

	/** Confirmation, then the purchase; the billing stand-in declines, and Try Again goes back. */
	@Test
	public void confirmAndPayDeclined() throws Exception {
		// No authoriser is installed, so the payment is declined.
		PurchaseProgress progress = next(confirmation(), PurchaseProgress.class);
		AppTestSupport.await(() -> progress.findViewById(R.id.purchase_progress_result_panel).getVisibility() == View.VISIBLE);
		assertTrue(text(progress, R.id.purchase_progress_result_text).startsWith(
				"Sorry, Could not complete your order.\nPayment not Authorised (Payment not taken"));
		// On a decline the fourth progress panel is shown with a retry button.
		assertEquals(View.VISIBLE, progress.findViewById(R.id.purchase_progess_panel4).getVisibility());
		assertEquals("Try Again", text(progress, R.id.complete_button));
		progress.findViewById(R.id.complete_button).performClick();
		// Try Again goes back to the purchase options instead of the confirmation.
		assertEquals(TitlePurchaseView.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
	}

	/** A payment that the test's authoriser accepts ends with thanks and the launch screen. */
	@Test
	public void confirmAndPayAuthorised() throws Exception {
		// This authoriser accepts every payment request.
		StandIn.authorisePayments(request -> true);
		PurchaseProgress progress = next(confirmation(), PurchaseProgress.class);
		AppTestSupport.await(() -> progress.findViewById(R.id.purchase_result_action_panel).getVisibility() == View.VISIBLE);
		// A completed order shows no result text, only the Done action.
		assertEquals("", text(progress, R.id.purchase_progress_result_text));
		assertEquals("Done", text(progress, R.id.complete_button));
		progress.findViewById(R.id.complete_button).performClick();
		assertEquals(Launch.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Enjoy your purchase!", ShadowToast.getTextOfLatestToast());
		// Finishing the purchase clears the ongoing purchase from the application.
		assertNull(app().purchasingGetOngoingPurchase());
	}

	/** Cancel from the menu, logout while buying, cancel while paying, and lost network, each lead back. */
	@Test
	public void leavingThePurchase() throws Exception {
		chosen();
		tester();
		PurchaseConfirmationView confirm = Robolectric.buildActivity(PurchaseConfirmationView.class).setup().get();
		// A PopupMenu supplies a Menu the screen can fill through onCreateOptionsMenu, so a menu
		// item can be run directly.
		Menu menu = new PopupMenu(confirm, null).getMenu();
		confirm.onCreateOptionsMenu(menu);
		menu.performIdentifierAction(R.id.menu_item_cancel_purchase, 0);
		assertEquals(Launch.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Purchase process ended.", ShadowToast.getTextOfLatestToast());
		// Cancelling drops the ongoing purchase and returns to the first screen.
		assertNull(app().purchasingGetOngoingPurchase());

		chosen();
		tester();
		confirm = Robolectric.buildActivity(PurchaseConfirmationView.class).setup().get();
		menu = new PopupMenu(confirm, null).getMenu();
		confirm.onCreateOptionsMenu(menu);
		menu.performIdentifierAction(R.id.menu_item_logout, 0);
		assertEquals(TitlePurchaseView.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Logged Out", ShadowToast.getTextOfLatestToast());
		assertFalse(app().isAccountAuthenticated());
		// Logging out keeps the purchase and sends the user back to the options, so they can sign
		// in and carry on.
		assertNotNull(app().purchasingGetOngoingPurchase());

		// Cancel while the purchase runs: no order is placed and no payment taken
		AtomicBoolean paid = new AtomicBoolean();
		StandIn.authorisePayments(request -> {
			paid.set(true);
			return true;
		});
		ActivityController<PurchaseProgress> running = Robolectric.buildActivity(PurchaseProgress.class,
				shadowOf(confirmation()).getNextStartedActivity());
		// The cancel is issued inside holdReplies, while the purchase task is still running.
		StandIn.holdReplies(() -> {
			Menu progressMenu = new PopupMenu(running.setup().get(), null).getMenu();
			running.get().onCreateOptionsMenu(progressMenu);
			progressMenu.performIdentifierAction(R.id.menu_item_cancel_purchase, 0);
		});
		// The task is waited on to the end, so the unset flag shows payment was never asked for,
		// not just not asked for yet.
		AppTestSupport.await(() -> running.get().proc.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(paid.get());
		assertEquals(Launch.class.getName(), shadowOf(running.get()).getNextStartedActivity().getComponent().getClassName());

		// With Wi-Fi reported lost, the purchase screen closes during setup and sends the user to
		// the first screen.
		AppTestSupport.network(ConnectivityManager.TYPE_WIFI, false);
		TitlePurchaseView tpv = Robolectric.buildActivity(TitlePurchaseView.class).setup().get();
		assertTrue(tpv.isFinishing());
		assertEquals(Launch.class.getName(), shadowOf(tpv).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have lost network connectivity"));
	}
}
