package uk.co.cydenex.pocket.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import uk.co.cydenex.pocket.android.R;

public class LeftRightViewSwitcher extends FrameLayout {

	/* The directions of travel */
	private static final short
	LEFT = -1,
	RIGHT = 1;

	private View
	prevView,
	currView,
	nextView;

	private Animation
	rightInAnimation,
	rightOutAnimation;

	/**
	 * 0 before any move, then LEFT or RIGHT after each goLeft or goRight.
	 */
	int prevDir = 0;

	public LeftRightViewSwitcher(Context context) {
		super(context);
	}

	public LeftRightViewSwitcher(Context context,AttributeSet attrs) {
		super(context,attrs);
	}

	public LeftRightViewSwitcher(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}


	/**	Method used to set the three child views that are in turn displayed (though for very quick swiping
	 * it may be possible to produce an intermediate view. The views are changed in a circular orbit.
	 * All three views are assumed to be fill parent.
	 * @param prevView View immediately to the "left"
	 * @param currView
	 * @param nextView View immediately to the "right"
	 */
	public void setChildViews(View prevView,View currView, View nextView) {
		ViewGroup.LayoutParams
		layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		this.currView = currView;
		this.prevView = prevView;
		this.nextView = nextView;
		addView(currView,layout);		// Add current view at position 0
		addView(prevView,layout);
		addView(nextView,layout);
		// Adds the views in order, then raises the current view so it draws above the other two.
		bringChildToFront(currView);
	}

	/**	Optional method used to set the animations.
	 * @param right_in_animation
	 * @param right_out_animation
	 */
	public void setAnimations(Animation right_in_animation,Animation right_out_animation) {
		rightInAnimation = right_in_animation;
		rightOutAnimation = right_out_animation;
	}

	/**	Move one image over to the right (so that the current image is replaced 
	 * by the image just to the right of it. The movement is cyclic, and dependent on the direction of travel.
	 *
	 */
	public void goRight() {
		// A right move straight after a left move swaps only prev and curr, which brings back the
		// view just left; nextView is untouched. Otherwise the three rotate: prev takes curr, curr
		// takes next, and next takes the old prev.
		if (prevDir == LEFT) {
			View keep = prevView;
			prevView = currView;
			currView = keep;
		}
		else {
			View keep = prevView;
			prevView = currView;
			currView = nextView;
			nextView = keep;
		}
		bringChildToFront(currView);
		currView.setVisibility(View.VISIBLE);
		currView.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.slide_left));
		// The outgoing view is hidden, so only the current view is visible after a move.
		prevView.setVisibility(View.GONE);
		prevDir = RIGHT;
	}

	/**	Move one image over the left, with the same cyclic caveats that affect the other direction.
	 *
	 */
	public void goLeft() {
		// Same rule as goRight with the directions swapped. The first move, like a reversal, swaps
		// prev and curr, since the left neighbour starts in prevView.
		if (prevDir != LEFT) {
			View keep = prevView;
			prevView = currView;
			currView = keep;
		}
		else {
			View keep = prevView;
			prevView = currView;
			currView = nextView;
			nextView = keep;
		}
		bringChildToFront(currView);
		currView.setVisibility(View.VISIBLE);
		currView.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.slide_right));
		prevView.setVisibility(View.GONE);
		prevDir = LEFT;
	}


	/**	Get the view currently at the right hand of the display. Always say View as they could
	 * be anything at all.
	 * @return View
	 */
	public View getNextView() {
		return nextView;
	}

	/**	Get the view currently lighting up the display in its entirety. Always say View as they could
	 * be anything at all.
	 * @return View
	 */
	public View getCurrView() {
		return currView;
	}

	/**	Get the view currently at the left hand of the display. Always say View as they could
	 * be anything at all.
	 * @return View
	 */
	public View getPrevView() {
		return prevView;
	}

	@Override
	protected void onLayout (boolean changed,int l,int t,int r,int b) {
		// Only the current view is laid out, filling the whole frame in the frame's own
		// coordinates. Each other child is positioned only on a layout pass after it becomes current.
		currView.layout(0, 0, r - l, b - t);
	}
}
