/*
 * Collects an e-mail address and a password entered twice, checks them, and then stores a new
 * account on the application object and moves on to the address screen in account-creation mode.
 * onCreate looks up the three fields, registers each with one DefaultTextManager and wires the
 * next button. A click on that button runs createAccount. Any ValidationException from it is shown
 * as a toast and leaves the user on this screen.
 */
package uk.co.cydenex.pocket.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.pocket.android.exception.ValidationException;
import uk.co.cydenex.pocket.android.util.CommonUtil;
import uk.co.cydenex.pocket.android.util.DefaultTextManager;
import uk.co.cydenex.pocket.android.util.ValidationUtil;

public class AccountCreateView extends Activity {
  private EditText username;
  private EditText password;
  private EditText confirmPassword;
  DefaultTextManager dtm = new DefaultTextManager();
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.account_create);
    createUsernameText();
    createPasswordText();
    createConfirmPasswordText();
    nextButton();
  }
  private void createUsernameText() {
    username = (EditText) findViewById(R.id.EditText01);
    dtm.register(username);
  }
  private void createPasswordText() {
    password = (EditText) findViewById(R.id.EditText02);
    dtm.register(password);
  }
  private void createConfirmPasswordText() {
    confirmPassword = (EditText) findViewById(R.id.EditText03);
    dtm.register(confirmPassword);
  }
  private void nextButton() {
    Button nextButton = (Button) findViewById(R.id.Button01);
    nextButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        try {
          createAccount();
        } catch (ValidationException e) {
          // The message comes from whichever validation failed.
          Toast.makeText(AccountCreateView.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
      }
    });
  }
  /**
   * The e-mail is checked before the passwords, so when both are wrong only the e-mail error is
   * shown. A failure throws before the account reaches the application object and before any
   * navigation happens.
   */
  private void createAccount() throws ValidationException {
    CydenexAccount account = new CydenexAccount();
    account.username = ValidationUtil.validateEmail(username.getText()
                                                        .toString());
    String passwordString = password.getText().toString();
    String cofirmPasswordString = confirmPassword.getText().toString();
    account.password = ValidationUtil.validatePassword(passwordString, cofirmPasswordString);
    ((CydenexApplication) getApplication()).setAccount(account);
    Intent i = new Intent();
    i.setClass(this,AccountAddressView.class);
    i.putExtra(CommonUtil.MODE_KEY,CommonUtil.MODE_ACC_CREATE);
    startActivity(i);
    // Finishing removes this screen from the back stack, so pressing Back on the address screen
    // does not return to this form.
    finish();
  }
}
