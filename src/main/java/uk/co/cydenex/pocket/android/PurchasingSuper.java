/*
 * Base for purchase screens. It adds a cancel item to the options menu, leaves for the launch
 * screen when the network check fails on resume, and sends logout back to the purchase screen.
 * backToLaunch clears the application's purchase and backToPurchase only resets it; both start the
 * target screen with the stack cleared above it, show an optional toast and finish this activity.
 */
package uk.co.cydenex.pocket.android;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

public abstract class PurchasingSuper extends BrowseSuper
{
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.purchasing_menu, menu);

        MenuItem cancel_purchase = menu.findItem(R.id.menu_item_cancel_purchase).
        	setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        // The item calls backToLaunch, so a subclass override of it (such as one cancelling a
        // running task) also applies here.
        cancel_purchase.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				backToLaunch("Purchase process ended.");
				return true;
			}
        });

        return true;
    }
    
    @Override
    protected void onResume()
    {
        // When the check fails the activity leaves, but super.onResume still runs.
        if (!CydenexApplication.canGetJSONIssueDAta(CydenexApplication.networkActivityTrafficControl()))
        	backToLaunch("You have lost network connectivity and cannot make a purchase. Please try again later");
    	super.onResume();
    }
    

    @Override
    protected void  logout ()
    {
    	super.logout();
    	backToPurchase("Logged Out");
    }

    public void backToLaunch(String msg){
    	backToActivity(Launch.class,msg, true); // clears entire purchase session
    }
    public void backToPurchase(String msg){
    	backToActivity(TitlePurchaseView.class,msg, false); // takes me back to purchase... (i.e. purchase detail on which I failed)
    }
	private void backToActivity(Class<? extends Activity> backToClass, String msg, boolean clearPurchasing) {
		if (clearPurchasing)
			((CydenexApplication)getApplication()).clearPurchasing();
		else
			((CydenexApplication)getApplication()).resetPurchasing(); //send me back to start purchasing when needed
		Intent i = new Intent();
        i.setClass(this, backToClass);
        // If the target activity is already in the task, every activity above it is finished.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear stack
    	startActivity(i);
    	// A null msg shows no toast.
    	if (msg != null)
    		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    	finish();
	}
	
	/**
	 * Has an empty body, so every logg call has no effect.
	 */
	protected void logg(String str) {
	} //not logging at present

}
