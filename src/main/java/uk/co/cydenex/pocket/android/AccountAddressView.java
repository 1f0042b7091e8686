/*
 * Collects a title, name and address lines and does one of three things, chosen by the intent's
 * mode extra: registers a new account with the address, adds the address to the account held by
 * CydenexApplication, or edits an existing address of that account. A button click builds an
 * Address from the widgets and validates it. It then sets the progress dialog strings and starts a
 * BetterAsyncTask that calls JSONDataConnector. The task's after and handleError hooks cast the
 * context back to this activity and call postRegister, postAddAddress or postEditAddress, which
 * update the application's account and usually finish. In add mode the first press opens a
 * description dialog, and closing that dialog calls addAddress again. The progress dialog's string
 * resource ids in currentDialogIDs are handed over across configuration changes and restored in
 * onCreate.
 */
package uk.co.cydenex.pocket.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.droidfu.concurrent.BetterAsyncTask;

import org.json.JSONException;

import uk.co.cydenex.mobile.model.Address;
import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.Title;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataException;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONRequestException;
import uk.co.cydenex.pocket.android.exception.AddressCreationFailedException;
import uk.co.cydenex.pocket.android.exception.ValidationException;
import uk.co.cydenex.pocket.android.util.CommonUtil;
import uk.co.cydenex.pocket.android.util.ValidationUtil;

/**
 * Create New account
 * 
 * 
 */
public class AccountAddressView extends PurchasingSuper implements
		OnDismissListener, OnCancelListener {

	/**
	 * The default button text for this activity
	 */
	public static final String BUTTON_TEXT = "Next";

	/**
	 * Reference to the {@link Title} SPINNER widget
	 */
	private Spinner titleSpinner;

	private EditText firstName;

	private EditText lastName;

	private EditText address1;

	private EditText address2;

	private EditText address3;

	private EditText address4;

	/**
	 * Stays null until the description dialog sets it, or nextButton sets "Default". While it is
	 * null, addAddress shows the dialog instead of uploading.
	 */
	private String addressDescription;

	private EditText postCode;

	private EditText country;
	/**
	 * Set only by populate from the ADDRESS_ID extra, and -1 when that extra is missing.
	 */
	private int addressId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_address);
		// A missing mode extra reads as MODE_DEFAULT and falls through to the default branch, which
		// behaves like ADDRESS_MODE_ADD.
		final int mode = getIntent().getIntExtra(
				CommonUtil.MODE_KEY, CommonUtil.MODE_DEFAULT);
		createTitleSpinner();
		createFirstNameText();
		createSecondNameText();
		createAddressFields();

		// ADDRESS_MODE_EDIT loads an existing address and saves edits, MODE_ACC_CREATE registers a new account
		// with this address, and every other mode adds an address to the current account.
		switch(mode){
		case CommonUtil.ADDRESS_MODE_EDIT:
			populate();
			editButton();
			break;
		case CommonUtil.MODE_ACC_CREATE:
			nextButton();
			break;
		case CommonUtil.ADDRESS_MODE_ADD:
			addButton();
			break;
		default:
			addButton();
		}
		
		// Returns the array handed out by onRetainNonConfigurationInstance when the activity is
		// recreated, for example on rotation, and null on a first launch. Restoring it means a
		// recreated progress dialog shows the same title and message as before.
		int[] savedDialogStrResIDs = (int[])getLastNonConfigurationInstance();
		if (savedDialogStrResIDs != null)
		{
			currentDialogIDs = savedDialogStrResIDs;
			updateDialogStrResIDs();
		}
	}

	private void populate() {
		CydenexAccount account = ((CydenexApplication)getApplication()).getAccount();
		addressId = getIntent().getIntExtra(PickAddressView.ADDRESS_ID, -1);
		// Editing needs a non-empty address list and an id extra. Without them only a toast is
		// shown, and the form stays open with empty fields and the Save button.
		if(account.addresses.size() > 0 && addressId != -1){
			
			Address address = getAddressById(addressId);
			if(address == null){
				Toast.makeText(this, "Address not found", Toast.LENGTH_SHORT).show();
				// An id that matches no stored address closes the activity straight away.
				finish();
			} else {
			logg(new StringBuilder(account.title.name()) .append("(") .append(account.title.ordinal()).append(")").toString());
			// The adapter lists Title.values() in declaration order, so an enum's ordinal is also
			// its spinner position.
			titleSpinner.setSelection(address.title.ordinal());
			firstName.setText(address.firstname);
			lastName.setText(address.lastname);
			address1.setText(address.addressLine1);
			address2.setText(address.addressLine2);
			address3.setText(address.addressLine3);
			address4.setText(address.addressLine4);
			postCode.setText(address.postcode);
			country.setText(address.country);
			}
		} else {
			Toast.makeText(this, "Address not found to edit", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Linear search of the application's account addresses; returns the first address with a
	 * matching id, or null.
	 */
	private Address getAddressById(int addressId) {
		CydenexAccount account = ((CydenexApplication)getApplication()).getAccount();
		for (Address a : account.addresses) {
			if(a.id == addressId){
				return a;
			}
		}
		return null;
	}

	private void createTitleSpinner() {
		titleSpinner = (Spinner) findViewById(R.id.address_title_select);
		// The spinner items are the enum constants themselves. buildAddress and editAddress turn
		// the selection back into a Title with Title.valueOf(toString()), which relies on toString
		// giving the constant name.
		ArrayAdapter<Title> adapt = new ArrayAdapter<Title>(this,
				android.R.layout.simple_spinner_item, Title.values());
		adapt
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		titleSpinner.setAdapter(adapt);
	}

	private void createFirstNameText() {
		firstName = (EditText) findViewById(R.id.address_firstname);
	}

	private void createSecondNameText() {
		lastName = (EditText) findViewById(R.id.EditText01);
	}

	private void createAddressFields() {
		address1 = (EditText) findViewById(R.id.account_address_1);
		address2 = (EditText) findViewById(R.id.account_address_2);
		address3 = (EditText) findViewById(R.id.account_address_3);
		address4 = (EditText) findViewById(R.id.account_address_4);
		postCode = (EditText) findViewById(R.id.account_address_postcode);
		country = (EditText) findViewById(R.id.account_address_country);
	}

	private void nextButton() {
		Button b = (Button) findViewById(R.id.Button01);
		b.setText(BUTTON_TEXT);
		// In registration mode the description is fixed, and because it is non-null, addAddress
		// would skip the description dialog.
		addressDescription = "Default";
		b.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				try {
					registerAccount();
				} catch (ValidationException e) {
					Toast.makeText(AccountAddressView.this, e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void editButton() {
		Button b = (Button) findViewById(R.id.Button01);
		b.setText("Save");
		b.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				try {
					// editAddress rethrows validation failures as AddressCreationFailedException,
					// so this handler catches that type rather than ValidationException.
					editAddress();
				} catch (AddressCreationFailedException e) {
					Toast.makeText(AccountAddressView.this, e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}
	
	private void addButton() {
		Button b = (Button) findViewById(R.id.Button01);
		b.setText("Add");
		b.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				try {
					addAddress();
				} catch (ValidationException e) {
					Toast.makeText(AccountAddressView.this, e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void registerAccount() throws ValidationException {
		// buildAddress already validates the fields; a ValidationException thrown here reaches the
		// click handler, which shows it as a toast, and nothing is sent.
		Address address = buildAddress();
		address.desc = "Default";
		ValidationUtil.validateAddress(address);

		final CydenexApplication app = ((CydenexApplication) getApplication());
		CydenexAccount flimsy = app.getAccount();
		// The address is attached to the account object held by the application, and that whole
		// account is then sent to createAccount by RegisterAction.
		flimsy.addAddress(address);

		setDialogStrResIDs(R.string.account_progress_title, R.string.account_progress_msg);
		new RegisterAction(this).execute(flimsy);
	}

	/**
	 * Any failure during registration shows the message and then closes the form.
	 */
	protected void postRegister(Exception e) {
		Toast.makeText(this, "Error creating account: " + e.getMessage(),
				Toast.LENGTH_LONG).show();
		finish();
	}

	protected void postRegister(CydenexAccount realAccount) {
		// check if the custID has been created
		if (realAccount.custID == -1) {
			postRegister(new Exception("Account was not created successfully"));
		} else {
			CydenexApplication app = ((CydenexApplication) getApplication());
			// The account returned by the server replaces the one built locally, and the
			// application is marked as authenticated.
			app.setAccount(realAccount);
			app.setAccountAuthenticationSuccess();
			Toast.makeText(this, "Registration Successful!", Toast.LENGTH_LONG)
					.show();
			Intent i = new Intent();
			i.setClass(this, AccountCardView.class);
			// This mode makes AccountCardView create a new card and then open
			// PurchaseConfirmationView.
			i.putExtra(CommonUtil.MODE_KEY,
					CommonUtil.CARD_MODE_ADD_REGISTRATION);
			startActivity(i);
			finish();
		}
	}

	private Address buildAddress() throws ValidationException {
		Address address = new Address();
		// Valid only while toString of the selected Title equals its constant name.
		address.title = Title.valueOf(titleSpinner.getSelectedItem().toString());
		address.firstname = firstName.getText().toString();
		address.lastname = lastName.getText().toString();
		address.addressLine1 = address1.getText().toString();
		address.addressLine2 = address2.getText().toString();
		address.addressLine3 = address3.getText().toString();
		address.addressLine4 = address4.getText().toString();
		address.postcode = postCode.getText().toString();
		address.country = country.getText().toString();
		ValidationUtil.validateAddress(address);
		return address;
	}
	
	public void addAddress() throws ValidationException{
		// First press: showDialog(100) builds the description dialog through onCreateDialog. When
		// that dialog closes, onDismiss or onCancel calls this method again. By then "OK" or "No
		// thanks" has set a non-null description (possibly ""), so this branch is skipped from
		// then on.
		if(addressDescription == null){ // not set a value yet
			showDialog(100);
		} else {
			final CydenexAccount account = ((CydenexApplication)getApplication()).getAccount();
		// The description has already been stored, so if validation fails here the next press goes
		// straight to building the address without asking again.
		final Address address = buildAddress();
		address.desc = addressDescription;
		setDialogStrResIDs(R.string.address_progress_title, R.string.address_progress_msg);
		// The task is a static nested class and gets the account passed in explicitly; it reaches
		// the activity only through the context it is handed back.
		new AddAddressRunner(this, account).execute(address);
		}
	}

	public void postAddAddress(Address address){
		final CydenexAccount account = ((CydenexApplication)getApplication()).getAccount();
		// The returned address carries the id the server assigned, since AddAddressRunner rejects
		// an id of -1.
		account.addAddress(address);
		 setResult(Activity.RESULT_OK);
		Toast.makeText(this, "Address Added.", Toast.LENGTH_SHORT).show();
		finish();
	}
	
	public void postAddAddress(Exception e){
		Toast.makeText(this, "An Error Occurred\nPlease Try Later", Toast.LENGTH_SHORT).show();
		// Integer.MIN_VALUE is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller can
		// tell that the upload failed.
		setResult(Integer.MIN_VALUE);
		finish();
	}
	
	private static class AddAddressRunner extends BetterAsyncTask<Address, Void, Address>{

		CydenexAccount account;
		public AddAddressRunner(Context context, CydenexAccount account) {
			super(context);
			this.account = account;
		}

		@Override
		protected Address doCheckedInBackground(Context context,
				Address... addresses) throws Exception {
			// Only the first address passed to execute is used.
			Address address = addresses[0];
			JSONDataConnector conn = new JSONDataConnector();
			try {
				// The three connector exception types are wrapped as
				// AddressCreationFailedException with the same message; any other exception
				// reaches handleError unchanged.
				address = conn.createAddress(account, address);
			} catch (JSONRequestException e) {
				throw new AddressCreationFailedException(e.getMessage());
			} catch (JSONDataException e) {
				throw new AddressCreationFailedException(e.getMessage());
			} catch (JSONException e) {
				throw new AddressCreationFailedException(e.getMessage());
			}
			// An id of -1 means the server did not assign one, so the call is treated as failed
			// even though it returned normally.
			if (address.id == -1) {
				throw new AddressCreationFailedException("No ID");
			}
			return address;
		}
		
		@Override
		protected void after(Context activity, Address address) {
			((AccountAddressView)activity).postAddAddress(address);
		}
		
		@Override
		protected void handleError(Context activity, Exception ex) {
			((AccountAddressView)activity).postAddAddress(ex);
		}
		
	}
	
	private static class EditAddressRunner extends BetterAsyncTask<Address, Void, Address>{

		CydenexAccount account;
		public EditAddressRunner(Context context, CydenexAccount account) {
			super(context);
			this.account = account;
		}

		@Override
		protected Address doCheckedInBackground(Context context,
				Address... addresses) throws Exception {
			JSONDataConnector conn = new JSONDataConnector();
			// Unlike AddAddressRunner, the result is returned as is: exceptions are not wrapped
			// and the returned id is not checked.
			return conn.editAddress(account, addresses[0]);
		}
		
		@Override
		protected void after(Context activity, Address address) {
			((AccountAddressView)activity).postEditAddress(address);
		}
		
		@Override
		protected void handleError(Context activity, Exception ex) {
			((AccountAddressView)activity).postEditAddress(ex);
		}
		
	}
	
	public void editAddress() throws AddressCreationFailedException {
		// Reads the id from the intent again rather than from addressId, so it works even if
		// populate did not store it.
		Address existingAddress = getAddressById(getIntent().getIntExtra(PickAddressView.ADDRESS_ID, -1));
		if(existingAddress == null){
			throw new AddressCreationFailedException("Unable to find existing Address");
		}
		
		final CydenexAccount account = ((CydenexApplication)getApplication()).getAccount();
		Address address = new Address();
		// Keeping the stored description and id lets the server update that same record; all other
		// fields come from the form.
		address.desc = existingAddress.desc; // Keep as original
		address.id = existingAddress.id;
		address.title = Title.valueOf(titleSpinner.getSelectedItem().toString());
		address.firstname = firstName.getText().toString();
		address.lastname = lastName.getText().toString();
		address.addressLine1 = address1.getText().toString();
		address.addressLine2 = address2.getText().toString();
		address.addressLine3 = address3.getText().toString();
		address.addressLine4 = address4.getText().toString();
		address.postcode = postCode.getText().toString();
		address.country = country.getText().toString();
		try{
			ValidationUtil.validateAddress(address);
		} catch(ValidationException e){
			// Wrapped so that a single exception type covers both a missing address and invalid
			// input for the Save button handler.
			throw new AddressCreationFailedException(e.getMessage());
		}
		
		
		setDialogStrResIDs(R.string.address_progress_title, R.string.address_progress_msg);
		new EditAddressRunner(this, account).execute(address);
	}
	
	protected void postEditAddress(Address address) {
		CydenexAccount account = ((CydenexApplication)getApplication()).getAccount();
		// The address returned by the server is handed to the account's addAddress.
		account.addAddress(address);
		setResult(Activity.RESULT_OK);
		Toast.makeText(this, "Address Stored.", Toast.LENGTH_SHORT).show();
		finish();
	}

	protected void postEditAddress(Exception e) {
		Toast.makeText(this, "An Error Occurred\nPlease Try Later", Toast.LENGTH_SHORT).show();
		e.printStackTrace();
		// Unlike the other error handlers, this one does not finish, so the form stays open and
		// Save can be pressed again.
		setResult(Integer.MIN_VALUE);
	}
	
	
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		// Id 100 is the address description dialog that addAddress requests; every other id is
		// created by the superclass.
		if (id == 100) {
			final View textEntryView = LayoutInflater.from(this).inflate(
					R.layout.singleline_input_dialog, null);
			final EditText desc = (EditText) textEntryView
					.findViewById(R.id.dialog_input_edit);
			desc.setOnFocusChangeListener(new OnFocusChangeListener() {

				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus && v instanceof EditText) {
						EditText et = (EditText) v;
						// While the field still holds the placeholder "Description...", focusing
						// it clears the text and switches it to black.
						if (et.getText().toString().equals("Description...")) {
							et.setText("");
							et.setTextColor(getResources().getColor(R.color.black));
						}
					}

				}
			});
			d = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_info).setTitle(
					"Describe this Address").setView(textEntryView)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
							// Both buttons store a non-null string ("OK" stores the typed text,
							// "No thanks" stores ""), which stops addAddress from showing the
							// dialog again.
							setAddressDescription(desc.getText().toString());
							dialog.dismiss();
						}
					})
					.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
							// User declined, use an empty description
							setAddressDescription("");
							dialog.dismiss();
						}
					})
					.create();
			// This activity listens for both dismiss and cancel, so closing the dialog either way
			// calls addAddress again.
			d.setOnDismissListener(this);
			d.setOnCancelListener(this);

		} else { // else not an id we have handled, pass on up to the super class
			d = super.onCreateDialog(id);
		}
		return d;
	}

	protected void setAddressDescription(String string) {
		this.addressDescription = string;
	}

	public void onDismiss(DialogInterface dialog) {
		try {
			// If the dialog closed without either button, for example with back, the description
			// is still null and addAddress shows the dialog again.
			addAddress();
		} catch (ValidationException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	
	public void onCancel(DialogInterface dialog) {
		try {
			addAddress();
		} catch (ValidationException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/** The address description dialog, once prepared */
	private Dialog runningDialog;
	
	/**
	 * Keeps a reference on the address description dialog when it is prepared
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		// save a reference to the dialog if we have one
		if (id == 100) {
			runningDialog = dialog;
		}
	}
	
	/**
	 * Index 0 holds the progress dialog's title string resource id and index 1 its message id.
	 * Both stay 0 until setDialogStrResIDs is first called.
	 */
	private int[] currentDialogIDs = new int[2];
	
	/**
	 * To be called prior to spawning the dialog we need to display. <br/>
	 * If we are rotating the screen, we'll use these string ids to inflate new dialogs to stand in for the old ones.
	 * 
	 * @param tit
	 * @param msg
	 */
	public void setDialogStrResIDs(int tit, int msg) {
		currentDialogIDs[0] = tit;
		currentDialogIDs[1] = msg;
		updateDialogStrResIDs();
	}
	
	public void updateDialogStrResIDs()
	{
		// Passes the stored ids to the progress dialog setters inherited from the base activity,
		// which the running BetterAsyncTask uses.
		setProgressDialogTitleId(currentDialogIDs[0]);
		setProgressDialogMsgId(currentDialogIDs[1]);
	}
	
	/* 
	 * Save off the Dialog string resource IDs,
	 * so that we know which text to assign to the popup dialogs.
	 */
	public Object onRetainNonConfigurationInstance() {
		return currentDialogIDs;
	}
	





	/**
	 * An inner class, so it needs an enclosing instance. It sends the account passed to execute to
	 * createAccount and routes the result or error to postRegister.
	 */
	public class RegisterAction extends
			BetterAsyncTask<CydenexAccount, Void, CydenexAccount> {

		public RegisterAction(Context context) {
			super(context);
		}

		@Override
		protected void after(Context activity, CydenexAccount realAccount) {
			((AccountAddressView)activity).postRegister(realAccount);
		}
		
		@Override
		protected void handleError(Context activity, Exception ex) {
			((AccountAddressView)activity).postRegister(ex);
		}
		
		@Override
		protected CydenexAccount doCheckedInBackground(Context context,
				CydenexAccount... params) throws Exception {
			JSONDataConnector conn = new JSONDataConnector();
			return conn.createAccount(params[0]);
		}
		
	}
	
}
