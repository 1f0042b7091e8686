/*
 * Builds descriptions of calls to a JSON web service. Each concrete nested class fixes a service
 * name in its constructor and fills the shared params map, and callers read them back through
 * getSvcName, getParams and getPath. Constructors run down a chain: the private base constructor
 * makes an empty map, AuthenticatedRequest adds the credentials, AddressRequest or CardRequest
 * adds address or card fields, and the concrete class adds its own keys last, so a later put with
 * the same key replaces an earlier one. PurchaseRequest subclasses change only the path, from the
 * asmx base to the ashx base.
 */
package uk.co.cydenex.mobile.util.jsonwebserviceclient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.cydenex.mobile.model.Address;
import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.PaymentCard;
import uk.co.cydenex.mobile.model.Purchase;
import uk.co.cydenex.mobile.util.AppCommon;
import uk.co.cydenex.mobile.util.LogAdapter;
import uk.co.cydenex.mobile.util.Util;

public abstract class JSONRequest {

	/**
	 * Holds the service method name, which is kept apart from the base path that getPath returns.
	 */
	private String svcName;
	/**
	 * Filled only by constructors along the chain and protected so nested subclasses write into it
	 * directly; values keep their own types, such as Integer for Mag_id, Boolean for mobileOptIn
	 * and a JSONArray for Items.
	 */
	protected Map<String,Object> params;
	public String getSvcName() {
		return svcName;
	}

	public void setSvcName(String svcName) {
		this.svcName=svcName;
	}

	/**
	 * Returns the live map rather than a copy, so a caller's changes show in the request.
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * Only PurchaseRequest overrides this; every other request in this file uses SVCBASE.
	 */
	public String getPath() {
		return SVCBASE;
	}	 
	
	private final static String SVCBASE="/Scripts/WebServices/OutwardFacingServices.asmx/";
	private final static String PurchaseSVCBASE="/Scripts/WebServices/OutwardFacingServices.ashx/";

	/**
	 * Private, so only classes nested in this file can extend JSONRequest; GetServerTime and
	 * GetCategories leave the map empty.
	 */
	private JSONRequest(String svcName) {
		this.svcName=svcName;
		this.params=new HashMap<String,Object>();
	}

	/**
	 * Copies the card fields as they are under the service's key names; a null card throws
	 * NullPointerException before any key is stored.
	 */
	private static void addPaymentCardParams(Map<String, Object> params,PaymentCard card) {
		params.put("cardHolder",card.nameOnCard);
		params.put("cardNumber",card.cardNumber);
		params.put("startDate",card.startDate);
		params.put("expiryDate",card.expiryDate);
		params.put("issueNo",card.issueNum);
		params.put("AVSAdd1",card.AVSAdd1);
		params.put("AVSPC",card.AVSPC);
	}
	
	private static void addAddressParams(Map<String, Object> params,Address address) {
		// Stores the enum constant's name; a null title throws before any address key is stored.
		params.put("nameTitle",address.title.name());
		params.put("nameFirst",address.firstname);
		params.put("nameSur",address.lastname);
		params.put("description",address.desc);
		params.put("address1",address.addressLine1);
		params.put("address2",address.addressLine2);
		params.put("address3",address.addressLine3);
		params.put("address4",address.addressLine4);
		params.put("postcode",address.postcode);
		params.put("country",address.country);
	}
	
	private static void addAuthParams(Map<String, Object> params,
			CydenexAccount account) {
		// Every AuthenticatedRequest subclass runs this first, so all account, address, card and
		// purchase requests carry these two keys.
		params.put("username", account.username);
		params.put("password", account.password);
	}

	// Subtypes start here:
	// ===================================================================

	public abstract static class SecureJSONRequest extends JSONRequest {
		/**
		 * Adds no parameters of its own; in this file its only direct subclass is
		 * AuthenticatedRequest.
		 */
		public SecureJSONRequest(String SvcName) {
			super(SvcName);
		}
	}
	
	private abstract static class AddressRequest extends AuthenticatedRequest {
		public AddressRequest(String SvcName, Address address,
				CydenexAccount account) {
			super(SvcName,account);
			// Runs after super, so the address keys go in after the credentials.
			addAddressParams(this.params, address);
		}
	}
	
	private abstract static class CardRequest extends AuthenticatedRequest {
		public CardRequest(String SvcName,PaymentCard card,CydenexAccount account) {
			super(SvcName,account);
			addPaymentCardParams(this.params,card);
		}
	}
		
	public static abstract class PurchaseRequest extends AuthenticatedRequest {
		public PurchaseRequest(String SvcName,CydenexAccount account) {
			// Keeps the credential parameters but is sent to the ashx base path through the
			// getPath override.
			super(SvcName,account);
		}

		@Override
		public String getPath() {
			return PurchaseSVCBASE;
		}
	}
	
	// Specific subtypes follow
	// ===================================================================
	
	public static class RequestPassword extends JSONRequest {
		public RequestPassword(String email) {
			super("PasswordReminder");
			// The key is "Username" with a capital U, while authenticated requests use "username".
			params.put("Username",email);
		}
	}
	
	public static class GetServerTime extends JSONRequest {
		public GetServerTime() {
			super("GetServerTime");
		}
	}

	public static class CountMagazines extends JSONRequest {
		public CountMagazines(String sinceMillis) {
			super("CountActiveMagazines");
			// The milliseconds arrive as a string, and Util turns them into the service's date
			// format before they are stored.
			params.put("LastModifiedSince", Util.serviceFormatDateFromMillis(sinceMillis));
		}
	}

	public static class GetDeletedMagazines extends JSONRequest {
		public GetDeletedMagazines(String sinceMillis) {
			super("GetInactiveMagazines");
			params.put("LastModifiedSince", Util.serviceFormatDateFromMillis(sinceMillis));
		}
	}

	public static class GetMagazines extends JSONRequest {
		public GetMagazines(String sinceMillis) {
			super("GetActiveMagazines");
			params.put("LastModifiedSince", Util.serviceFormatDateFromMillis(sinceMillis));
		}
	}

	public static class GetMagazinesPaged extends JSONRequest {
		public GetMagazinesPaged(String sinceMillis, int offset, int count) {
			super("GetActiveMagazinesRange");
			params.put("LastModifiedSince", Util.serviceFormatDateFromMillis(sinceMillis));
			// The Java names differ from the service keys: offset goes out as startIndex and count
			// as count, both boxed as Integer.
			params.put("startIndex",offset);
			params.put("count",count);
		}
	}

	public static class GetIssues extends JSONRequest {
		public GetIssues(int mag_id) {
			super("GetIssues");
			params.put("Mag_id", mag_id);
		}
	}

	public static class GetIssuesNowAndNext extends JSONRequest {
		public GetIssuesNowAndNext(int mag_id) {
			// Sends the same Mag_id parameter as GetIssues but names a different service method.
			super("GetIssues_1");
			params.put("Mag_id", mag_id);
		}
	}

	public static class GetCategories extends JSONRequest {
		public GetCategories() {
			super("GetCategories");
		}
	}

	public static class GetPrices extends JSONRequest {
		public GetPrices(int mag_id) {
			super("GetPrices");
			params.put("Mag_id", mag_id);
		}
	}

	public static class GetFullPriceList extends JSONRequest {
		public GetFullPriceList(int mag_id, String currency) {
			// Sends the same Mag_id as GetPrices plus a Currency string, under a different service
			// method.
			super("GetPrices_1");
			params.put("Mag_id", mag_id);
			params.put("Currency", currency);
		}
	}

	public static class AccountCreate extends AuthenticatedRequest {
		public AccountCreate(CydenexAccount account) {
			super("CreateAccount",account);

			// Copy the name details from the first address into the account (side effect); without
			// an address the account's own name is sent, and no address.
			Address primaryAddress = null;
			// Only the address at index 0 is read; any further addresses in the list are ignored.
			if(account.addresses != null && account.addresses.size()>0) {			
				primaryAddress = account.addresses.get(0);
				account.title=primaryAddress.title;
				account.firstname=primaryAddress.firstname;
				account.lastname=primaryAddress.lastname;
			}
			// Overwrites the caller's account currency with GBP whatever it held before, and the
			// enum name is what gets sent.
			account.currency=AppCommon.Currency.GBP;
		
			// Extract parameters from address
			params.put("nameTitle", account.title.name());
			params.put("nameFirst", account.firstname);
			params.put("nameSur", account.lastname);
			params.put("currency", account.currency.name());
			// Without a primary address, no address1 to country keys are added at all, rather than
			// null values.
			if(primaryAddress != null) {
				params.put("address1", primaryAddress.addressLine1);
				params.put("address2", primaryAddress.addressLine2);
				params.put("address3", primaryAddress.addressLine3);
				params.put("address4", primaryAddress.addressLine4);
				params.put("postcode", primaryAddress.postcode);
				params.put("country", primaryAddress.country);
			}
			params.put("appVersion", Util.getPlatformVersion());
			params.put("platform", Util.getPlatformName());
			// These two values are the same on every account creation, whatever the account holds.
			params.put("mobileNo", "no number");
			params.put("mobileOptIn", false);
		}
	}
	
	public static class AccountLookup extends AuthenticatedRequest {
		public AccountLookup(CydenexAccount account) {
			super("AccountLookup",account);
		}
	}

	private abstract static class AuthenticatedRequest extends SecureJSONRequest {
		/**
		 * Declared after the classes that extend it, which Java allows for nested classes;
		 * everything below it in the chain inherits the credential keys.
		 */
		public AuthenticatedRequest(String SvcName,CydenexAccount account) {
			super(SvcName);
			addAuthParams(this.params,account);
		}
	}
	
	public static class CreateAddress extends AddressRequest {
		public CreateAddress(Address address,CydenexAccount account) {
			super("CreateAddress",address,account);
		}
	}

	public static class EditAddress extends AddressRequest {
		public EditAddress(Address address,CydenexAccount account) {
			super("EditAddress",address,account);
			// Unlike CreateAddress, this sends the record's id as addID alongside the address
			// fields.
			this.params.put("addID", address.id);
		}
	}

	public static class CreditCardLookup extends AuthenticatedRequest {
		public CreditCardLookup(CydenexAccount account) {
			super("CreditCardLookup",account);
		}
	}
	
	public static class CreateCreditCard extends CardRequest {
		public CreateCreditCard(PaymentCard card,CydenexAccount account) {
			super("CreateCreditCard",card,account);
		}
	}
	
	public static class EditCreditCard extends CardRequest {
		public EditCreditCard(PaymentCard card,CydenexAccount account) {
			super("EditCreditCard",card,account);
			// Unlike CreateCreditCard, this sends the card's id as cardId alongside the card
			// fields.
			this.params.put("cardId", card.id);
		}		
	}

	public static class PurchaseItems extends PurchaseRequest {
		public PurchaseItems(Purchase purchase) {
			super("PurchaseItems",purchase.account);
			
			LogAdapter.log.d(getClass().getSimpleName(), "a");

			// deliveryAddress and guid must be non-null or the constructor throws; the guid string
			// also goes out as TransactionID in AuthorisePayment, with a different letter case.
			this.params.put("addID", purchase.deliveryAddress.id);
			this.params.put("TransactionId", purchase.guid.toString());

			HashMap<String, Object> item_params = new HashMap<String, Object>();
			item_params.put("MagID",purchase.mag_id);
			item_params.put("IssueID",purchase.startIssue._id);
	
			// Only a single item is submitted per order.
			// Each item needs a DC_Price node, which in turn contains a Price node and an Issues node

			HashMap<String, Object> price_params = new HashMap<String, Object>();
			price_params.put("Issues",purchase.price.numIssues);
			price_params.put("Price",purchase.price.price);
			// The nested maps become JSONObjects, so Items ends up as [ { MagID, IssueID,
			// DC_Price: { Issues, Price } } ].
			JSONObject price = new JSONObject(price_params);
			item_params.put("DC_Price",price);

			JSONObject an_item = new JSONObject(item_params);
			JSONArray items = new JSONArray();
			items.put(an_item);
			// The array always holds exactly one element, since only one item is built.
			this.params.put("Items",items);
		}
	}
	
	public static class AuthorisePayment extends PurchaseRequest {
		public AuthorisePayment(Purchase purchase) {
			super("AuthorisePayment",purchase.account);

			this.params.put("OrderReference", purchase.orderRef);
			this.params.put("TransactionID", purchase.guid.toString());
			// The card is named by its id and the security code is taken from the purchase; no
			// card number is sent here.
			this.params.put("cardID", purchase.paymentCard.id);
			this.params.put("CV2", purchase.cvv);
		}
	}
	
}
