package uk.co.cydenex.mobile;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

import uk.co.cydenex.StandIn;
import uk.co.cydenex.mobile.model.Address;
import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.PaymentCard;
import uk.co.cydenex.mobile.model.Price;
import uk.co.cydenex.mobile.model.Purchase;
import uk.co.cydenex.mobile.model.Title;
import uk.co.cydenex.mobile.util.CategoryResolver;
import uk.co.cydenex.mobile.util.CydenexException;
import uk.co.cydenex.mobile.util.NonLinearListSequencer;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataException;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONObjectHandler;
import uk.co.cydenex.pocket.android.UpdateScreen;
import uk.co.cydenex.pocket.android.exception.ValidationException;
import uk.co.cydenex.pocket.android.util.ValidationUtil;

/** The rules the jobs rest on, outside the app. */
public class RulesTest {
	/**
	 * The 42 reappears as the img_time of a parsed issue whose ImageAvailable is false, as
	 * catalogueRepliesParse checks.
	 */
	private final JSONObjectHandler oh = new JSONObjectHandler(42L);

	/**
	 * Lets the test JSON use single quotes inside Java strings. Every single quote becomes a
	 * double quote, so the test data cannot hold an apostrophe.
	 */
	private static JSONObject json(String s) throws Exception {
		return new JSONObject(s.replace('\'', '"'));
	}

	/**
	 * The first element is passed in, not fetched here, so a walk can begin either at getFirst()
	 * or part-way through with getNext(). The walk stops at the first null.
	 */
	private static List<Integer> walk(NonLinearListSequencer<Integer> s, Integer first) {
		List<Integer> out = new ArrayList<Integer>();
		for (Integer i = first; i != null; i = s.getNext()) out.add(i);
		return out;
	}

	@Test
	public void sequencerWalksOutwardAndRestartsFromItsBundle() {
		List<Integer> five = Arrays.asList(0, 1, 2, 3, 4);
		NonLinearListSequencer<Integer> s = new NonLinearListSequencer<Integer>(five, 2);
		// Starting at index 2 of five, the order alternates outward and goes up first: 2, then 3
		// above, 1 below, 4 above, 0 below.
		assertEquals(Arrays.asList(2, 3, 1, 4, 0), walk(s, s.getFirst()));
		// Once every element has been given, getNext keeps returning null.
		assertNull(s.getNext());

		List<Integer> ten = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		s = new NonLinearListSequencer<Integer>(ten, 4);
		assertEquals(Integer.valueOf(4), s.getFirst());
		assertEquals(Integer.valueOf(5), s.getNext());
		s.goUp(); // browsing forwards: runs upwards get longer
		assertEquals(Integer.valueOf(3), s.getNext());
		// The bundle records the sequencer's position after 4, 5, 3. The first walk drains s
		// completely before the restarted sequencer begins, and both remainders must match element
		// for element.
		NonLinearListSequencer<Integer> restarted = new NonLinearListSequencer<Integer>(ten, s.getBundle());
		assertEquals(walk(s, s.getNext()), walk(restarted, restarted.getNext()));
	}

	@Test
	public void pagerSplitsTheUpdateIntoPages() {
		// With 250 items and pages of 100, nextPage yields offsets 0, 100 and 200; the last page
		// holds only the remaining 50.
		UpdateScreen.Pager p = new UpdateScreen.Pager(250, 100);
		StringBuilder pages = new StringBuilder();
		while (p.nextPage()) pages.append(p.getOffset()).append('+').append(p.getCount()).append(' ');
		assertEquals("0+100 100+100 200+50 ", pages.toString());
		// With zero items there is no first page at all.
		assertFalse(new UpdateScreen.Pager(0, 100).nextPage());
	}

	@Test
	public void categoryResolverRefreshesOnceForAnUnknownId() throws Exception {
		StandIn.start();
		Category sport = new Category(110, "Sport");
		sport.getChildrenNotEmpty().add(new Category(111, "Football"));
		CategoryResolver.RidiculousMappedSetCategoryResolver r =
				new CategoryResolver.RidiculousMappedSetCategoryResolver(Arrays.asList(sport), new JSONDataConnector());
		// Id 111 is a child in the local tree, so it is found without a refresh.
		assertEquals("Football", r.getCategory(111).getName());
		assertFalse(r.wasUpdated());
		assertEquals("Model Making", r.getCategory(119).getName());
		assertTrue(r.wasUpdated());
		assertEquals(3, r.getCategories().size());
		try {
			// An id still unknown after the reload gives a NullPointerException with this message.
			r.getCategory(999);
			fail();
		} catch (NullPointerException expected) {
			assertEquals("No Category Found with ID=999", expected.getMessage());
		}
	}

	@Test
	public void catalogueRepliesParse() throws Exception {
		List<Category> cats = oh.getCategories(json("{'d':[{'CatID':1,'Name':'A','Children':[{'CatID':2,'Name':'B','Children':[]}]}]}"));
		assertEquals("B", cats.get(0).getChildren().get(0).getName());
		// Each parsed child is linked back to the very parent object it was nested in.
		assertSame(cats.get(0), cats.get(0).getChildren().get(0).getParentCategory());
		// An empty Children array leaves getChildren() null rather than an empty list.
		assertNull(cats.get(0).getChildren().get(0).getChildren());
		try {
			// A category without a Children key is refused outright.
			oh.getCategories(json("{'d':[{'CatID':1,'Name':'A'}]}"));
			fail("Children is required");
		} catch (JSONDataException expected) {
		}
		// An empty magazine array yields null, not an empty list.
		assertNull(oh.getMagazines(json("{'d':[]}"), null));
		// Entries that are not numbers, such as 'x', are skipped and the rest keep their order.
		assertEquals(Arrays.asList(7, 9), oh.getObjectIDs(json("{'d':[7,'x',9]}")));

		// There are three well-formed issues plus a 'junk' entry, and the limit is 2. The junk is
		// skipped without counting, and only issues 5 and 6 come back.
		ArrayList<Issue> issues = oh.getIssues(json("{'d':[{'IssueID':5,'IssueIdentity':'May','MagID':1,'IssueOnsale':'/Date(100)/','ImageAvailable':false},"
				+ "'junk',{'IssueID':6,'IssueIdentity':'Jun','MagID':1,'IssueOnsale':'/Date(200)/','ImageAvailable':true,'IsInStock':true,'EstimatedDispatchDate':'/Date(300)/'},"
				+ "{'IssueID':7,'IssueIdentity':'Jul','MagID':1,'IssueOnsale':'/Date(300)/','ImageAvailable':true}]}"), 2);
		assertEquals(2, issues.size());
		assertEquals(42L, issues.get(0).img_time);
		// Issue 5 has no IsInStock, and it parses as not available for purchase.
		assertFalse(issues.get(0).available4Purchase);
		assertEquals(0L, issues.get(1).img_time);
		// The /Date(300)/ value becomes 300 milliseconds.
		assertEquals(300L, issues.get(1).dispatchDate);

		// The price chosen is the offer for exactly 1 issue (3.5), even though the 6-issue offer
		// comes first.
		assertEquals(3.5, oh.getSingleIssuePrice(json("{'d':[{'Issues':6,'Price':20},{'Issues':1,'Price':3.5}]}")), 0);
		try {
			// With no 1-issue offer there is no single-issue price, and parsing throws.
			oh.getSingleIssuePrice(json("{'d':[{'Issues':6,'Price':20}]}"));
			fail();
		} catch (JSONDataException expected) {
		}
		Price[] prices = oh.getFullPriceList(json("{'d':{'Subscription':[{'Issues':12,'Price':40},{'Issues':1,'Price':4}]}}")).toArray(new Price[0]);
		// The 1-issue price ends up first although the reply lists it second.
		assertEquals(1, prices[0].numIssues);
		// The 12-issue price of 40 prints with a pound sign and two decimals.
		assertEquals("£40.00", prices[1].toString());
	}

	@Test
	public void accountRepliesParse() throws Exception {
		CydenexAccount a = new CydenexAccount();
		a.username = "me@sample.example";
		try {
			// A cusID of -1 is read as a failed login.
			oh.getAccount(json("{'d':{'cusID':-1,'username':'me@sample.example'}}"), a);
			fail();
		} catch (CydenexException.LoginFailedException expected) {
		}
		String address = "'description':'Home','nameTitle':'Dr','nameFirst':'Al','nameSur':'Bo','address1':'1 St','address2':'X','address3':'','address4':'','postcode':'AB1 2CD','country':'UK'";
		String reply = "{'d':{'cusID':12,'username':'%s','nameTitle':'Dr','nameFirst':'Al','nameSur':'Bo','currency':'GBP',"
				+ "'primaryAddress':{'addID':3," + address + "},'secondaryAddresses':[{'addID':-1," + address + "},{'addID':4," + address + "}]}}";
		try {
			// A reply for a different username is refused, and the account keeps its unset custID
			// of 0.
			oh.getAccount(json(String.format(reply, "other@sample.example")), a);
			fail();
		} catch (JSONDataException expected) {
			assertEquals(0, a.custID);
		}
		oh.getAccount(json(String.format(reply, "me@sample.example")), a);
		assertEquals(12, a.custID);
		assertEquals(Title.Dr, a.title);
		// Only two addresses are kept: primary 3 and secondary 4. The secondary with addID -1 is
		// dropped.
		assertEquals(2, a.addresses.size());
		assertEquals(4, a.addresses.get(1).id);
		oh.getAccount(json(String.format(reply, "me@sample.example")), a);
		// Parsing the same reply a second time does not duplicate addresses.
		assertEquals(2, a.addresses.size());
	}

	@Test
	public void purchaseAndPaymentReplies() throws Exception {
		Purchase p = Purchase.create(5);
		// newTX gives the purchase the guid that the reply's TransactionId must match.
		p.newTX();
		String tx = p.guid.toString();
		assertEquals(tx, oh.checkPurchaseResult(json("{'d':{'isOrderValid':true,'TransactionId':'" + tx + "'}}"), p));
		try {
			oh.checkPurchaseResult(json("{'d':{'isOrderValid':true,'TransactionId':'" + UUID.randomUUID() + "'}}"), p);
			fail();
		} catch (CydenexException.PurchasingException e) {
			assertEquals("Transaction ID does not match", e.getMessage());
		}
		try {
			// Both ordered items are invalid. The exception takes the Reason and ids of the first
			// one, and " [+]" shows that there are more.
			oh.checkPurchaseResult(json("{'d':{'isOrderValid':false,'TransactionId':'" + tx + "','InvalidOrderedItems':["
					+ "{'MagID':5,'IssuesID':501,'Reason':'Issue not available'},{'MagID':5,'IssuesID':502,'Reason':'x'}]}}"), p);
			fail();
		} catch (CydenexException.PurchasingException e) {
			assertEquals("Issue not available [+]", e.getMessage());
			assertEquals(501, e.issueId);
			assertEquals(5, e.magId);
		}
		assertTrue(oh.checkAuthorizePaymentResult(json("{'d':{'isAuthorised':true,'Remark':''}}")));
		try {
			// A plain decline puts the Remark in parentheses and does not set shouldCallCydenex.
			oh.checkAuthorizePaymentResult(json("{'d':{'isAuthorised':false,'Remark':'Card declined'}}"));
			fail();
		} catch (CydenexException.PurchasingException e) {
			assertEquals("Payment not Authorised (Card declined)", e.getMessage());
			assertFalse(e.shouldCallCydenex);
		}
		try {
			// A reply whose d is not an object sets shouldCallCydenex instead.
			oh.checkAuthorizePaymentResult(json("{'d':'garbled'}"));
			fail();
		} catch (CydenexException.PurchasingException e) {
			assertTrue(e.shouldCallCydenex);
		}
	}

	@Test
	public void accountAddsOrReplacesByIdentity() {
		CydenexAccount a = new CydenexAccount();
		PaymentCard first = new PaymentCard();
		first.id = 1;
		PaymentCard edited = new PaymentCard();
		edited.id = 1;
		PaymentCard other = new PaymentCard();
		other.id = 2;
		a.addCard(first);
		a.addCard(other);
		a.addCard(edited);
		// A card with an id already held replaces the old one in its slot, so edited takes first's
		// place ahead of other.
		assertEquals(Arrays.asList(edited, other), a.getCards());
		Address home = new Address();
		home.id = 7;
		Address moved = new Address();
		moved.id = 7;
		a.addAddress(home);
		a.addAddress(moved);
		assertEquals(Arrays.asList(moved), a.addresses);
	}

	/**
	 * Passes only on a ValidationException with exactly this message. No exception at all fails
	 * the test, and any other exception propagates.
	 */
	private static void invalid(String message, ThrowingRunnable r) {
		try {
			r.run();
			fail("expected: " + message);
		} catch (ValidationException e) {
			assertEquals(message, e.getMessage());
		}
	}

	interface ThrowingRunnable {
		void run() throws ValidationException;
	}

	@Test
	public void validationRules() throws Exception {
		assertEquals("a@b.co", ValidationUtil.validateEmail("a@b.co"));
		invalid("Email is not valid", () -> ValidationUtil.validateEmail("a@b"));
		invalid("Entered passwords do not match", () -> ValidationUtil.validatePassword("x", "y"));
		// Twelve digits are rejected.
		invalid("Card Number is not valid", () -> ValidationUtil.validateCardNumber("411111111111"));
		// Dashes are not stripped, so a card number with dashes is rejected.
		invalid("Card Number is not valid", () -> ValidationUtil.validateCardNumber("4111-1111-1111-1111"));
		invalid("Card Date is not valid", () -> ValidationUtil.validateCardDate("12/30"));
		// An empty start date is accepted and comes back as empty.
		assertEquals("", ValidationUtil.validateStartDate(""));
		invalid("Card Date is not valid", () -> ValidationUtil.validateStartDate("1"));
		invalid("Issue Number is not valid", () -> ValidationUtil.validateIssueNumber("a"));

		Address address = new Address();
		address.addressLine1 = "1 St";
		invalid("Second line of address is required", () -> ValidationUtil.validateAddress(address));
		address.addressLine2 = "X";
		address.firstname = "Al";
		address.lastname = "Bo";
		address.title = Title.Mr;
		address.postcode = "AB1 2CDEF";
		// "AB1 2CDEF" is 9 characters, one over the limit.
		invalid("Postcode must be between 3 and 8 chars long", () -> ValidationUtil.validateAddress(address));

		Purchase p = Purchase.create(new Issue(), new Price(), 5);
		p.price.numIssues = 1;
		// validatePurchaseContents checks in a fixed order: account, CVV present, CVV form,
		// address id, card id. Each step below fixes one fault so that the next check is reached.
		invalid("No Account Details", () -> ValidationUtil.validatePurchaseContents(p));
		p.account = new CydenexAccount();
		p.account.username = "a@b.co";
		p.account.password = "pw";
		invalid("No CVV Entered", () -> ValidationUtil.validatePurchaseContents(p));
		p.cvv = "12x";
		invalid("Invalid CVV", () -> ValidationUtil.validatePurchaseContents(p));
		p.cvv = "123";
		p.deliveryAddress = new Address();
		// A new Address has id 0, which is rejected; id 3 passes.
		invalid("Invalid Address Selected", () -> ValidationUtil.validatePurchaseContents(p));
		p.deliveryAddress.id = 3;
		p.paymentCard = new PaymentCard();
		invalid("Invalid Payment Card Selected", () -> ValidationUtil.validatePurchaseContents(p));
		p.paymentCard.id = 4;
		ValidationUtil.validatePurchaseContents(p);
		// The two-argument form with true also demands a purchase ID, and p has none because newTX
		// was never called.
		invalid("Purchase ID missing", () -> ValidationUtil.validatePurchaseContents(p, true));
		// A negative price is caught even when every other field passes.
		p.price.price = -1;
		invalid("Invalid price data supplied", () -> ValidationUtil.validatePurchaseContents(p));
	}
}
