/*
 * Lets the user buy the magazine chosen earlier in the application: its current issue, its next
 * issue, or a subscription of a chosen number of issues. onCreate loads the magazine and its price
 * list from the application, reuses or creates a Purchase, then fills the screen and wires the
 * buttons. Each buy path fills the purchase's start issue and price, then
 * continueWithPurchaseNoDateCheck validates it, stores it on the application and opens LoginView;
 * only the next-issue path first checks the on-sale date and may show a warning. The subscription
 * length is picked in a dialog where SubscriptionLengthManager steps through the price list, and
 * currentSubsPrice carries the choice back.
 */
package uk.co.cydenex.pocket.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.Price;
import uk.co.cydenex.mobile.model.Purchase;
import uk.co.cydenex.mobile.util.Util;
import uk.co.cydenex.pocket.android.catalog.Magazine;

public class TitlePurchaseView extends PurchasingSuper {
	Purchase currentPurchase;
	Magazine selectedMagazine;
	/**
	 * Price offered for a subscription; starts as the last price-list entry, is changed by
	 * SubscriptionLengthManager, and is shown on the main screen by updateSubscription.
	 */
	Price currentSubsPrice;
	/**
	 * Entry 0 serves as the single-issue price for both the current and next issue; the last entry
	 * is the default subscription.
	 */
	Price[] selectedMagazinePriceList;

	/**
	 * Views inside the subscription-length dialog; null until onCreateDialog first builds it, and
	 * SubscriptionLengthManager.updateSubscription writes to them.
	 */
	EditText dialogIssues;
	TextView dialogPrice;

	ImageButton dialogDown;
	ImageButton dialogUp;

	EditText subslength;
	TextView subsPrice;

	private SubscriptionLengthManager slm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CydenexApplication app = (CydenexApplication)getApplication();

		selectedMagazine = app.purchasingGetChosenMagazine();
		if(selectedMagazine == null){	
			// onCreate returns here before any view is set up or slm is created.
			backToLaunch("Please select a magazine");
			return;
		}

		selectedMagazinePriceList = app.purchasingGetChosenPriceList();
		if(selectedMagazinePriceList == null){	
			backToLaunch("Please select a magazine");
			return;
		}

		currentSubsPrice = selectedMagazinePriceList[selectedMagazinePriceList.length-1];

		currentPurchase = app.purchasingGetOngoingPurchase();

		// An ongoing purchase for the same magazine is reused, so any fields it already holds,
		// such as subs_first_issue_dispatch, carry over.
		if(currentPurchase == null || currentPurchase.mag_id != selectedMagazine.id)
			currentPurchase = Purchase.create(selectedMagazine.id);


		setContentView(R.layout.title_purchase_options);

		textFields();
		thumbnail();

		currentIssueButton();
		nextIssueButton();

		subscriptionLength();
		subscribeButton();

		// Created after the price list is known; its index starts at the last entry, matching
		// currentSubsPrice.
		slm = new SubscriptionLengthManager();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the index is saved; onRestoreInstanceState runs after onCreate, so slm already
		// exists when it is read back.
		outState.putInt("priceIdx", slm.currentPriceIndex);
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		int idx = savedInstanceState.getInt("priceIdx");
		// Only the index changes here; currentSubsPrice and the subscription text pick it up when
		// the dialog's updateSubscription next runs.
		slm.currentPriceIndex =idx;

	}

	private void thumbnail() {
		ImageView thumb = (ImageView)findViewById(R.id.tit_pur_opt_thumb);
		View currentZoomLayout = findViewById(R.id.tit_br_curr_zoom_arrow_txt);

		if(selectedMagazine.coverBitmap != null){
			// The zoom arrow text is visible only when a cover bitmap exists and is flagged as
			// current.
			if(selectedMagazine.coverIsCurrent){
				currentZoomLayout.setVisibility(View.VISIBLE);
			} else {
				currentZoomLayout.setVisibility(View.INVISIBLE);
			}
			thumb.setImageBitmap(selectedMagazine.coverBitmap);
		} else {
			currentZoomLayout.setVisibility(View.INVISIBLE);
			thumb.setImageResource(R.drawable.noimage);
		}
	}		

	private void textFields(){
		TextView tv = (TextView) findViewById(R.id.tit_pur_opt_buy_title);
		tv.setText(selectedMagazine.title);

		TextView curIssText = (TextView) findViewById(R.id.pur_det_iss_cur_txt);
		TextView curIssPrice = (TextView) findViewById(R.id.pur_det_iss_cur_price);
		setCurrentIssueFieldData(selectedMagazine.currentIssue,curIssText,curIssPrice);

		TextView nxtIssText = (TextView) findViewById(R.id.pur_det_iss_nxt_txt);
		TextView nxtIssPrice = (TextView) findViewById(R.id.pur_det_iss_nxt_price);

		setNextIssueFieldData(selectedMagazine.nextIssue,nxtIssText,nxtIssPrice);

		subsPrice = (TextView) findViewById(R.id.pur_det_iss_subs_price);
		subsPrice.setText(Price.getPriceString(currentSubsPrice));	
	}

	private void setCurrentIssueFieldData(Issue i, TextView text, TextView price){
		// An unknown issue, an id of zero or below, or an issue not for sale shows as out of stock
		// with no price; otherwise issue_text is shown, or the formatted on-sale date when it is
		// null.
		if(i == null || i._id <= 0 || ! i.available4Purchase){
			text.setText("Out of Stock");
			price.setText("--");
			return;
		} 
		String s = i.issue_text;
		if(s==null)
			s = Util.screenFormatDateFromMillis(i.on_sale);

		text.setText(s);
		price.setText(Price.getPriceString(selectedMagazinePriceList[0]));
	}

	private void setNextIssueFieldData(Issue i, TextView text, TextView price){
		// The price is set before the check, so the single-issue price shows even when the text
		// reads No Info.
		price.setText(Price.getPriceString(selectedMagazinePriceList[0]));

		if(i == null || i._id <= 0){
			text.setText("No Info");
			return;
		}

		String s = i.issue_text;
		if(s==null)
			s = Util.screenFormatDateFromMillis(i.on_sale);

		text.setText(s);
	}


	protected void purchaseASubscription(Price subscriptionLength) {
		// Subscriptions start from Issue.next() rather than a catalogue issue and skip the on-sale
		// date check.
		currentPurchase.startIssue = Issue.next();
		currentPurchase.price = subscriptionLength;

		// The dispatch date is set only when the next issue has a positive on_sale time; otherwise
		// any value on a reused purchase stays.
		if(selectedMagazine.nextIssue != null && selectedMagazine.nextIssue.on_sale > 0)
			currentPurchase.subs_first_issue_dispatch = selectedMagazine.nextIssue.on_sale;

		continueWithPurchaseNoDateCheck();
	}

	protected void purchaseCurrentIssue() {
		// With no current issue, the purchase keeps whatever start issue and price it had, and the
		// validation that follows decides; currentIssueButton disables the button in that case.
		if(selectedMagazine.currentIssue != null){
			currentPurchase.startIssue = selectedMagazine.currentIssue;
			currentPurchase.price = selectedMagazinePriceList[0];
		}

		continueWithPurchaseNoDateCheck();	

	}

	protected void purchaseNextIssue() {
		// Without next-issue data, Issue.next() is used as the start issue.
		if(selectedMagazine.nextIssue == null){
			currentPurchase.startIssue = Issue.next();
		} else {
			currentPurchase.startIssue = selectedMagazine.nextIssue;
		}
		currentPurchase.price = selectedMagazinePriceList[0];

		continueWithPurchaseWithDateCheck();	
	}


	private void nextIssueButton(){
		Button nextIssueButton = (Button)findViewById(R.id.pur_det_iss_pur_nxt_butt);
		nextIssueButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				purchaseNextIssue();
			}});	
	}

	private void currentIssueButton(){
		Button currentIssueButton = (Button)findViewById(R.id.pur_det_iss_pur_cur_butt);
		// The same conditions that show Out of Stock disable the button, so no listener is
		// attached then.
		if(selectedMagazine.currentIssue == null || selectedMagazine.currentIssue._id < 1 || ! selectedMagazine.currentIssue.available4Purchase){
			currentIssueButton.setEnabled(false);
		} else {
			currentIssueButton.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v) {
					purchaseCurrentIssue();
				}});	
		}
	}

	private void subscribeButton(){
		Button subscriberButton = (Button)findViewById(R.id.pur_det_iss_subs_butt);
		subscriberButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				purchaseASubscription(currentSubsPrice);
			}});
	}

	private void subscriptionLength(){
		subslength = (EditText) findViewById(R.id.pur_det_iss_subs_len);
		subslength.setText(String.valueOf(currentSubsPrice.numIssues));

		// Tapping the length field opens the length dialog; the layout id doubles as the dialog id
		// that onCreateDialog checks.
		subslength.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				showDialog(R.layout.title_purchase_options);
			}});

	}

	private void continueWithPurchaseWithDateCheck(){

		// warn when the issue goes on sale in less than four days
		if(currentPurchase.startIssue._id != 0 &&
				currentPurchase.startIssue.on_sale > 0 &&
				currentPurchase.startIssue.on_sale - (System.currentTimeMillis() + CydenexApplication.server_time_offset)
				< 345600000L){
			// Reached when on_sale minus the clock shifted by server_time_offset is under
			// 345,600,000 ms. For example, two days ahead gives 172,800,000 and warns, and an
			// issue already on sale gives a negative gap and also warns. An _id or on_sale of 0
			// goes straight on.
			showDialog(R.layout.title_purchase_options_v);
		} else {
			continueWithPurchaseNoDateCheck();
		}
	}

	private void continueWithPurchaseNoDateCheck(){
		// A purchase needs a positive magazine id, a start issue and a price; otherwise it stops
		// here with a toast and nothing is stored.
		if(currentPurchase.mag_id <= 0 || 
				currentPurchase.startIssue == null ||
				currentPurchase.price == null
		){
			Toast.makeText(this, "Error code: TPV-01", Toast.LENGTH_LONG).show();
			return;
		} 

		CydenexApplication app = (CydenexApplication) getApplication();
		// The purchase travels on the application object; the intent to LoginView carries no
		// extras.
		app.purchasingSetOnogingPurchase(currentPurchase);

		Intent i = new Intent();
		i.setClass(this, LoginView.class);
		startActivity(i);

	}


	/**
	 * Copies currentSubsPrice to the main screen's length field and price; runs whenever the
	 * length dialog is cancelled or dismissed.
	 */
	protected void updateSubscription(){
		subslength.setText(String.valueOf(currentSubsPrice.numIssues));	
		subsPrice.setText(Price.getPriceString(currentSubsPrice));
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		if (id == R.layout.title_purchase_options) {
			// Activity.showDialog calls onCreateDialog only the first time for an id and then
			// reuses that dialog, so the dialog views and their listeners are bound once.
			final Dialog d = new Dialog(this);
			d.setContentView(R.layout.subscription_length_dialog);
			d.setTitle("Choose Number of Issues");

			dialogDown = (ImageButton)d.findViewById(R.id.subscription_length_down);
			dialogDown.setOnClickListener(slm);

			dialogUp = (ImageButton)d.findViewById(R.id.subscription_length_up);
			dialogUp.setOnClickListener(slm);

			dialogIssues = (EditText) d.findViewById(R.id.subscription_length_value);
			dialogPrice = (TextView) d.findViewById(R.id.subslengthprice);

			dialogIssues.setText(String.valueOf(currentSubsPrice.numIssues));
			dialogPrice.setText(String.valueOf(currentSubsPrice.price));


			// This must come after dialogIssues and dialogPrice are found, since it writes to
			// them; it replaces the text set just above with the number of issues and a "Total:"
			// price string.
			slm.updateSubscription();

			Button close = (Button)d.findViewById(R.id.subs_len_dialog_close);
			close.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v) {
					d.dismiss();
				}});

			// Both listeners copy the chosen length back to the main screen. Closing with the
			// button fires only the dismiss listener, while a cancel fires both.
			d.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					updateSubscription();
				}});

			d.setOnDismissListener(new DialogInterface.OnDismissListener(){

				public void onDismiss(DialogInterface dialog) {
					updateSubscription();
				}});

			slm.updateSubscription();

			return d;

		} else if(id == R.layout.title_purchase_options_v)  {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Please Note");
			// The negative button is labelled Continue and proceeds with no second date check; the
			// positive one, labelled Cancel, only closes the warning.
			builder.setNegativeButton("Continue",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					continueWithPurchaseNoDateCheck();
				}});		

			builder.setPositiveButton("Cancel",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
			builder.setMessage(R.string.four_day_notice);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			return builder.create();
		} 

		return null;
	}

	private class SubscriptionLengthManager implements View.OnClickListener, View.OnLongClickListener {

		int currentPriceIndex;

		public SubscriptionLengthManager() {
			super();
			// Starts on the last entry, the same default that onCreate gives currentSubsPrice.
			currentPriceIndex = selectedMagazinePriceList.length-1;
		}


		public void onClick(View v){
			// One listener serves both arrows, told apart by identity, and the index stays between
			// 0 and length-1. Example: with three prices at index 2, Up leaves it at 2 and Down
			// moves it to 1, making entry 1 the subscription price.
			if(v == dialogDown){
				if(currentPriceIndex >0)
					currentPriceIndex--;
			} else if(v == dialogUp){
				if(currentPriceIndex < (selectedMagazinePriceList.length-1) )
					currentPriceIndex++;
			}

			updateSubscription();
		}		

		public void updateSubscription(){
			currentSubsPrice = selectedMagazinePriceList[currentPriceIndex];

			dialogIssues.setText(String.valueOf(currentSubsPrice.numIssues));	
			dialogPrice.setText("Total: "+Price.getPriceString(currentSubsPrice));
		}

		public boolean onLongClick(View v) {
			return false;
		}
	}
}
