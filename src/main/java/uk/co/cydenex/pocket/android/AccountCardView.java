/*
 * Collects payment card details (number, expiry, start date, issue number, name, first address
 * line and postcode) and sends them to the server through JSONDataConnector. The mode extra
 * chooses the setup: edit mode loads a stored card and asks for the number to be typed again,
 * while every other mode prefills name, address and postcode from the account's first address.
 * Pressing the button validates the fields into a PaymentCard and runs AddPaymentcard, which
 * creates or edits the card depending on the same mode. On success the card is added to the
 * application's account and exit() finishes the activity; on failure a toast is shown and the form
 * stays open.
 */
package uk.co.cydenex.pocket.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.droidfu.activities.BetterDefaultActivity;
import com.github.droidfu.concurrent.BetterAsyncTask;

import uk.co.cydenex.mobile.model.Address;
import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.PaymentCard;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.pocket.android.exception.PaymentCardCreationFailedException;
import uk.co.cydenex.pocket.android.exception.ValidationException;
import uk.co.cydenex.pocket.android.util.CommonUtil;
import uk.co.cydenex.pocket.android.util.ValidationUtil;

/**
 * Activity to enter card details
 * 
 * 
 */
public class AccountCardView extends BetterDefaultActivity{

	private EditText cardNumber;


	private EditText issueNumber;


	private EditText startDate;


	private EditText nameOnCard;


	private EditText address;

	private EditText postCode;


	private EditText expiryDate;


	/**
	 * Read from the mode extra and set to MODE_DEFAULT when the extra is missing. The background task and
	 * exit() read it again later.
	 */
	private int mode;
	/**
	 * Set only by populate in edit mode. In other modes it keeps the int default of 0, and
	 * buildCard copies it into card.id.
	 */
	private int cardId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_paymentcard);
		mode = getIntent().getIntExtra(CommonUtil.MODE_KEY, CommonUtil.MODE_DEFAULT);
		
		
		createCardNumber();
		 
		createExpiryDate();
		
		createStartDate();

		createIssueNumber();
		
		createNameOnCard();

		createAddress();
		
		createPostCode();

		// CARD_MODE_EDIT edits a stored card. CARD_MODE_ADD and every other mode prefill from the first
		// address, with only the button label differing.
		switch(mode){
		case CommonUtil.CARD_MODE_EDIT:
			populate();
			button("Save");
			break;
		case CommonUtil.CARD_MODE_ADD:
			populateFromPrimaryAddress();
			button("Add");
			break;
		default:
			populateFromPrimaryAddress();
			button("Next");
		}
		
		// One title and message serve every mode, because this activity runs only the single card
		// task.
		setProgressDialogTitleId(R.string.card_progress_title);
		setProgressDialogMsgId(R.string.card_progress_msg);
	}
	
	private PaymentCard getCardById(int cardId) {
		CydenexAccount account = ((CydenexApplication)getApplication()).getAccount();
		for (PaymentCard a : account.cards) {
			if(a.id == cardId){
				return a;
			}
		}
		return null;
	}
	
	private void populate(){
		CydenexAccount account = ((CydenexApplication)getApplication()).getAccount();
		cardId = getIntent().getIntExtra(PickCardView.CARD_ID, -1);
		// Needs a non-empty card list and a CARD_ID extra; otherwise the fields are left empty.
		if(account.cards.size() > 0 && cardId != -1){
			
			PaymentCard card = getCardById(cardId);
			// The stored number is not shown. A grey prompt stands in its place, and the focus
			// listener clears it and turns the text black so a full number can be typed.
			cardNumber.setText(R.string.card_number_reenter_prompt);
			cardNumber.setTextColor(getResources().getColor(R.color.lightgrey));
			cardNumber.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				public void onFocusChange(View v, boolean hasFocus) {
					EditText et = (EditText)v;
					if(hasFocus && et.getText().toString().equals(getResources().getString(R.string.card_number_reenter_prompt))){
						et.setText("");
						et.setTextColor(getResources().getColor(R.color.black));
					}
				}
			});
			expiryDate.setText(card.expiryDate);
			startDate.setText(card.startDate);
			nameOnCard.setText(card.nameOnCard);
			issueNumber.setText(card.issueNum);
			postCode.setText(card.AVSPC);
			address.setText(card.AVSAdd1);
		}
	}
	
	private void populateFromPrimaryAddress() {
		CydenexAccount account = ((CydenexApplication)getApplication()).getAccount();
		// Prefills from the first address in the account's list, when it has one.
		Address primaryAddress = account.addresses == null || account.addresses.isEmpty() ? null : account.addresses.get(0); // always get first.
		if(primaryAddress != null){
			// Only these three fields are prefilled; the card number and dates are left for the
			// user.
			nameOnCard.setText(primaryAddress.getCardName());
			postCode.setText(primaryAddress.postcode);
			address.setText(primaryAddress.addressLine1);
		}
	}

	private void createCardNumber() {
		cardNumber = (EditText) findViewById(R.id.account_card_number);
	}
	private void createExpiryDate(){
		expiryDate = (EditText) findViewById(R.id.account_expiry_date);
	}
	private void createStartDate() {
		startDate = (EditText) findViewById(R.id.account_start_date);
	}
	private void createIssueNumber() {
		issueNumber = (EditText) findViewById(R.id.account_issue_number);
	}
	private void createNameOnCard(){
		nameOnCard = (EditText)findViewById(R.id.account_name_card);
	}
	private void createAddress(){
		address = (EditText) findViewById(R.id.account_first_line);
	}
	private void createPostCode(){
		postCode = (EditText) findViewById(R.id.account_post_code);
	}
	
	private void button(String text){
		Button b = (Button)findViewById(R.id.Button01);
		b.setText(text);
		b.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				try{
					PaymentCard card = buildCard();
					addPaymentCard(card);
				} catch (ValidationException e) {
					Toast.makeText(AccountCardView.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Each validator returns the value that is stored and throws ValidationException on bad input.
	 * The click handler then shows that as a toast, and no task starts. Name, address line and
	 * postcode are copied without validation.
	 */
	public PaymentCard buildCard() throws ValidationException{
		PaymentCard card = new PaymentCard();
		card.id = cardId;
		card.cardNumber = ValidationUtil.validateCardNumber(cardNumber.getText().toString());
		card.expiryDate = ValidationUtil.validateCardDate(expiryDate.getText().toString());
		card.issueNum = ValidationUtil.validateIssueNumber(issueNumber.getText().toString());
		card.startDate = ValidationUtil.validateStartDate(startDate.getText().toString());
		card.nameOnCard = nameOnCard.getText().toString();
		card.AVSAdd1 = address.getText().toString();
		card.AVSPC = postCode.getText().toString();
		return card;
	}

	private void addPaymentCard(PaymentCard card){
		new AddPaymentcard(this).execute(card);
	}
	/**
	 * An inner class, so doCheckedInBackground can read the activity's mode and call its
	 * getApplication.
	 */
	private class AddPaymentcard extends BetterAsyncTask<PaymentCard, Void, PaymentCard>{

		public AddPaymentcard(Context context) {
			super(context);
		}
		
		@Override
		protected void after(Context activity, PaymentCard card) {
			((AccountCardView)activity).afterAddEditCard(card);
		}
		
		@Override
		protected void handleError(Context activity, Exception ex) {
			((AccountCardView)activity).onAsyncErrors(ex.getMessage());
		}
		
		/**
		 * Empty on purpose: the task publishes no progress, and the base task shows the progress
		 * dialog.
		 */
		@Override
		protected void onProgressUpdate(Void... progress) {
		}
		
		@Override
		protected PaymentCard doCheckedInBackground(Context context, PaymentCard... card) throws Exception {
			try{
				CydenexAccount account = ((CydenexApplication)getApplication()).getAccount();
				PaymentCard returnCard = null;
					// The add, default and registration modes create a card and the edit mode edits
					// one. Any other mode sends no request and returns null.
					if(mode == CommonUtil.CARD_MODE_ADD || mode == CommonUtil.MODE_DEFAULT || mode == CommonUtil.CARD_MODE_ADD_REGISTRATION) { //confirm purchase
						returnCard = new JSONDataConnector().createPaymentCard(account, card[0]);
					} else if(mode == CommonUtil.CARD_MODE_EDIT){
						returnCard = new JSONDataConnector().editPaymentCard(account, card[0]);
					}
				return returnCard;
			} catch(Exception e){
				// Every failure is rewrapped with one fixed message, and onAsyncErrors shows only
				// that message, not the cause.
				throw new PaymentCardCreationFailedException("Error Processing Payment Card", e);
				}
		}
	}
	
	/**
	 * On an error the form stays open, so the user can press the button again; the caller gets
	 * no RESULT_OK, and the registration mode does not move on to the purchase confirmation.
	 */
	private void onAsyncErrors(String string) {
		Toast.makeText(this, string,Toast.LENGTH_SHORT).show();
		setResult(Integer.MIN_VALUE);
	}

	public void afterAddEditCard(PaymentCard card) {
		CydenexAccount account = ((CydenexApplication)getApplication()).getAccount();
		// Stores whatever the server returned, for both create and edit.
		account.addCard(card);
		String func = "";
		// The add, default and registration modes create a card and say "added".
		if(mode == CommonUtil.CARD_MODE_ADD || mode == CommonUtil.MODE_DEFAULT || mode == CommonUtil.CARD_MODE_ADD_REGISTRATION){
			func = "added";
			} else {
				func = "edited";
			}
		Toast.makeText(this, "Payment card "+func, Toast.LENGTH_SHORT).show();
		exit();
	}

	private void exit() {
		// AccountAddressView sets the registration mode after registration, and from there the
		// flow continues to the purchase confirmation.
		if(CommonUtil.CARD_MODE_ADD_REGISTRATION == mode){
			startActivity(new Intent(this, PurchaseConfirmationView.class));
		}
		// RESULT_OK is set in every mode, including when the purchase confirmation screen has just
		// been started.
		setResult(Activity.RESULT_OK);
		finish();
	}

}
