/*
 * Lists the account's addresses. A tap either picks an address for the ongoing purchase or, with
 * the edit toggle on, opens AccountAddressView to edit that address. The add button opens the same
 * screen for a new address. Picking writes the address into the application's ongoing purchase,
 * records it with setAddressPref and finishes with RESULT_OK. A favourite icon marks one row: at
 * first the address whose id matches the stored preference, then, after a successful add or edit,
 * the address just changed. That address is tracked by handing its id from attemptAddEdit to
 * justAddedEditted.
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

import uk.co.cydenex.mobile.model.Address;
import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.CmdLineTest;
import uk.co.cydenex.pocket.android.util.CommonUtil;

public class PickAddressView extends PurchasingSuper {
	public static final String ADDRESS_ID = "ADDRESS_ID";
	private CydenexAccount account;
	/**
	 * Kept equal to the toggle by its listener, and read by the click listener to choose between
	 * editing and picking.
	 */
	private boolean editCheck;
	private ToggleButton editToggle;
	private ListView listView;
	/**
	 * Chooses which row gets the favourite icon: 0 means use faveId, -1 means the last row after
	 * an add, and any other value is the id of the address just edited.
	 */
	private int justAddedEditted = 0;
	/**
	 * Id sent to the last add or edit screen, held until its result arrives and is copied into
	 * justAddedEditted.
	 */
	private int attemptAddEdit = 0;
	/**
	 * Preference id read once in onCreate, and consulted only while justAddedEditted is 0.
	 */
	int faveId = -1;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.select_edit_add_address);
		/** check for valid account */
		account = ((CydenexApplication) getApplication()).getAccount();
		// Without an account the adapter would have no list to read, so the screen returns to
		// launch and none of the views are wired up.
		if (account == null) {
			backToLaunch(null);
		} else {
			editToggle = (ToggleButton) findViewById(R.id.toggle_edit);
			listView = (ListView) findViewById(R.id.ListView01);
			addButton();
			faveId = CommonUtil.getAddressPref(this);
			listView.setAdapter(new BaseAdapter() {
				public View getView(int position, View convertView, ViewGroup parent) {
					View out = convertView;
					// Rows are recycled, and a layout is inflated only when no old row is passed
					// in, so every field below must be set on each call or it keeps the previous
					// address's values.
					if (convertView == null) out = LayoutInflater.from(PickAddressView.this).inflate(R.layout.address_view, null);
					Address add = account.addresses.get(position);
					TextView tv = (TextView) out.findViewById(R.id.TextView03);
					tv.setText(add.getRecipient());
					ImageView favourite_address_icon = (ImageView) out.findViewById(R.id.address_view_fave);
					// Example: after an add, justAddedEditted is -1 and only the bottom row shows
					// the icon; after editing address id 7, only the row whose id is 7 shows it.
					if (justAddedEditted == 0) {
						if (add.id == faveId) {
							favourite_address_icon.setVisibility(View.VISIBLE);
						} else {
							favourite_address_icon.setVisibility(View.INVISIBLE);
						}
					} else {
						if (justAddedEditted == -1 && position == account.addresses.size() - 1) {
							favourite_address_icon.setVisibility(View.VISIBLE);
						} else if (justAddedEditted == add.id) {
							favourite_address_icon.setVisibility(View.VISIBLE);
						} else {
							favourite_address_icon.setVisibility(View.INVISIBLE);
						}
					}
					TextView descView = (TextView) out.findViewById(R.id.address_view_desc);
					// A null or empty description hides the line, and INVISIBLE keeps its space in
					// the row.
					if (!emptyString(add.desc)) {
						descView.setText("(" + add.desc + ")");
						descView.setVisibility(View.VISIBLE);
					} else {
						descView.setVisibility(View.INVISIBLE);
					}
					TextView tv1 = (TextView) out.findViewById(R.id.TextView01);
					tv1.setText(add.getAddress(false));
					TextView tv2 = (TextView) out.findViewById(R.id.TextView02);
					tv2.setText(add.postcode);
					ImageView iv = (ImageView) out.findViewById(R.id.ImageView01);
					// The row icon depends on the toggle, which is why the toggle listener redraws
					// every row.
					iv.setImageResource(editToggle.isChecked() ? android.R.drawable.ic_menu_edit
							: android.R.drawable.ic_menu_send);
					return out;
				}
				public long getItemId(int position) {
					// Row ids are list positions, not address ids.
					return position;
				}
				public Object getItem(int position) {
					return account.addresses.get(position);
				}
				public int getCount() {
					return account.addresses.size();
				}
			});
			editToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					editCheck = isChecked;
					// Makes every row run getView again so its icon matches the new mode.
					listView.invalidateViews();
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Address add = (Address) parent.getItemAtPosition(position);
					if (editCheck) {
						// The edit mode is also the request code that onActivityResult checks.
						openAddressActivity(CommonUtil.ADDRESS_MODE_EDIT, add.id);
					} else {
						((CydenexApplication) getApplication()).purchasingGetOngoingPurchase().deliveryAddress = add;
						logg(CmdLineTest.prettyPrint(add));
						CommonUtil.setAddressPref(PickAddressView.this, add);
						// The caller treats RESULT_OK as a cue to re-read the purchase's delivery
						// address.
						setResult(RESULT_OK);
						finish();
					}
				}
			});
		}
	}

	private void openAddressActivity(int mode, int id) {
		// Reset before launching, so the list falls back to faveId until a successful result sets
		// a new marker.
		justAddedEditted = 0;
		attemptAddEdit = id;
		Intent intent = new Intent(PickAddressView.this, AccountAddressView.class);
		intent.putExtra(ADDRESS_ID, id);
		intent.putExtra(CommonUtil.MODE_KEY, mode);
		this.startActivityForResult(intent, mode);
	}
	private void addButton() {
		Button addItemButton = (Button) findViewById(R.id.add_item_button);
		addItemButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The add mode is also the request code, and id -1 means a new address.
				openAddressActivity(CommonUtil.ADDRESS_MODE_ADD, -1);

			}
		});
	}

	/**
	 * Only RESULT_OK for add or edit changes the marker. Any other result leaves it at
	 * 0.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** handles only ADD ADDRESS result */
		if (requestCode == CommonUtil.ADDRESS_MODE_ADD && resultCode == RESULT_OK) {
			// attemptAddEdit holds -1 from the add button here, so the marker lands on the last
			// row, which setSelection then scrolls into view.
			justAddedEditted = attemptAddEdit;
			attemptAddEdit = 0;
			listView.invalidateViews();
			listView.setSelection(account.addresses.size() - 1);
		} else if (requestCode == CommonUtil.ADDRESS_MODE_EDIT && resultCode == RESULT_OK) {
			/** handles only EDIT ADDRESS result */
			justAddedEditted = attemptAddEdit;
			attemptAddEdit = 0;
			// Edit mode was on for this edit to start, so turning the toggle off fires its
			// listener, which clears editCheck and redraws the rows with the new marker.
			editToggle.setChecked(false);
		}
	}
	public boolean emptyString(String string) {
		// Only null and "" count as empty; a description of spaces still appears in parentheses.
		return string == null || string.equals("");
	}
}
