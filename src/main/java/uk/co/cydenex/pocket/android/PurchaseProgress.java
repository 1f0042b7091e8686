/*
 * Shows a purchase's progress as a series of panels, driven by a background task that validates
 * the purchase, checks the account, address and card with the server, places the order and
 * authorises payment. Each stage the task publishes (1 to 6) reaches purchaseSequence on the UI
 * thread, which ticks the previous indicator, fades in the next panel with a glowing indicator and
 * raises the purchaseFinalized level. The task's result or error reaches finish, which marks the
 * last indicator, builds the result message and reveals the result and action panels.
 * theProgressState records the furthest stage and the outcome and is handed across configuration
 * changes, so onCreate can replay the same calls. The back key, menu key and menu handlers all
 * branch on purchaseFinalized.
 */
package uk.co.cydenex.pocket.android;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.ArrayList;

import uk.co.cydenex.mobile.model.Address;
import uk.co.cydenex.mobile.model.CydenexAccount;
import uk.co.cydenex.mobile.model.PaymentCard;
import uk.co.cydenex.mobile.model.Purchase;
import uk.co.cydenex.mobile.util.CydenexException;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.pocket.android.exception.ValidationException;
import uk.co.cydenex.pocket.android.util.ValidationUtil;

public class PurchaseProgress extends PurchasingSuper {
	Button home;
	/**
	 * Purchase level: 0 before payment, 1 from stage 5 while payment is authorised, 2 from stage 6
	 * once it is authorised, and 4 after any failure.
	 */
	private int purchaseFinalized = 0;
	/**
	 * Toast text the complete button passes to backToLaunch; finish sets it to null on failure.
	 */
	String finishingMessage = "Enjoy your purchase!";
	/**
	 * Indicator of the most recently shown panel; showWithFlash replaces it, and tickLastItem,
	 * crossLastItem and the glow listener act on whichever one it holds at that moment.
	 */
	ImageView currentIndicator;
	/**
	 * Kept so backToLaunch can cancel the running task.
	 */
	PurchaseProcess proc;
	ScrollView scroller;


	public PurchaseProgress(){
		logg("PurchaseProgress() [constructor]");
	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	logg("PurchaseProgress.onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchase_progress);
        
        home =(Button) findViewById(R.id.complete_button);
        // On failure, finish replaces this listener with one that returns to the purchase screen.
        home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToLaunch(finishingMessage);
			}
		});
        
        scroller = (ScrollView) findViewById(R.id.pp_scrollview);
        
        
        // get the state object retained across the last configuration change
        ProgressState lastState = (ProgressState) getLastNonConfigurationInstance();
        
        // Replays every stage from 0 up to the recorded one, so panels and indicators look as they
        // did. For example, lastReachedStage 4 reveals panels 1 to 4 and ticks the indicators of 1
        // to 3; step 0 matches no case. The replay and finish also refill this instance's fresh
        // theProgressState.
        if (lastState != null){
        	logg("lastState object found");
        	// reflect state as it the whole thing was played out
        	// - simulating a back in time to where this needs to begin at
        	for(int i = 0; i <= lastState.lastReachedStage; i++){
        		logg("synthetically reaching new stage: "+i);
        		purchaseSequence(i);
        	}
        	if (lastState.finished){
        		logg("setting finish stage: success="+lastState.success+" exception provided: "+(lastState.exception != null));
        		finish (lastState.success, lastState.exception);
        	}
        	// The replay may already have set a level, so keeping the larger value means a
        	// recorded 2 or 4 is never lowered.
        	setPurchaseFinalized(Math.max(lastState.purchaseFinalized, isPurchaseFinalized()));
        }
        else
        {
        	logg("no last state for this activity");
        }
 
    }

    /**
     * Written by purchaseSequence and finish and returned from onRetainNonConfigurationInstance.
     */
    private ProgressState theProgressState = new ProgressState();
    public class ProgressState {
        int lastReachedStage = 0; //indicates which stage the activity has reached - allows for playback of all intermediary steps, in succession for smooth Animation coherence
        boolean finished = false;
        int purchaseFinalized = 0;
        Exception exception;
        boolean success = false;
    }
    
    @Override
	protected void onResume()
    {
    	logg("PurchaseProgress.onResume()");
    	// A new task is started only when isLaunching holds. Otherwise the scroll to the end is
    	// posted to run later on the UI thread.
    	if (isLaunching()){
    		proc = new PurchaseProcess(this);// AsyncTask can only be run once
            proc.execute(((CydenexApplication)getApplication()).purchasingGetOngoingPurchase());
        }
    	else
    	{
    		logg("scroller exists: "+(scroller != null));
    		scrollToBottom(true);
    	}
    	
		super.onResume();
    }
    
    @Override
    protected void onStart(){
    	logg("PurchaseProgress.onStart()");
    	super.onStart();
    }
    
    @Override
    protected void onRestart(){
    	logg("PurchaseProgress.onRestart()");
    	super.onRestart();
    }
    
    @Override
    protected void onPause(){
    	logg("PurchaseProgress.onPause()");
    	super.onPause();
    }
    
    @Override
    protected void onStop(){
    	logg("PurchaseProgress.onStop()");
    	super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
    	logg("PurchaseProgress.onSaveInstanceState()");
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    	logg("PurchaseProgress.onRestoreInstanceState()");
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
	/**
	 * Records the furthest step before acting. Steps 2 to 4 tick the previous panel's indicator
	 * before showing their own panel, and steps 5 and 6 only raise the level and scroll. Other
	 * values only update lastReachedStage.
	 */
	private void purchaseSequence(int step){
		theProgressState.lastReachedStage = Math.max(step, theProgressState.lastReachedStage);
		switch (step) {
			case 1:
				
				showWithFlash(R.id.purchase_progess_panel1);
				break;
			case 2:
				tickLastItem();
				showWithFlash(R.id.purchase_progess_panel2);
				break;
			case 3:
				tickLastItem();
				showWithFlash(R.id.purchase_progess_panel3);
				scrollToBottom();
				break;
			case 4:
				tickLastItem();
				showWithFlash(R.id.purchase_progess_panel4);
				scrollToBottom();
				break;
			case 5:
				setPurchaseFinalized(1);
				scrollToBottom();
				break;
			case 6:
				setPurchaseFinalized(2);
				scrollToBottom();
				break;
	
			default:
				break;
			}
	}
	
	
	  private void scrollToBottom(){scrollToBottom(false);}
	  /**
	   * With isFromUI the scroll is deferred by posting it to the scroller's queue, and otherwise
	   * it runs at once. Before onCreate finds the scroller, nothing happens.
	   */
	  private void scrollToBottom(boolean isFromUI){
		  if (scroller != null){
			  if (isFromUI){
				  scroller.post(new Runnable(){ public void run(){ scrollToBottom();}});
			  }
			  else
			  {
				logg("scrolling...");
			    scroller.setSmoothScrollingEnabled(true);
			    scroller.fullScroll(ScrollView.FOCUS_DOWN);
			  }
		  }
	  }

	
	/**
	 * Each child of the panel fades in through a layout animation. The panel's indicator starts
	 * hidden with the pressed image, and when the layout animation ends a repeating glow is
	 * started on it.
	 */
	private void showWithFlash(int id){
		final LinearLayout panel = ((LinearLayout)findViewById(id));
		
		final Animation appear = getAnAppear();
		logg("Starting animation: (appear)" + appear.hashCode());

		panel.setLayoutAnimation(new LayoutAnimationController(appear));
		
        currentIndicator = (ImageView) panel.findViewById(R.id.indicator);
        if (currentIndicator != null){
              currentIndicator.setImageResource(R.drawable.btn_circle_pressed);
              currentIndicator.setVisibility(View.INVISIBLE);
        }
		
		//start a flash of the indicator icon, starting after the last message appears...
        panel.setLayoutAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// No new glow starts once the level is 2 or more, which covers both authorised and
				// failed purchases (4), so a late animation end cannot restart flashing after the
				// outcome.
				if (currentIndicator != null && animation.getRepeatMode() != Animation.REVERSE && isPurchaseFinalized() < 2){ //only complete purchases can stop the flashing
					logg("Ending: "+animation.hashCode());
					// this bit of the animation has finished - start a glow for the current indicator.
					// e.g. [completed sequence] Order placed, ordering....,
					//		[ongoing progress sequence] processing payment, 
					logg("starting a glow..");
					Animation glow = getAGlow();
					currentIndicator.startAnimation(glow);
					logg("Starting animation: (glow)"+glow.hashCode());
				}
			}
        });
        
		// Making the panel visible lets its layout animation run.
		panel.setVisibility(View.VISIBLE);
	}

	  /**
	   * Marks the current stage done by showing the check image and clearing any glow. If no panel
	   * has been shown yet there is no indicator, and only a log call happens.
	   */
	  private void tickLastItem(){
		  if (currentIndicator != null){
			  currentIndicator.setImageResource(R.drawable.btn_check_buttonless_on);
			  currentIndicator.setVisibility(View.VISIBLE);
			  Animation a = currentIndicator.getAnimation();
			  if (a != null)
				  logg("Stopping indicator glow: "+a.hashCode());
			  currentIndicator.clearAnimation();
		  }
		  else
		  {
			  logg("[tick] Current Indicator is null");
		  }
	  }
	  /**
	   * Failure counterpart of tickLastItem: it clears the glow and shows the delete icon instead
	   * of the check.
	   */
	  private void crossLastItem(){
		  if (currentIndicator != null){
			  Animation a = currentIndicator.getAnimation();
			  if (a != null)
				  logg("Stopping indicator glow: "+a.hashCode());
			  currentIndicator.clearAnimation();
			  currentIndicator.setImageResource(android.R.drawable.ic_delete);
			  currentIndicator.setVisibility(View.VISIBLE);
		  }
		  else
		  {
			  logg("[cross] Current Indicator is null");
		  }
	  }
	
	/**
	 * Called by the task's after with its Boolean result, with no exception to report.
	 */
	private void finish(boolean success){
		finish(success,null);
	}
	/**
	 * Stores the outcome in theProgressState, so a recreated activity can call this again from
	 * onCreate with the same arguments.
	 */
	private void finish(boolean success, Exception e){
		// Level 4 makes the back key return to the purchase screen.
		if (!success)
			setPurchaseFinalized(4);
		
		theProgressState.finished = true;
		theProgressState.purchaseFinalized = this.isPurchaseFinalized(); 
		theProgressState.exception = e;
		theProgressState.success = success;

		((CydenexApplication)getApplication()).purchasingGetOngoingPurchase().cvv = null; //don't keep this around
		// The cvv is cleared on both outcomes, including when onCreate replays this call.
		if (success)
			tickLastItem();
		else {
			crossLastItem();
			finishingMessage = null;
		}
		// On failure the button becomes Try Again and returns to the purchase screen instead of
		// the launch screen.
		if (!success){
			home.setText("Try Again");
			home.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					backToPurchase(null);
				}
			});
		}
		
		
		
		
		LinearLayout resultPanel = ((LinearLayout)findViewById(R.id.purchase_progress_result_panel));
		LinearLayout actionPanel = ((LinearLayout)findViewById(R.id.purchase_result_action_panel));
		// On success the layout's own result text is kept. On failure the message is the apology,
		// then the exception's message, then one of two call wordings, and phone numbers in it
		// become tappable links.
		if (!success){
			TextView message = (TextView)resultPanel.findViewById(R.id.purchase_progress_result_text);
			TextView extraMsg = (TextView)actionPanel.findViewById(R.id.pur_res_extra_msg);
			StringBuilder sb = new StringBuilder();
			sb.append("Sorry, Could not complete your order.\n");
			// With no exception, only the apology is shown and the customer ID line stays hidden.
			if (e !=null ){
				sb.append(e.getMessage()).append(". ");
				// shouldCallCydenex picks wording that asks the user to confirm the order rather
				// than complete it; both branches show the customer ID.
				if((e instanceof CydenexException.PurchasingException) && ((CydenexException.PurchasingException)e).shouldCallCydenex )
				{
					sb.append("You should call Cydenex to confirm the order: +44 1632 960 123");
					extraMsg.setText("Customer ID: "+((CydenexApplication)getApplication()).purchasingGetOngoingPurchase().account.custID);
					extraMsg.setVisibility(View.VISIBLE);
				}
				else
				{
					sb.append("You may call Cydenex to complete the order: +44 1632 960 123");
					extraMsg.setText("Customer ID: "+((CydenexApplication)getApplication()).purchasingGetOngoingPurchase().account.custID);
					extraMsg.setVisibility(View.VISIBLE);
				}
			}
			message.setText(sb.toString());
			Linkify.addLinks(message, Linkify.PHONE_NUMBERS);
		}
		// Both panels fade in with a new appear animation, like the stage panels.
		resultPanel.setLayoutAnimation(new LayoutAnimationController(getAnAppear()));
		resultPanel.setVisibility(View.VISIBLE);

		actionPanel.setLayoutAnimation(new LayoutAnimationController(getAnAppear()));
		actionPanel.setVisibility(View.VISIBLE);
		
		scrollToBottom();
	}
	
    /**
     * Pulses from fully transparent to 40% opacity over 500 ms, reversing without end, until
     * tickLastItem or crossLastItem clears it.
     */
    public Animation getAGlow(){
		Animation glow = new AlphaAnimation(0f, 0.4f);
		glow.setInterpolator(new AccelerateDecelerateInterpolator());
	
		glow.setDuration(500);
		glow.setRepeatMode(Animation.REVERSE);
		glow.setRepeatCount(Animation.INFINITE);
		return glow;
	}
    /**
     * A new 600 ms decelerating fade-in on every call, so each panel gets its own instance.
     */
    public Animation getAnAppear(){
    	Animation appear = new AlphaAnimation(0f, 1f);
    	appear.setDuration(600);
    	appear.setInterpolator(new DecelerateInterpolator());
    	return appear;
    }

    /**
     * Matches on id alone, compared with ==, and returns false for an empty list.
     */
    private boolean contains(ArrayList<PaymentCard> cards, PaymentCard card) {
    	for (PaymentCard mCard : cards)
    		if (mCard.id == card.id)
    			return true;
		return false;
	}
    
    private boolean contains(ArrayList<Address> addresses, Address address) {
    	for (Address mAddress : addresses)
    		if (mAddress.id == address.id)
    			return true;
		return false;
	}
    
     
    /**
     * Runs the purchase off the UI thread. Its callbacks cast the calling context back to
     * PurchaseProgress to drive the stages and finish.
     */
    public class PurchaseProcess extends BetterAsyncTask<Purchase, Integer, Boolean> {
        public PurchaseProcess(Context context) {
			super(context);
			useCustomDialog(-1);
		}       
        
		@Override
        protected void after(Context context, Boolean result) {
			((PurchaseProgress)context).finish(result);
        }
		
        /**
         * Any exception from doCheckedInBackground ends here as a failed finish, and its message
         * is shown to the user.
         */
        @Override
        protected void  handleError (Context context, Exception error){
        	((PurchaseProgress)context).finish(false, error);
        
        }
                
        @Override
        protected void onProgressUpdate(Integer... progress) {
        	((PurchaseProgress)getCallingContext()).purchaseSequence(progress[0]);
        }


		@Override
		protected Boolean doCheckedInBackground(Context context, Purchase... purchases)
				throws Exception {
    		// Only the first purchase passed to execute is used.
    		Purchase purchase = purchases[0];
    		JSONDataConnector conn = new JSONDataConnector();
    		
			//start purchase process...
    		publishProgress(1);
    		purchase.newTX(); //clear the TX reference

    		try {
    			// Validation failures are rethrown as PurchasingException with the same message,
    			// so that message reaches the result text.
    			ValidationUtil.validatePurchaseContents(purchase, true);
			} catch (ValidationException ve) {
				throw new CydenexException.PurchasingException(ve.getMessage());
			}
    		
			// Connecting to Cydenex
			long serverTime = conn.getServerTime();
	        // A server time below 1 is treated as failing to connect.
	        if (serverTime < 1)
	            throw new CydenexException.PurchasingException("Error Connecting to\nCydenex Secure Server");
			
	        publishProgress(2);
	        // Confirming account...
	        CydenexAccount receivedAccount;
	        int cust_id = purchase.account.custID;
	        try{
	            receivedAccount = conn.lookupAccount(purchase.account);
	        }
	        catch (Exception e){
	            throw new CydenexException.PurchasingException("Communication Error",e);
	        }
	        // The account, the delivery address and the payment card must each match what the
	        // server returns before any order is placed.
	        if (receivedAccount.custID != cust_id){
	            throw new CydenexException.PurchasingException("Error Validating Account\nID Error");
	        }

	        if (!contains(receivedAccount.addresses,purchase.deliveryAddress))
	        	throw new CydenexException.PurchasingException("Error Validating Account\nAddress does not exist");
	        	


	        ArrayList<PaymentCard> cards;
	        try{
	            cards = conn.lookupPaymentCards(purchase.account);
	        }
	        catch (Exception e){
	            throw new CydenexException.PurchasingException("Communication Error",e);
	        }
	        
	        if (!contains(cards,purchase.paymentCard)) {
	            throw new CydenexException.PurchasingException("Error Validating Account\nPayment card does not exist");
	        }
	        
	        
	        // Stage 3 is shown before the order is placed and stage 4 after it. An exception from
	        // purchaseItems propagates unchanged, without andCallCydenex. A cancelled purchase
	        // places no order and takes no payment.
	        if (isCancelled()) throw new CydenexException.PurchasingException("Purchase cancelled");
	        publishProgress(3);
	        
	        // Processing order...
	        conn.purchaseItems(purchase);

	        publishProgress(4);
	        if (isCancelled()) throw new CydenexException.PurchasingException("Purchase cancelled");
	        boolean response;
	        try{
	        	// Stage 5 sets level 1, so from here the back and menu keys are answered with an
	        	// in-progress toast.
	        	publishProgress(5);
	            // Processing payment...
	            //	time to check the credit card authorization...
	            response = conn.authorizePurchasePayment(purchase);
	            publishProgress(6);
	        }
	        catch (CydenexException.PurchasingException pe){
	        	throw pe;
	        }
	        catch (Exception e){
	        	throw new CydenexException.PurchasingException("Error Authorising Payment.").andCallCydenex();
	        }
	        
	        // A false response is also a failure raised with andCallCydenex.
	        if ( !response )
	        {
				
	        	throw new CydenexException.PurchasingException("Unexpected Error.").andCallCydenex();
	        }
			
			return true;
		}

    }

	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// For the back key, level 1 is blocked with a toast, 2 goes to the launch screen and 4 to
    	// the purchase screen. Level 0 falls through to default handling. The menu key is
    	// swallowed only at level 1.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    	      switch (isPurchaseFinalized()){
	    	      case 1:
	  	    		Toast.makeText(this, "Purchase In Progress", Toast.LENGTH_SHORT).show();
	  	    		return true;
	  	    	case 2:
	  	    		backToLaunch("Enjoy Your Purchase");
	  	    		return true;
	  	    	case 4:
	  	    		backToPurchase("Check Details and Try Again");
	  	    		return true;
    	      }
    	}
    	else if( keyCode == KeyEvent.KEYCODE_MENU){
    		switch (isPurchaseFinalized()){
	    	      case 1:
	  	    		Toast.makeText(this, "Purchase In Progress", Toast.LENGTH_SHORT).show();
	  	    		return true;
	    	}
    	}
		return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
      logg("PurchaseProgress.onDestroy()");
      super.onDestroy();
    }



	/**
	 * Ending the purchase, from the menu's Cancel or otherwise, also cancels a running purchase
	 * process.
	 */
	@Override
	public void backToLaunch(String msg){
		if (proc != null)
			proc.cancel(true);
		super.backToLaunch(msg);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cancel item is only retitled here: "End Purchase" once authorised and "Cancel
        // Purchase" otherwise. The listener set in PurchasingSuper does the ending.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_item_cancel_purchase:
              if (isPurchaseFinalized() == 2){
            	  item.setTitle("End Purchase");
            	  result = true;
              } else{
	        	  item.setTitle("Cancel Purchase");
	        	  result = true;
              }
	          break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

	/**
	 * Reads and writes of the level go through synchronized methods on this activity.
	 */
	protected synchronized void setPurchaseFinalized(int purchaseFinalized) {
		this.purchaseFinalized = purchaseFinalized;
	}
	
	protected synchronized int isPurchaseFinalized() {
		return purchaseFinalized;
	}
	
	@Override
	public void onConfigurationChanged(Configuration changes){
	    super.onConfigurationChanged(changes);
	}
	
	@Override//save stuff required on a configuration update
	public Object onRetainNonConfigurationInstance(){
		logg("retaining state object");
	    return theProgressState;
	}
}
