/*
 * Shows three coloured frames in a linear layout: a visible red centre and a hidden blue and green
 * pair. All touch events go to a GestureDetector with this activity as its listener. Only
 * scrolling has an effect: each horizontal scroll distance is added to moved. Every gesture
 * callback returns false.
 */
package uk.co.cydenex.pocket.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ViewPusher extends Activity implements GestureDetector.OnGestureListener {

	FrameLayout center, left, right;
	int width;
	GestureDetector gesture;
	int moved;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushed_view_group);
		LinearLayout l = (LinearLayout) this.findViewById(R.id.vp_linlayout);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		center = new FrameLayout(this);
		center.setBackgroundColor(Color.RED);
		l.addView(center, 0, lp);
		
		left = new FrameLayout(this);
		left.setBackgroundColor(Color.BLUE);
		left.setVisibility(View.GONE);
		l.addView(left, 1, lp);
		
		right = new FrameLayout(this);
		right.setBackgroundColor(Color.GREEN);
		right.setVisibility(View.GONE);
		l.addView(right, 2, lp);
		
		gesture = new GestureDetector(this);
		
		width = l.getWidth();
	}

	public boolean onTouchEvent(MotionEvent event) {
		gesture.onTouchEvent(event);
		// Returns true for every event so that the activity keeps receiving the rest of the
		// gesture, whatever the detector reports.
		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The float is narrowed on each addition, so fractions are dropped. distanceX is positive
		// when the finger moves left.
		moved += distanceX;
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
}
