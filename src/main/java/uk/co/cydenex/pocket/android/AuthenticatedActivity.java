package uk.co.cydenex.pocket.android;

import android.content.Intent;
import android.os.Bundle;

import com.github.droidfu.activities.BetterDefaultActivity;

/**
 * Base for screens that need a logged-in account: subclasses put their setup in doOnCreate, which
 * only runs once authenticated.
 */
public abstract class AuthenticatedActivity extends BetterDefaultActivity {

  private boolean created;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (isNotAuthenticated()) {
      // The login screen opens on top and this activity is not finished, so it stays underneath;
      // onResume runs doOnCreate once the user is back and logged in.
      startLogin();
    } else {
      created = true;
      doOnCreate(savedInstanceState);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!created && !isNotAuthenticated()) {
      created = true;
      doOnCreate(null);
    }
  }

  protected void startLogin() {
    Intent i = new Intent(this,LoginView.class);
    startActivity(i);
  }

  protected boolean isNotAuthenticated() {
    return !((CydenexApplication) getApplication()).isAccountAuthenticated();
  }

  protected abstract void doOnCreate(Bundle savedInstanceState);

}
