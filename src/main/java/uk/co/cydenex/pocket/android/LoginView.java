/*
 * Login screen that authenticates an account with the server and hands it on to the purchase
 * confirmation screen. If the application still holds an account inside its 30 minute session,
 * that account fills the fields and is logged in automatically; otherwise the username cached in
 * preferences is shown. performLogin runs DoRemoteCall, which looks up the account and treats
 * custID -1 as failure. On success it stores the account in the application, starts the session
 * and fetches the payment cards. loginSucessful then attaches the account to the ongoing purchase
 * and opens the confirmation screen. A countdown task and dialog can also delay the automatic
 * login, and the user can cancel it.
 */
package uk.co.cydenex.pocket.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.droidfu.activities.BetterDefaultActivity;
import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.ArrayList;

import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.PaymentCard;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataException;
import uk.co.cydenex.pocket.android.exception.ValidationException;
import uk.co.cydenex.pocket.android.util.CommonUtil;
import uk.co.cydenex.pocket.android.util.DefaultTextManager;
import uk.co.cydenex.pocket.android.util.ValidationUtil;

public class LoginView extends BetterDefaultActivity {

  private static final boolean WAITPROMPT_FOR_AUTO_LOGIN = false;
  private EditText username;
  private EditText password;
  /**
   * Set only by detectAccount while the application session is still live; when it is set,
   * performLogin reuses it and ignores the text fields.
   */
  private CydenexAccount authenticatedAccount;
  /**
   * Dialog id shared by AutoLoginPrompt's useCustomDialog and onCreateDialog, which builds the
   * countdown dialog for it.
   */
  private final int autologinpromptdialogid = 100;
  boolean auto_login = false;
  AlertDialog autoLoginDialog;

  /**
   * ProhibitAutoLogin cancels this task when it is non-null.
   */
  AutoLoginPrompt alp;

  DefaultTextManager dtm = new DefaultTextManager();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_screen);

    // Must run first, because the username and password setup and doAutomaticLogin all read
    // authenticatedAccount.
    detectAccount();
    // Setup the account username
    createUsernameText();
    // Setup the account password
    createPasswordText();
    // Setup the login button
    loginButton();
    // setup the account options button
    accountButton();

    setProgressDialogTitleId(R.string.login_progress_title);
    setProgressDialogMsgId(R.string.login_progress_msg);

    // Runs last, so the progress dialog strings are already set when the login task starts.
    doAutomaticLogin();
  }

  private void doAutomaticLogin() {
    if (authenticatedAccount != null && auto_login) {
      try {
        performLogin();
      } catch (ValidationException e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void detectAccount() {
    CydenexAccount tryAuthenticatedAccount = ((CydenexApplication) this.getApplication())
        .getAccount();

    if (tryAuthenticatedAccount != null
        && ((CydenexApplication) this.getApplication()).isAccountAuthenticated()) {
      authenticatedAccount = tryAuthenticatedAccount;
      auto_login = true;
    }
  }

  private void createUsernameText() {
    username = (EditText) findViewById(R.id.EditText01);

    if (authenticatedAccount != null) {
      username.setText(authenticatedAccount.username);
    } else {
      // Falls back to the username that setAccountAuthenticationSuccess wrote to preferences after
      // an earlier successful login.
      String cachedUname = getSharedPreferences(CommonUtil.APP_PREFS, Context.MODE_PRIVATE)
          .getString(CommonUtil.APP_PREFS_USERNAME, null);

      if (cachedUname != null) {
        username.setText(cachedUname);
      }
    }
    dtm.register(username);
  }

  private void createPasswordText() {
    password = (EditText) findViewById(R.id.EditText02);

    if (authenticatedAccount != null) {
      password.setText(authenticatedAccount.password);
    } else {
      password.setText("");
    }
  }

  private void loginButton() {
    Button loginButton = (Button) findViewById(R.id.Button01);
    loginButton.setOnClickListener(new View.OnClickListener() {
      // Log the user in
      public void onClick(View v) {
        try {
          performLogin();
        } catch (ValidationException e) {
          Toast.makeText(LoginView.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  private void accountButton() {
    TextView accountText = (TextView) findViewById(R.id.TextView05);
    accountText.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent(LoginView.this, AccountOptionsView.class));
      }
    });
  }

  private void performLogin() throws ValidationException {
    CydenexAccount account;

    if (authenticatedAccount != null) {
      account = authenticatedAccount;
    } else {
      account = new CydenexAccount();
      // validateEmail can throw ValidationException; callers catch it and show its message as a
      // toast, and no request is sent.
      account.username = ValidationUtil.validateEmail(username.getText().toString());
      account.password = password.getText().toString();
    }

    new DoRemoteCall(this).execute(account);
  }

  private class DoRemoteCall extends BetterAsyncTask<CydenexAccount, Void, CydenexAccount> {

    public DoRemoteCall(Context context) {
      super(context);
    }

    @Override
    protected void after(Context activity, CydenexAccount account) {
      ((LoginView) activity).loginSucessful(account);
    }

    /**
     * Any exception, including a network failure, is reported the same way as a rejected login.
     */
    @Override
    protected void handleError(Context activity, Exception e) {
      ((LoginView) activity).loginSucessful(null);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      // NO-OP
    }

    @Override
    protected CydenexAccount doCheckedInBackground(Context context,
        CydenexAccount... account) throws Exception {
      JSONDataConnector conn = new JSONDataConnector();
      CydenexAccount returnedAccount = conn.lookupAccount(account[0]);

      // A custID of -1 means the server rejected the credentials; returning null makes
      // loginSucessful show "Login failed!".
      if (returnedAccount.custID != -1) {
        // Success!
        ((CydenexApplication) getApplication()).setAccount(returnedAccount);
        ((CydenexApplication) getApplication()).setAccountAuthenticationSuccess();

        // A failure while fetching cards does not undo the login, because the account is already
        // stored and authenticated.
        try {
          ArrayList<PaymentCard> cards = conn.lookupPaymentCards(returnedAccount);
          if (cards != null) {
            ((CydenexApplication) getApplication()).getAccount().setCards(cards);
          }
        } catch (JSONDataException e) {
          // Toasts must be shown from the UI thread.
          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(LoginView.this, "Login Successful,\nbut there was a problem\nretrieving your payment cards", Toast.LENGTH_LONG).show();
            }
          });
          // Carry on as there is enough here to show we are logged in.
        }
      } else {
        returnedAccount = null;
      }

      return returnedAccount;
    }
  }

  /**
   * On success the account is attached to the application's ongoing purchase before the
   * confirmation screen opens, and this screen is finished.
   */
  public void loginSucessful(CydenexAccount account) {
    if (account != null) {
      ((CydenexApplication) this.getApplication()).purchasingGetOngoingPurchase().account = account;
      startActivity(new Intent(LoginView.this, PurchaseConfirmationView.class));
      finish();
    } else {
      Toast.makeText(LoginView.this, "Login failed!", Toast.LENGTH_SHORT).show();
    }
  }

  // Custom Dialog
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog autoLoginDialog;
    if (id == autologinpromptdialogid) {
      AlertDialog.Builder b = new AlertDialog.Builder(this);
      b.setTitle("Auto Login");
      b.setMessage("Automatic Login in: " + "3" + "s");
      b.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          ProhibitAutoLogin();
        }
      });
      // Kept in the field so that updateAutoLoginDialog can rewrite the countdown text.
      this.autoLoginDialog = b.create();
      autoLoginDialog = this.autoLoginDialog;

    } else {
      autoLoginDialog = super.onCreateDialog(id);
    }

    return autoLoginDialog;
  }

  private class AutoLoginPrompt extends BetterAsyncTask<Void, Integer, Void> {

    public AutoLoginPrompt(Context context) {
      super(context);
      useCustomDialog(autologinpromptdialogid);
    }

    @Override
    protected void after(Context activity, Void result) {
      ((LoginView) activity).continueWithAutoLogin();
    }

    @Override
    protected void handleError(Context context, Exception error) {
      // No-op
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      // Progress values are delivered on the UI thread, so the dialog text can be changed safely
      // here.
      updateAutoLoginDialog(values[0]);
    }

    @Override
    protected Void doCheckedInBackground(Context context, Void... params) throws Exception {
      // Publishes 3, 2, 1 and 0, sleeping one second after each, so after() runs about four
      // seconds after the start.
      for (int i = 3; i >= 0; i--) {
        publishProgress(i);
        Thread.sleep(1000L);
      }
      return null;
    }

  }

  /**
   * The flag is checked again because the user may have pressed Cancel during the countdown.
   */
  public void continueWithAutoLogin() {
    if (auto_login && authenticatedAccount != null) {
      try {
        performLogin();
      } catch (ValidationException e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }
  }

  public void updateAutoLoginDialog(Integer integer) {
    if (this.autoLoginDialog != null) {
      this.autoLoginDialog.setMessage("Automatic Login in " + integer + "s");
    }
  }

  /**
   * Clearing auto_login makes continueWithAutoLogin do nothing even if the countdown still
   * finishes.
   */
  protected void ProhibitAutoLogin() {
    this.auto_login = false;
    if (alp != null) {
      alp.cancel(true);
    }
  }
}
