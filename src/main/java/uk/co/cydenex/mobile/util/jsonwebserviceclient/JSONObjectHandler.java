/*
 * Turns JSON responses from the web service into app model objects: categories, magazines, issues,
 * prices, addresses, payment cards, accounts, and purchase or payment results. Most public methods
 * expect the payload under the key "d", either as an array that getArrayData extracts or as a
 * single object or scalar, and hand each element to a per-type builder. getMagazines stores its
 * CategoryResolver in a field that magazineFromJSONObject then reads, so magazines must be parsed
 * through getMagazines. The expiry time given to the constructor is copied into every issue that
 * has no image. Missing or malformed data is reported as JSONDataException, JSONException or a
 * CydenexException, depending on the method.
 */
package uk.co.cydenex.mobile.util.jsonwebserviceclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.cydenex.mobile.model.Address;
import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.PaymentCard;
import uk.co.cydenex.mobile.model.Price;
import uk.co.cydenex.mobile.model.Purchase;
import uk.co.cydenex.mobile.model.Title;
import uk.co.cydenex.mobile.util.AppCommon;
import uk.co.cydenex.mobile.util.CategoryResolver;
import uk.co.cydenex.mobile.util.CydenexException;
import uk.co.cydenex.mobile.util.Util;

public class JSONObjectHandler {
	/**
	 * Key under which the service wraps the response payload; the methods that take a whole
	 * response read it here.
	 */
	private static final String CYDENEX_ENCAPSULATING_ENTITY = "d";
	
	/**
	 * Value given to img_time of issues whose ImageAvailable is false; issues with an image get 0
	 * instead.
	 */
	private long issue_no_thumb_expiry;
	/**
	 * Set by each getMagazines call and read by magazineFromJSONObject to turn category IDs into
	 * Category objects; it keeps the last resolver passed.
	 */
	private CategoryResolver categoryResolver;

	/**
	 * Uses the construction time as the no-thumbnail expiry, so the value is fixed for the
	 * handler's life rather than read per issue.
	 */
	public JSONObjectHandler() {
		issue_no_thumb_expiry = System.currentTimeMillis();
	}
	public JSONObjectHandler(long issueNoThumbExpiryTime) {
		issue_no_thumb_expiry = issueNoThumbExpiryTime;
	}
	
    public ArrayList<Category> getCategories(JSONObject jsonObject) throws JSONDataException {
    	// Top-level categories have no parent; their children are parsed recursively by the
    	// three-argument overload.
    	return getCategories(jsonObject, CYDENEX_ENCAPSULATING_ENTITY, null);
    }
	
	/**
	 * Returns null, not an empty list, when the array is empty. Elements that are not objects are
	 * skipped, but one magazine object with a missing or wrong field aborts the whole call with
	 * JSONDataException.
	 */
	public ArrayList<Magazine> getMagazines(JSONObject jsonObject, CategoryResolver categories) throws JSONDataException {
		categoryResolver = categories;
		JSONArray magazineArray = getArrayData(jsonObject, CYDENEX_ENCAPSULATING_ENTITY);
		int length = magazineArray.length();
		if(length > 0) {
			ArrayList<Magazine> list = new ArrayList<Magazine>(length);
			for(int i = 0; i < length; i++) {
				Object o;
				try {
					o = magazineArray.get(i);
				}catch(JSONException e) {
					continue;
				}
				if (o instanceof JSONObject) {
					list.add(magazineFromJSONObject((JSONObject)o));
				}
			}
			return list;
		}else {
			return null;
		}
	}
	
	/**
	 * IDs that cannot be read as ints are dropped silently, so the list may be shorter than the
	 * array; an empty array gives null.
	 */
	public ArrayList<Integer> getObjectIDs(JSONObject jsonObject) throws JSONDataException {
		JSONArray IDArray = getArrayData(jsonObject, CYDENEX_ENCAPSULATING_ENTITY);
		int length = IDArray.length();
		if(length > 0) {
			ArrayList<Integer> list = new ArrayList<Integer>(length);
			for(int i = 0; i < length; i++) {
				try {
					int id = IDArray.getInt(i);
					list.add(id);
				}catch(JSONException e) { }
			}
			return list;
		}else {
			return null;
		}
	}
	
	public ArrayList<Issue> getIssues(JSONObject jsonObject) throws JSONDataException {
		// Integer.MAX_VALUE makes the cap never bind, so every object element is parsed.
		return getIssues(jsonObject, Integer.MAX_VALUE);
	}
	
	public ArrayList<Issue> getIssues(JSONObject jsonObject, final int max) throws JSONDataException {
		JSONArray issueArray = getArrayData(jsonObject, CYDENEX_ENCAPSULATING_ENTITY);
		int instream = issueArray.length();
		// Example: 10 elements and max 3 give aimfor 3, so the loop stops after the first three
		// object elements; non-objects do not count toward stored. A max of 0 or less, or an empty
		// array, returns null.
		final int aimfor = Math.min(instream, max);
		ArrayList<Issue> list = null;
		int stored = 0;
		if(aimfor > 0) {
			list = new ArrayList<Issue>();
			for(int i = 0; stored < aimfor && i < instream; i++) {
				Object o;
				try {
					o = issueArray.get(i);
				}catch(JSONException e) {
					continue;
				}
				if (o instanceof JSONObject) {
					list.add(issueFromJSONObject((JSONObject)o));
					stored++;
				}
			}
		}
		return list;
	}

    /**
     * Scans for the first price entry whose Issues equals 1 and returns its Price; entries lacking
     * either field are skipped, and if none match the method throws rather than returning a
     * default.
     */
    public double getSingleIssuePrice(JSONObject jsonObject) throws JSONDataException {
        JSONArray pricesArray = getArrayData(jsonObject, CYDENEX_ENCAPSULATING_ENTITY);
        for(int i = 0, max_i = pricesArray.length(); i < max_i; i++) {
            Object o;
            try {
                o = pricesArray.get(i);
            }catch(JSONException e) {
                continue;
            }
            if (o instanceof JSONObject) {
                try {
                    if(((JSONObject)o).getInt("Issues") == 1)
                        return ((JSONObject)o).getDouble("Price");
                }catch(JSONException e) {}
            }
        }
        
        throw new JSONDataException("No Single Issue Price Found");
    }
	
	/**
	 * Recurses through categoryFromJSONObject, which calls back here with key "Children" and the
	 * new category as parent. An empty array yields null, so leaf categories get null children.
	 */
	public ArrayList<Category> getCategories(JSONObject jsonObject, String categoryArrayKey, Category parentCategory) throws JSONDataException {
		JSONArray categoryArray = getArrayData(jsonObject, categoryArrayKey);
		int length = categoryArray.length();
		if(length > 0) {
			ArrayList<Category> list = new ArrayList<Category>(length);
			for(int i = 0; i < length; i++) {
				Object o;
				try {
					o = categoryArray.get(i);
				}catch(JSONException e) {
					continue;
				}
				if (o instanceof JSONObject) {
					JSONObject jsonCat = (JSONObject)o;
					Category category = categoryFromJSONObject(jsonCat, parentCategory);
					list.add(category);
				}
			}
			return list;
		}else {
			return null;
		}
	}
	
	private Category categoryFromJSONObject(JSONObject jsonCat, Category parentCategory) throws JSONDataException {
		Category category = new Category();
		try {
			category.setName(jsonCat.getString("Name"));
			category.setId(jsonCat.getInt("CatID"));
			// Every category object needs a Children array, even an empty one; if it is absent
			// getArrayData throws, and the catch below rewraps it, failing the whole parse.
			category.setChildren(getCategories(jsonCat, "Children", category));
			category.setParentCategory(parentCategory);
			return category;
		}catch(Exception e) {
			throw new JSONDataException(e);
		}
	}
	
	private Magazine magazineFromJSONObject(JSONObject jsonMag) throws JSONDataException {
		try {
			Magazine magazine = new Magazine();
			magazine.setId(jsonMag.getInt("MagID"));
			magazine.setTitle(jsonMag.getString("Title"));
			magazine.setDescription(jsonMag.getString("BriefDescription"));
			magazine.setFrequency(jsonMag.getInt("Frequency"));
			magazine.setImageWebPath(jsonMag.getString("CoverImage"));
			
			List<Category> magazinesCats = new ArrayList<Category>();
			magazine.setCategories(magazinesCats);
			JSONArray catIdArray = getArrayData(jsonMag, "CategoryIDs");
			for(int i = 0; i < catIdArray.length(); i++) {
				try {
					// Each ID is resolved through the field set by getMagazines; a null resolver
					// throws NullPointerException, which is caught so the magazine keeps an empty
					// category list instead of failing. A non-int ID, by contrast, reaches the
					// outer catch and fails the magazine.
					magazinesCats.add(categoryResolver.getCategory(catIdArray.getInt(i)));
				}catch(NullPointerException e) { }
			}
			return magazine;
		}catch(Exception e) {
			throw new JSONDataException(e);
		}
	}

	private Issue issueFromJSONObject(JSONObject jsonIssue) throws JSONDataException {
		try {
			Issue issue = new Issue();
			issue._id = jsonIssue.getInt("IssueID");
			issue.issue_text = jsonIssue.getString("IssueIdentity");
			issue.mag_id = jsonIssue.getInt("MagID");
			issue.on_sale = Util.parseServerDate(jsonIssue.getString("IssueOnsale"));
			issue.image_def_available = jsonIssue.getBoolean("ImageAvailable");
            // IsInStock and EstimatedDispatchDate are optional: if absent or unparseable, the
            // issue keeps whatever those fields held after construction.
            try{
                issue.available4Purchase = jsonIssue.getBoolean("IsInStock");
            }catch(Exception e){}
            try{
			    issue.dispatchDate = Util.parseServerDate(jsonIssue.getString("EstimatedDispatchDate"));
            }catch(Exception e){}
			// Issues with an image get img_time 0; those without get the handler's expiry time,
			// which is the construction time when the no-argument constructor was used.
			if(issue.image_def_available)
                issue.img_time = 0L;
			else
                issue.img_time = issue_no_thumb_expiry; 
			return issue;
		}catch(JSONException e) {
			throw new JSONDataException(e);
		}
	}

	/**
	 * Any failure, including a missing key or a value that is not an array, is wrapped in
	 * JSONDataException, so callers see one exception type.
	 */
	private final JSONArray getArrayData(JSONObject jsonObject, String key) throws JSONDataException {
		try {
			JSONArray mainData = jsonObject.getJSONArray(key);
			if(mainData != null) {
				return mainData;
			}else {
				throw new Exception("Encapsulating Array Entity ("+ key +") not found");
			}
		}catch(Exception e) {
			throw new JSONDataException(e);
		}
	}

    /**
     * These scalar readers take the value stored directly under "d" rather than an array;
     * JSONException passes straight to the caller.
     */
    public long getDateTime(final JSONObject o) throws JSONDataException, JSONException {
        return Util.parseServerDate(o.getString(CYDENEX_ENCAPSULATING_ENTITY));
    }

    public int getInteger(final JSONObject o) throws JSONException {
        return o.getInt(CYDENEX_ENCAPSULATING_ENTITY);
    }

    public boolean getBoolean(final JSONObject o) throws JSONException {
        return o.getBoolean(CYDENEX_ENCAPSULATING_ENTITY);
    }

    public Address getAddress(JSONObject rawData) throws JSONException {
        return getAddressFromJSONObject(rawData.getJSONObject(CYDENEX_ENCAPSULATING_ENTITY));
    }

    /**
     * Every listed field is required, so one missing key throws JSONException out of this method;
     * the title text is mapped through Title.getByTextValue.
     */
    public Address getAddressFromJSONObject(final JSONObject o) throws JSONException {
        Address a = new Address();
        a.id = o.getInt("addID");
        a.desc = o.getString("description");
        a.title = Title.getByTextValue(o.getString("nameTitle"));
        a.firstname = o.getString("nameFirst");
        a.lastname = o.getString("nameSur");
        a.addressLine1 = o.getString("address1");
        a.addressLine2 = o.getString("address2");
        a.addressLine3 = o.getString("address3");
        a.addressLine4 = o.getString("address4");
        a.postcode = o.getString("postcode");
        a.country = o.getString("country");
        return a;
    }

    /**
     * Unlike the other list readers, an empty array returns an empty list, and an element that is
     * not an object throws JSONException instead of being skipped.
     */
    public ArrayList<PaymentCard> getPaymentCards(final JSONObject data) throws JSONDataException, JSONException {
        final JSONArray jsonCards = getArrayData(data, CYDENEX_ENCAPSULATING_ENTITY);
        final int length = jsonCards.length();
        ArrayList<PaymentCard> cards = new ArrayList<PaymentCard>(length);
        for(int i = 0; i < length; i++) {
            cards.add(getPaymentCardFromJSONObject(jsonCards.getJSONObject(i)));
        }
        return cards;
    }

    public PaymentCard getPaymentCard(final JSONObject rawData) throws JSONException {
        return getPaymentCardFromJSONObject(rawData.getJSONObject(CYDENEX_ENCAPSULATING_ENTITY));
    }

    /**
     * The six fields up to cardId are required; startDate and issueNum keep their prior values
     * when their keys are absent.
     */
    PaymentCard getPaymentCardFromJSONObject(final JSONObject o) throws JSONException {
        PaymentCard card = new PaymentCard();
        card.cardNumber = o.getString("cardPANLast4");
        card.nameOnCard = o.getString("cardHolder");
        card.expiryDate = o.getString("expiryDate");
        card.AVSAdd1 = o.getString("AVSAdd1");
        card.AVSPC = o.getString("AVSPC");
        card.id = o.getInt("cardId");
        //Optional
        try {card.startDate = o.getString("startDate");}catch(JSONException e){}
        try {card.issueNum = o.getString("issueNo");}catch(JSONException e){}
        return card;
    }

    /**
     * Fills and returns the same account object passed in. A cusID of -1 means the login failed;
     * otherwise the returned username must equal account.username exactly, or the response is
     * rejected before any field is written.
     */
    public CydenexAccount getAccount(final JSONObject rawData, CydenexAccount account) throws JSONException, JSONDataException, CydenexException.LoginFailedException {
        //First, validate that we actually logged in against the correct account.
        JSONObject accountData = rawData.getJSONObject(CYDENEX_ENCAPSULATING_ENTITY);
        if(accountData.getInt("cusID") == -1){
            throw new CydenexException.LoginFailedException("Login Failed");
        }
        String email = accountData.getString("username");
        if(!email.equals(account.username)){
            throw new JSONDataException("Returned Account Details are Invalid");
        }

        //Validation Passed, Now We Know We have a Valid Account, So We Can Proceed
        account.custID = accountData.getInt("cusID");
        account.firstname = accountData.getString("nameFirst");
        account.lastname = accountData.getString("nameSur");
        account.title = Title.getByTextValue(accountData.getString("nameTitle"));
        account.currency = AppCommon.Currency.getByValue(accountData.getString("currency"));

        // Addresses are rebuilt on every call, so entries from a previous load never survive.
        if(account.addresses == null)
            account.addresses = new ArrayList<Address>();
        else
            account.addresses.clear();
        //Now Get Addresses, failing to find any secondary ones will not stop the account info being retrieved
        JSONObject primaryAddress = accountData.getJSONObject("primaryAddress");
        // A missing primaryAddress key throws JSONException out of getAccount before this point;
        // only a malformed primary address is tolerated, leaving the list without it.
        if(primaryAddress != null){
            try {
                Address pri = getAddressFromJSONObject(primaryAddress);
                if(pri != null)
                    account.addresses.add(pri);
            }catch(JSONException e){}
        }

        try{
            // An absent secondaryAddresses array is caught below, returning the account with at
            // most the primary address.
            JSONArray secondaryAddresses = accountData.getJSONArray("secondaryAddresses");
            if(secondaryAddresses == null) return account;
            int l = secondaryAddresses.length();
            for(int i = 0; i < l; i++){
                try {
                    JSONObject secondaryAddressJson = secondaryAddresses.getJSONObject(i);
                    if(secondaryAddressJson != null){
                        Address secAdd = getAddressFromJSONObject(secondaryAddressJson);
                        // Entries whose id is -1 are left out, and a malformed entry is skipped
                        // without stopping the others.
                        if(secAdd.id != -1)
                            account.addresses.add(secAdd);
                    }
                }catch(JSONException e){}
            }
        }catch(JSONException e){}

        return account;
    }


    /**
     * Every subscription entry must have Issues and Price; the result is ordered by issue count
     * ascending, so entries for 12, 1 and 6 issues come back as 1, 6, 12.
     */
    public ArrayList<Price> getFullPriceList(final JSONObject rawData) throws JSONException {
        JSONArray subscriptions = rawData.getJSONObject(CYDENEX_ENCAPSULATING_ENTITY).getJSONArray("Subscription");
        final int length = subscriptions.length();
        ArrayList<Price> prices = new ArrayList<Price>(length);
        for(int i = 0; i < length; i++){
            JSONObject po = subscriptions.getJSONObject(i);
            prices.add(getPriceFromJSONObject(po));
        }

        Collections.sort(prices, new JSONObjectHandler.IssueListPriceComparator());
        return prices;
    }
    
    private static class IssueListPriceComparator implements Comparator<Price> {
		@Override
		public int compare(Price o1, Price o2) {
			return o1.numIssues - o2.numIssues;
		}
    }
    
    private static Price getPriceFromJSONObject(JSONObject jsonPrice) throws JSONException {
		Price p = new Price();
		p.numIssues= jsonPrice.getInt("Issues");
		p.price = jsonPrice.getDouble("Price");
		return p;
    }

    /**
     * Returns the transaction ID on success. The ID check runs before the acceptance check, so a
     * mismatched ID is reported even for a rejected order.
     */
    public String checkPurchaseResult(JSONObject data, Purchase purchase) throws CydenexException.PurchasingException {
        try {
            JSONObject json = data.getJSONObject(CYDENEX_ENCAPSULATING_ENTITY);
            boolean accepted = json.getBoolean("isOrderValid");
            String guid = json.getString("TransactionId");
            //Sanity Check
            if(!guid.equals(purchase.guid.toString())){
                throw new CydenexException.PurchasingException("Transaction ID does not match");
            }

            if(!accepted) {
                JSONArray failures = json.getJSONArray("InvalidOrderedItems");
                if(failures.length() <= 0)
                    throw new CydenexException.PurchasingException("Invlid Order: Unknown Reason");

                // Only the first invalid item is reported, and " [+]" marks that more exist; three
                // failures with reason "Out of stock" give "Out of stock [+]".
                JSONObject failure1 = failures.getJSONObject(0);
                int f1_magId = failure1.getInt("MagID");
                int f1_issId = failure1.getInt("IssuesID");
                String f1_reason = failure1.getString("Reason");

                if(failures.length() > 1)
                    f1_reason += " [+]";

                throw new CydenexException.PurchasingException(f1_reason, f1_issId, f1_magId);
            }else {
                return guid;
            }
        } catch (JSONException e) {
            // Only JSON errors land here; the PurchasingExceptions thrown above are not
            // JSONExceptions and pass through unchanged.
            throw new CydenexException.PurchasingException("Error parsing response");
        }
    }

	/**
	 * Never returns false: an unauthorised payment throws with the server's Remark in the message,
	 * and a missing Remark falls to the catch below.
	 */
	public boolean checkAuthorizePaymentResult(final JSONObject jsonObject) throws CydenexException.PurchasingException {
        try{
            JSONObject json = jsonObject.getJSONObject(CYDENEX_ENCAPSULATING_ENTITY);
            boolean authorised = json.getBoolean("isAuthorised");
            if(authorised)
                return true;
            else{
                String status = json.getString("Remark");
                throw new CydenexException.PurchasingException("Payment not Authorised (" + status + ")");
            }
        }catch(JSONException e){
            // Unparseable responses carry -2 for both ids and ask the user to call Cydenex.
            throw new CydenexException.PurchasingException("Error With Response", -2, -2).andCallCydenex();
        }
	}

}
