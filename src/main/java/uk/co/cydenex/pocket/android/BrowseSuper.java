/*
 * Gives browse screens a shared options menu with about, security and logout entries. The menu is
 * built in the static createOptionsMenuHelper, which takes any Activity, so screens that extend
 * another base, such as the ListActivity-based CategoryBrowser, get the same menu. Both the word
 * "securely" in the about dialog and the security item open securityDialogHelper. Logout clears
 * the account's authentication on the application object.
 */
package uk.co.cydenex.pocket.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.droidfu.activities.BetterDefaultActivity;

public class BrowseSuper extends BetterDefaultActivity {
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    createOptionsMenuHelper(this,menu);
    return true;
  }

  static void createOptionsMenuHelper(final Activity a,Menu menu) {
    a.getMenuInflater().inflate(R.menu.browse_menu,menu);
    // setIcon returns the item itself, so this one expression both finds the entry and gives it an
    // icon.
    MenuItem about = menu.findItem(R.id.menu_item_about).setIcon(android.R.drawable.ic_menu_info_details);
    about.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        final Dialog d = new Dialog(a);
        d.setContentView(R.layout.about_dialog);
        d.setTitle("About Pocket Cydenex");
        d.setCanceledOnTouchOutside(true);
        TextView textView = (TextView) d.findViewById(R.id.about_dialog_text);
        // Web addresses, e-mails, phone numbers and map addresses.
        Linkify.addLinks(textView,Linkify.ALL);
        // Link movement lets taps reach clickable spans, both the Linkify links and the span added
        // below.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable span = (Spannable) textView.getText();
        int startofsecurely = textView.getText().toString().indexOf("securely");
        ClickableSpan secure = new ClickableSpan() {

          @Override
          public void onClick(View widget) {
            securityDialogHelper(a);

          }
        };
        // The span covers the eight characters of "securely", starting at its first occurrence.
        span.setSpan(secure,startofsecurely,startofsecurely + 8,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        d.show();
        return true;
      }
    });
    MenuItem security = menu.findItem(R.id.menu_item_security).setIcon(android.R.drawable.ic_lock_lock);
    security.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        securityDialogHelper(a);
        return true;
      }
    });

    MenuItem logout = menu.findItem(R.id.menu_item_logout).setIcon(R.drawable.ic_menu_blocked_user);
    // The enabled state is decided when the menu is built; with no authenticated account, logout
    // is greyed out.
    if (!((CydenexApplication) a.getApplication()).isAccountAuthenticated()) {
      logout.setEnabled(false);
    }
    logout.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        // Subclasses go through logout, so an override of it takes effect; other activities call
        // logoutHelper directly.
        if (a instanceof BrowseSuper) {
          ((BrowseSuper) a).logout();
        } else {
          logoutHelper(a);
        }
        return true;
      }
    });

  }

  protected void logout() {
    logoutHelper(this);
  }

  /**
   * Clears authentication on the application object and confirms with a toast; it does not close
   * the activity.
   */
  static void logoutHelper(Activity a) {
    ((CydenexApplication) a.getApplication()).clearAccountAuthentication();
    Toast.makeText(a,"Logged Out",Toast.LENGTH_SHORT).show();
  }

  static void securityDialogHelper(Context c) {
    AlertDialog.Builder b = new AlertDialog.Builder(c);
    b.setMessage(R.string.security_notice);
    b.setIcon(android.R.drawable.ic_dialog_info);
    b.setTitle("For Your Security..");
    b.setPositiveButton("OK",new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog,int which) {
        dialog.dismiss();
      }
    });
    b.create().show();

  }
}
