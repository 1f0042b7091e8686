/*
 * Offers three ways forward from the account screen: open account creation, place a phone call, or
 * ask for a password reminder for an e-mail address, while two image icons show explanatory
 * toasts. The reminder path checks the address locally first. It then runs a BetterAsyncTask whose
 * background step checks connectivity and calls the JSON service, turning every failure into an
 * Exception whose message is the text the user sees. Success toasts and closes the screen through
 * toastAfterPasswordRequest; failures toast and keep it open so the user can try again.
 */
package uk.co.cydenex.pocket.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.droidfu.concurrent.BetterAsyncTask;

import org.json.JSONException;

import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONRequestException;
import uk.co.cydenex.pocket.android.exception.ValidationException;
import uk.co.cydenex.pocket.android.util.DefaultTextManager;
import uk.co.cydenex.pocket.android.util.ValidationUtil;

/**
 * The Class AccountOptionsView lets the user create an account, call Cydenex
 * or request a password reminder by e-mail.
 */
public class AccountOptionsView extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.account_options);
    accountCreateButton();
    callCydenexButton();
    resetPasswordFeature();
    infoButtons();
  }

  private void infoButtons() {
    addInfoButtonToast(R.id.ImageView01, "Creating an account stores your address and payment card details, making future purchases quick and easy!");
    addInfoButtonToast(R.id.ImageView02,"Call Cydenex now, and complete your order with our sales advisors.");
    
  }

  /**
   * The e-mail field is held in pw. The address read at click time is passed to execute and
   * arrives in the background step as emails[0].
   */
  private void resetPasswordFeature() {
	final EditText pw = (EditText) findViewById(R.id.EditText02);
	new DefaultTextManager().register(pw);
	Button req = (Button) findViewById(R.id.Button04);
	req.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v) {
			String email=pw.getText().toString();
			try {
				ValidationUtil.validateEmail(email);
				new BetterAsyncTask<String,Void,String>(
						AccountOptionsView.this){
					@Override
					protected String doCheckedInBackground(Context c,
							String... emails) throws Exception {
		// Connectivity is checked in the background before any request is made, so being offline
		// yields this message through handleError rather than a network error.
		if(!CydenexApplication.canGetJSONIssueDAta(CydenexApplication.networkActivityTrafficControl())){
				throw new Exception("You are not online");
			}else{
				try {
					// A false result means the service did not recognise the address, and it is
					// reported through handleError, not as success.
					boolean success = new JSONDataConnector().requestPassword(emails[0]);
					if(!success){
						throw new Exception("Your email address is not recognised");
					}else{
						return "Your request has been sent";
					}
				} catch (JSONRequestException e) {
					// Request failures and parse failures map to the same generic message, because
					// handleError shows getMessage() directly to the user.
					throw new Exception("An error occurred, try again later");
				} catch (JSONException e) {
					throw new Exception("An error occurred, try again later");
				}
			}
		}
					@Override
					protected void after(Context c, String msg) {
						toastAfterPasswordRequest(msg,true);
					}
					@Override
					protected void handleError(Context c, Exception error) {
						toastAfterPasswordRequest(error.getMessage(),false);
					}
				}.execute(email);
    		
    		} catch (ValidationException e) {
	    		// An invalid address never starts the task, so no request is sent for it.
	    		Toast.makeText(AccountOptionsView.this,"Not an email address, try again",Toast.LENGTH_SHORT).show();
	    		return;
	    	}
		}});
	}

/**
 * finish is true only on the success path, so a failed request leaves the screen open for another
 * attempt.
 */
private void toastAfterPasswordRequest(String message, boolean finish) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		if(finish==true){
			finish();
		}
	}

/**
   * Allows the user to create an account.
   */
  private void accountCreateButton() {
    Button accountCreateButton = (Button) findViewById(R.id.Button02);
    accountCreateButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent(AccountOptionsView.this,AccountCreateView.class));
        // Because this screen is closed here, Back from account creation skips the options screen.
        finish();
      }
    });
  }

  /**
   * Allows the user to call Cydenex by phone.
   */
  private void callCydenexButton() {
    Button callCydenex = (Button) findViewById(R.id.Button03);
    callCydenex.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        try {
          Intent intent = new Intent(Intent.ACTION_CALL);
          intent.setData(Uri.parse("tel:+441632960000"));
          // ACTION_CALL places the call directly. If the call activity cannot be started, the
          // exception is caught and a toast is shown instead.
          startActivity(intent);
        } catch (Exception e) {
          Toast.makeText(AccountOptionsView.this, "Unable To Make Call", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }
  private void addInfoButtonToast(int view_id, final String msg){
	    final ImageView btn = (ImageView) findViewById(view_id);
	    btn.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View v) {
	    		// The toast sits at the top, 40 px down.
	    		Toast t=Toast.makeText(AccountOptionsView.this,msg, Toast.LENGTH_LONG);
	    		t.setGravity(Gravity.TOP, 0, 40);
	    		t.show();
	    }});
  }
}
