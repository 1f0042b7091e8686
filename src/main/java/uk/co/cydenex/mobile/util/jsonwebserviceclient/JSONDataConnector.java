/*
 * Offers one typed method per web service operation. Each method builds the matching JSONRequest,
 * sends it through the JSONDataSource and passes the returned JSONObject to the JSONObjectHandler,
 * which turns it into model objects, numbers or flags. Both collaborators are created in the
 * constructor and reused for every call, so service URLs cached by the data source carry over
 * between calls on one connector. Some methods also check IDs in the parsed result and throw
 * JSONDataException when they do not fit, and the two purchase methods turn request failures into
 * PurchasingException.
 */
package uk.co.cydenex.mobile.util.jsonwebserviceclient;

import java.util.ArrayList;

import org.json.JSONException;

import uk.co.cydenex.mobile.model.Address;
import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.PaymentCard;
import uk.co.cydenex.mobile.model.Price;
import uk.co.cydenex.mobile.model.Purchase;
import uk.co.cydenex.mobile.util.CategoryResolver;
import uk.co.cydenex.mobile.util.CydenexException;

public class JSONDataConnector {
    JSONDataSource dataSource;
    JSONObjectHandler oh;
    public JSONDataConnector() {
        dataSource = new JSONDataSource();
        oh = new JSONObjectHandler();
    }
    /**
     * Same as the default constructor except that currentTimeMillis is passed to the
     * JSONObjectHandler.
     */
    public JSONDataConnector(long currentTimeMillis) {
        dataSource = new JSONDataSource();
        oh = new JSONObjectHandler(currentTimeMillis);
    }
    public ArrayList<Category> getCategories() throws JSONDataException, JSONRequestException {
        JSONRequest getCategories = new JSONRequest.GetCategories();
        return oh.getCategories(dataSource.getData(getCategories));
    }
    public ArrayList<Magazine> getMagazines(CategoryResolver resolver, String sinceMillis) throws JSONDataException, JSONRequestException {
        JSONRequest getMagazines = new JSONRequest.GetMagazines(sinceMillis);
        return oh.getMagazines(dataSource.getData(getMagazines),resolver);
    }
    /**
     * Paged form: lastUpdate, offset and count go into a GetMagazinesPaged request, and the reply
     * is parsed the same way as in the unpaged form.
     */
    public ArrayList<Magazine> getMagazines(CategoryResolver resolver,String lastUpdate, int offset, int count) throws JSONDataException, JSONRequestException{
        JSONRequest getMagazines = new JSONRequest.GetMagazinesPaged(lastUpdate, offset, count);
        return oh.getMagazines(dataSource.getData(getMagazines),resolver);
    }
    public ArrayList<Issue> getIssues(int mag_id) throws JSONRequestException,
            JSONDataException {
        return getIssues(mag_id,Integer.MAX_VALUE);
    }
    public ArrayList<Issue> getIssues(int mag_id,int defaultNumIssuesFromFeed) throws JSONRequestException,
            JSONDataException {
        return oh.getIssues(dataSource.getData(new JSONRequest.GetIssues(mag_id)),defaultNumIssuesFromFeed);
    }
    /**
     * Sends the now-and-next request and passes 2 to the handler in the slot where
     * getIssues(int,int) passes defaultNumIssuesFromFeed.
     */
    public ArrayList<Issue> getIssuesNowNext(int mag_id) throws JSONDataException, JSONRequestException {
        return oh.getIssues(dataSource.getData(new JSONRequest.GetIssuesNowAndNext(mag_id)),2);
    }
    /**
     * The price lookup uses the magazine's id, so m must be non-null.
     */
    public double getSingleIssuePrice(Magazine m) throws JSONDataException, JSONRequestException {
        return oh.getSingleIssuePrice(dataSource.getData(new JSONRequest.GetPrices(m.id)));
    }
    public long getServerTime() throws JSONDataException, JSONException, JSONRequestException {
        return oh.getDateTime(dataSource.getData(new JSONRequest.GetServerTime()));
    }
    public ArrayList<Integer> getDeletedMagazines(String sinceTime) throws JSONDataException, JSONRequestException{
        return oh.getObjectIDs(dataSource.getData(new JSONRequest.GetDeletedMagazines(sinceTime)));
    }
    /**
     * The time is sent as its decimal string, so 12345L is sent as "12345".
     */
    public int getUpdateCount(long lastUpdateTime) throws JSONException, JSONRequestException {
        return oh.getInteger(dataSource.getData(new JSONRequest.CountMagazines(String.valueOf(lastUpdateTime))));
    }
    /**
     * The handler's list is copied into a Price array, and an empty list gives a zero-length
     * array.
     */
    public Price[] getFullPriceList(Magazine magazine, String currency) throws JSONException, JSONRequestException {
        return oh.getFullPriceList(dataSource.getData(new JSONRequest.GetFullPriceList(magazine.id, currency))).toArray(new Price[0]);
    }
    /**
     * The same account object goes into the request and to the handler, which builds the returned
     * account from the reply together with it.
     */
    public CydenexAccount lookupAccount(CydenexAccount account) throws JSONRequestException, JSONException, JSONDataException, CydenexException.LoginFailedException{
        return oh.getAccount(dataSource.getData(new JSONRequest.AccountLookup(account)),account);
    }
    public CydenexAccount createAccount(CydenexAccount account)throws JSONException,JSONDataException, JSONRequestException,CydenexException.LoginFailedException{
        return oh.getAccount(dataSource.getData(new JSONRequest.AccountCreate(account)),account);
    }
    /**
     * A parsed id of -1 is read as the server not creating the address and raises
     * JSONDataException.
     */
    public Address createAddress(CydenexAccount account, Address address)
            throws JSONRequestException, JSONDataException, JSONException {
        Address returned = oh.getAddress(dataSource.getData(new JSONRequest.CreateAddress(address, account)));
        if (returned.id == -1) {
            throw new JSONDataException("Created account has no ID");
        }
        return returned;
    }
    /**
     * The edit counts as applied only when the returned address carries the same id that was sent.
     */
    public Address editAddress(CydenexAccount account, Address address)
            throws JSONRequestException, JSONException, JSONDataException {
        Address returned = oh.getAddress(dataSource.getData(new JSONRequest.EditAddress(address, account)));
        if (returned.id != address.id) {
            throw new JSONDataException("Returned ID does not match");
        }
        return returned;
    }
    public ArrayList<PaymentCard> lookupPaymentCards(CydenexAccount account)
            throws JSONDataException, JSONException, JSONRequestException {
        return oh.getPaymentCards(dataSource.getData(new JSONRequest.CreditCardLookup(account)));
    }
    /**
     * The reply is read as an integer card id, and -1 means no card was created. On success the
     * passed card is changed in place: its id is set and cardNumber is cut to its last four
     * characters. For example, "123456789" becomes "6789", so cardNumber must hold at least four
     * characters.
     */
    public PaymentCard createPaymentCard(CydenexAccount account, PaymentCard card)
            throws JSONException, JSONRequestException, JSONDataException {
        int cardId = oh.getInteger(dataSource.getData(new JSONRequest.CreateCreditCard(card, account)));
        if (cardId == -1) {
            throw new JSONDataException("Payment not created");
        }
        card.id = cardId;
        card.cardNumber = card.cardNumber.substring(card.cardNumber.length()-4);
        return card;
    }
    /**
     * Succeeds only when the server returns the same card id. The passed card is then trimmed to
     * its last four characters in place, as in createPaymentCard.
     */
    public PaymentCard editPaymentCard(CydenexAccount account, PaymentCard card)
            throws JSONException, JSONRequestException, JSONDataException {
        int cardId = oh.getInteger(dataSource.getData(new JSONRequest.EditCreditCard(card,account)));
        if (cardId != card.id) {
            throw new JSONDataException("Payment card not edited");
        }
        card.cardNumber = card.cardNumber.substring(card.cardNumber.length()-4);
        return card;
    }
    /**
     * A request failure is rethrown as PurchasingException carrying the cause of the
     * JSONRequestException. Judging the reply, and any failure that comes from it, is left to
     * checkPurchaseResult.
     */
    public void purchaseItems(Purchase purchase) throws CydenexException.PurchasingException{
        try {
            oh.checkPurchaseResult(dataSource.getData(new JSONRequest.PurchaseItems(purchase)),purchase);
        } catch (JSONRequestException jde){
            throw new CydenexException.PurchasingException("Network Error",jde.getCause());
        }
    }
    /**
     * Unlike purchaseItems, no cause is attached to the exception thrown on request failure, and
     * -2 is passed for both numeric arguments.
     */
    public boolean authorizePurchasePayment(Purchase purchase) throws CydenexException.PurchasingException {
        try{
        return oh.checkAuthorizePaymentResult(dataSource.getData(new JSONRequest.AuthorisePayment(purchase)));
        }catch(JSONRequestException e) {
            /* a network failure is reported as a purchasing error that asks the user to call */
            throw new CydenexException.PurchasingException("Network Error",-2,
                    -2).andCallCydenex();
        }
    }

    /**
     * Returns the handler's boolean reading of the reply to a password request for this email.
     */
    public boolean requestPassword(String email) throws JSONException, JSONRequestException {
        return oh.getBoolean(dataSource.getData(new JSONRequest.RequestPassword(email)));
    }
}
