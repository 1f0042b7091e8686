/*
 * Card version of the address picker. It lists the account's payment cards, and a tap either picks
 * a card for the ongoing purchase or, with the edit toggle on, opens AccountCardView for that
 * card. An add button opens the same screen for a new card. Picking stores the card on the
 * application's ongoing purchase, records it with setPaymentCardPref and finishes with RESULT_OK.
 * The favourite icon follows the stored preference until an add or edit succeeds. After that, the
 * id passed to the edit screen is copied from attemptAddEdit into justAddedEditted and marks the
 * changed card.
 */
package uk.co.cydenex.pocket.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.PaymentCard;
import uk.co.cydenex.pocket.android.util.CommonUtil;

public class PickCardView extends PurchasingSuper {
	public static final String CARD_ID = "CARD_ID";
	CydenexAccount account;
	private ToggleButton toggleEdit;
	private ListView listView;
	/**
	 * Starts false and is pushed into the toggle in onCreate, then kept equal to it by the toggle
	 * listener.
	 */
	boolean editCheck = false;
	/**
	 * 0 means mark the card whose id is faveId, -1 means mark the last row after an add, and any
	 * other value is the id of the card just edited.
	 */
	private int justAddedEditted = 0;
	private int attemptAddEdit = 0;
	int faveId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account = ((CydenexApplication) getApplication()).getAccount();
		setContentView(R.layout.select_edit_add_card);
		toggleEdit = (ToggleButton) findViewById(R.id.toggle_edit);
		toggleEdit.setChecked(editCheck);
		faveId = CommonUtil.getPaymentCardPref(this);
		listView = (ListView) findViewById(R.id.ListView01);
		listView.setAdapter(new BaseAdapter() {
			public View getView(int position, View convertView, ViewGroup parent) {
				View out;
				// Recycled rows keep old values, so every view below is set on each call.
				out = convertView == null ? LayoutInflater.from(PickCardView.this).inflate(R.layout.paymentcard_view, null)
						: convertView;
				final PaymentCard add = account.cards.get(position);
				TextView tv = (TextView) out.findViewById(R.id.TextView03);
				tv.setText(add.nameOnCard);
				ImageView favourite_card_icon = (ImageView) out.findViewById(R.id.card_view_fave);
				// Example: with faveId 12 and no add or edit, the row whose id is 12 is marked;
				// after a successful add, only the bottom row is marked.
				if (justAddedEditted == 0) {
					if (add.id == faveId) {
						favourite_card_icon.setVisibility(View.VISIBLE);
					} else {
						favourite_card_icon.setVisibility(View.INVISIBLE);
					}
				} else {
					if (justAddedEditted == -1 && position == account.cards.size() - 1) {
						favourite_card_icon.setVisibility(View.VISIBLE);
					} else if (justAddedEditted == add.id) {
						favourite_card_icon.setVisibility(View.VISIBLE);
					} else {
						favourite_card_icon.setVisibility(View.INVISIBLE);
					}
				}
				TextView expiryView = (TextView) out.findViewById(R.id.TextView05);
				expiryView.setText(add.expiryDate);
				TextView tv1 = (TextView) out.findViewById(R.id.TextView01);
				tv1.setText(add.AVSAdd1 + ", " + add.AVSPC);
				TextView tv2 = (TextView) out.findViewById(R.id.TextView02);
				tv2.setText(add.cardNumber);
				ImageView iv = (ImageView) out.findViewById(R.id.ImageView01);
				// The image tracks edit mode, so a toggle change must redraw every row.
				if (toggleEdit.isChecked()) {
					iv.setImageResource(android.R.drawable.ic_menu_edit);
				} else {
					iv.setImageResource(R.drawable.payment_card);
				}
				return out;
			}
			public long getItemId(int position) {
				// Row ids here are the cards' own ids, though the click handler still fetches the
				// card by position.
				return account.cards.get(position).id;
			}
			public Object getItem(int position) {
				return account.cards.get(position);
			}
			public int getCount() {
				return account.cards.size();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> list, final View view, final int pos, long id) {
				final PaymentCard add = (PaymentCard) list.getItemAtPosition(pos);
				if (editCheck) {
					// The edit mode is also the request code that onActivityResult checks.
					openCardActivity(CommonUtil.CARD_MODE_EDIT, add.id);
				} else {
					((CydenexApplication) getApplication()).purchasingGetOngoingPurchase().paymentCard = add;
					logg("Payment card selected: " + add.id);
					CommonUtil.setPaymentCardPref(PickCardView.this, add);
					// The caller reacts to RESULT_OK by re-reading the purchase's card.
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		toggleEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				editCheck = isChecked;
				listView.invalidateViews();
			}
		});
		addButton();
		((ImageView) findViewById(R.id.thawte_cert)).setImageResource(R.drawable.thawte_cert);
	}
	private void openCardActivity(int mode, int id) {
		// Cleared before launching, so any result other than RESULT_OK leaves the list marking
		// faveId.
		justAddedEditted = 0;
		attemptAddEdit = id;
		Intent intent = new Intent(PickCardView.this, AccountCardView.class);
		intent.putExtra(CARD_ID, id);
		intent.putExtra(CommonUtil.MODE_KEY, mode);
		this.startActivityForResult(intent, mode);
	}

	private void addButton() {
		Button addItemButton = (Button) findViewById(R.id.add_item_button);
		addItemButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The add mode is also the request code, and id -1 means a new card.
				openCardActivity(CommonUtil.CARD_MODE_ADD, -1);
			}
		});
	}

	/**
	 * Only RESULT_OK for add or edit changes the marker. Other results are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** handles only ADD CARD result */
		if (requestCode == CommonUtil.CARD_MODE_ADD && resultCode == RESULT_OK) {
			// attemptAddEdit is -1 from the add button, so the marker goes to the last row, which
			// setSelection scrolls to.
			justAddedEditted = attemptAddEdit;
			attemptAddEdit = 0;
			listView.invalidateViews();
			listView.setSelection(account.cards.size() - 1);
		} else if (requestCode == CommonUtil.CARD_MODE_EDIT && resultCode == RESULT_OK) {
			/** handles only EDIT CARD result */
			toggleEdit.setChecked(false);
			// Copies the edited card's id so that only that card is marked; the toggle change
			// above has already turned off edit mode and asked the list to redraw.
			justAddedEditted = attemptAddEdit;
			attemptAddEdit = 0;
		}
	}
}
