package uk.co.cydenex.pocket.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.text.NumberFormat;
import java.util.Locale;

import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.util.Util;
import uk.co.cydenex.pocket.android.R;
import uk.co.cydenex.pocket.android.SingleTitleBrowser;
import uk.co.cydenex.pocket.android.catalog.Magazine;
import uk.co.cydenex.pocket.android.data.MagazineProvider;
import uk.co.cydenex.pocket.android.util.CommonUtil;

/** Short-term switcher class for displaying information relevant to a title.
 * @see uk.co.cydenex.pocket.android.catalog.Magazine
 *
 */
public class AnimatedTitleViewFlipper extends ViewAnimator {

	/**
	 * Shared by all instances and fixed to the UK locale, so prices always format as pounds
	 * whatever the device locale.
	 */
	private static final NumberFormat currency = NumberFormat.getCurrencyInstance(Locale.UK);

	private Animation outRight,inLeft,outLeft,inRight;
	private MagazineProvider magazineProvider;

	/** The previous direction of travel, uses the direction values DIR_RIGHT and DIR_LEFT
	 * from this class, or 0 before any move has been made. */
	private int
	prevDir = 0,
	/** Direction of travel to the left, i.e. one view index less. */
	DIR_LEFT = -1,
	/** Direction of travel to the right, i.e. one view index more. */
	DIR_RIGHT = 1,
	/** Identifies the position in the loaded data set that a particular title is in. */
	dataset_position = 0,
	/**	The view index (0,1 or 2) of the underlying triple view flipper. */
	view_index = 0,

	/**	An array of three integers holding the id of the magazine bound to each of the three views. */
	magazine_index_view_index[] = new int[3];

	/**	Constructor taking the context in which this derivation of ViewAnimator may run.
	 * @param context Context within which to run.
	 */
	public AnimatedTitleViewFlipper(Context context) {
		super(context);
		buildAnimations(context);
	}

	/**	Constructor taking the context in which to run and the set of attributes extracted from
	 * the layout XML file used to specify the parameters of this widget.
	 * @param context
	 * @param attrs
	 */
	public AnimatedTitleViewFlipper(Context context,AttributeSet attrs) {
		super(context,attrs);
		buildAnimations(context);
	}

	/**	Method used to set the three child views that are in turn displayed (though for very quick swiping
	 * it may be possible to produce an intermediate view.
	 * @param prevView
	 * @param currView
	 * @param nextView
	 */
	public void setChildViews(View prevView,View currView, View nextView) {
		ViewGroup.LayoutParams
		layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		// Child indices follow insertion order: 0 is currView, 1 is prevView, 2 is nextView.
		// view_index and magazine_index_view_index both refer to these indices, and view_index
		// starts at 0 on the current view.
		addView(currView,layout);
		addView(prevView,layout);
		addView(nextView,layout);
	}

	/** Called to pass notice that a particular magazine has been updated in its memory form,
	 * checks to see if the magazine is currently displayed and if so rebinds the containing
	 * view.
	 * @param m	The magazine that has been modified.
	 */
	public void magazineUpdated(Magazine m) {
		for(int i=0; i< magazine_index_view_index.length; i++)
			if (magazine_index_view_index[i] == m.id)
				bindView(getChildAt(i), m);
	}

	/**	Called to set the magazine provider from which this widget will extract titles/magazines
	 * to display.
	 * @param data
	 */
	public void setMagazineProvider(MagazineProvider data) {
		magazineProvider = data;
	}

	/** Public API used to initiate a move to the right hand title.
	 * @param new_position The position of the new/next magazine to be displayed in the loaded data set.
	 */
	public void goRight(int new_position) {
		// The outgoing view slides off to the left and the incoming one comes in from the right.
		setOutAnimation(outLeft);
		setInAnimation(inRight);
		// Steps one position at a time so each magazine in between is bound and the ring rotates
		// once per step. For example, a jump from 4 to 7 calls showNext three times. If
		// new_position is not greater than dataset_position, nothing happens.
		while(dataset_position < new_position) {
			dataset_position++;
			setNextView(DIR_RIGHT,dataset_position);
			showNext();
		}
	}

	/** Public API used to initiate a move to the left hand title.
	 * @param new_position The position of the new/next magazine to be displayed in the loaded data set.
	 */
	public void goLeft(int new_position) {
		setOutAnimation(outRight);
		setInAnimation(inLeft);
		// Mirror of goRight. If new_position is not less than dataset_position, nothing happens.
		while(dataset_position > new_position) {
			dataset_position--;
			setNextView(DIR_LEFT,dataset_position);
			showPrevious();
		}
	}

	/** Used to set the first title to be displayed. */
	public void doFirst(int new_position) {
		dataset_position = new_position;
		// Direction 0 keeps view_index and binds the magazine into the current slot. It also
		// stores 0 as prevDir, so the next move in either direction binds.
		setNextView(0,new_position);
	}

	/**	This method determines which of the three views shows the magazine at the given position.
	 * @param direction
	 * @param dataset_position
	 */
	private void setNextView(int direction,int dataset_position) {
		// There are three views that rotate as you move through the titles.
		// So this method is just concerned with picking the right magazine for the new view, and setting it up.

		// n is the prospective index of the view to display.
		int n = view_index + direction;
		
		// With view_index in 0..2 and direction in -1..1, n is in -1..3. For example, 2+1=3 wraps
		// to 0 and 0-1=-1 wraps to 2.
		if (n > 2) {
			// If DIR_RIGHT (1) then view_index will wrap from 2 to 0.
			view_index = n % 3;
		}
		else if (n < 0) {
			// If DIR_LEFT (-1) then view_index will wrap from 0 to 2.
			view_index = n + 3;
		}
		else
			view_index = n;

		// Set up a magazine to display.
		Magazine m = magazineProvider.getMagazine(dataset_position);
		// Binding and the id map are only updated when the move continues the previous direction
		// or follows doFirst. After a reversal the slot keeps its old id, so magazineUpdated still
		// targets the magazine shown there.
		if (prevDir != direction && prevDir != 0) {
			// On a change of direction the view is left as it is.
		}
		else {
			magazine_index_view_index[view_index] = m.id;

			bindView(getChildAt(view_index),m);
		}

		// Stored so the next call can detect a reversal.
		prevDir = direction;
	}

	private void bindView(View view,Magazine m) {
		// Show title
		TextView text_view = (TextView) view.findViewById(R.id.tit_br_title_name);
		text_view.setText(m.title);

		// Show description
		text_view = (TextView) view.findViewById(R.id.tit_br_desc);
		text_view.setText(m.description);
		
		// Frequency
		text_view = (TextView) view.findViewById(R.id.tit_br_det_tab_freq_txt);
		text_view.setText(CommonUtil.frequencyInWords(m.frequency));
		
		// Show cover thumbnail
		ImageView image_view = (ImageView) view.findViewById(R.id.tit_br_thumb);
		View layout = view.findViewById(R.id.tit_br_curr_zoom_arrow_txt);

		// The "Current" label and zoom arrow can only show when a cover bitmap exists and that
		// cover is current.
		if ( m.coverBitmap != null ) {
			// Show "Current" text and draw a zoom arrow if we've got a bitmap.
			if ( m.coverIsCurrent )
				layout.setVisibility(View.VISIBLE);
			else
				layout.setVisibility(View.INVISIBLE);

			image_view.setImageBitmap(m.coverBitmap);
		}
		else {
			layout.setVisibility(View.INVISIBLE);
			// Both branches set the image and the label, so a reused view never keeps the previous
			// magazine's cover.
			image_view.setImageResource(R.drawable.noimage);
		}
			
		// Do Current and next issues
		setIssueDate((TextView) view.findViewById(R.id.tit_br_det_tab_curr_iss_date),m.currentIssue,true);
		setIssueDate((TextView) view.findViewById(R.id.tit_br_det_tab_next_iss_date),m.nextIssue,false);
		
		// Price
		text_view = (TextView) view.findViewById(R.id.tit_br_det_tab_price_txt);
		text_view.setText(currency.format(m.issueprice));
		}

	/** Simple method used to set a date string from either within the issue structure if the date is a special text
	 * like "Available Now"
	 * @param textView	The TextView upon which to set the date.
	 * @param issue The issue from which to fetch the date.
	 * @param text_or_date <code>boolean</code> True, the issue_text field of the Issue
	 * structure is used in preference to the on_sale field, False the on_sale field is used.
	 */
	public static void setIssueDate(TextView textView,Issue issue,boolean text_or_date) {
		// A missing issue shows "..." rather than leaving the view's previous text.
		if(issue != null)
			textView.setText(text_or_date ? issue.issue_text : Util.screenFormatDateFromMillis(issue.on_sale));
		else
			textView.setText("...");
	}

	/**
	 * Loaded once per instance and reused by every goLeft and goRight call.
	 */
	private void buildAnimations(Context context) {
		outRight = AnimationUtils.loadAnimation(context,R.anim.slide_out_right);
		inLeft = AnimationUtils.loadAnimation(context,R.anim.slide_in_from_left);
		outLeft = AnimationUtils.loadAnimation(context,R.anim.slide_out_left);
		inRight = AnimationUtils.loadAnimation(context,R.anim.slide_in_from_right);
	}

	public boolean onInterceptTouchEvent (MotionEvent ev) {
		((SingleTitleBrowser) getContext()).onTouchEvent(ev);
		// Forwards each intercepted event to the hosting activity, which must be a
		// SingleTitleBrowser or the cast throws. Returning false lets the children still receive
		// the event.
		return false;
	}

}
