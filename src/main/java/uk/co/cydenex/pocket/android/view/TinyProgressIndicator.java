package uk.co.cydenex.pocket.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**	A customised View that can be used as a small progress indicator. It is kept simple
 * and doesn't use android.widget.ProgressBar.
 *
 */

public class TinyProgressIndicator extends View {
	
	private int pos;
	private float height,width, ppm;
	private Paint p;
	
	public TinyProgressIndicator(Context cxt) {
		super(cxt);
		pos = 0;
		ppm = 0.0f;
		height = 0.0f;
		width = 0.0f;
		p = new Paint();
	}
	
	public TinyProgressIndicator(Context cxt,AttributeSet attr) {
		super(cxt,attr);
		pos = 0;
		ppm = 0.0f;
		height = 0.0f;
		width = 0.0f;
		p = new Paint();
	}
	
	/**
	 * Reads the current size, so call it after layout. Before layout, width and height are 0 and
	 * nothing is drawn.
	 */
	public void init(int totalItems) {
		pos = 0;
		height = (float) getHeight();
		width = (float) getWidth();
		// For example, width 200 and 50 items give 4 px of bar per incr call.
		ppm = width/ (float) totalItems;
	}
	
	public void incr() {
		pos++;
		// Redraws only the area captured by init.
		invalidate(0,0,(int) width, (int) height);
	}
		
	@Override
	protected void onDraw(Canvas c) {
		// First draw empty bar
		p.setColor(0xFF000000);
		c.drawRect(0.0f, 0.0f, width, height, p);
	    // Draw the progress bar on top
		p.setColor(0xFFC43F76);
		c.drawRect(0.0f, 0.0f, (float) pos * ppm, height,p);
	}
	
}
