package uk.co.cydenex.pocket.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**	A customised View that can be used as a scroll indicator for the Category browser. 
 * It draws a bar across its whole width and marks the current position relative to the total
 * number of items.
 *
 */
public class ScrollIndicator extends View {

	private int pos;
	private Paint p = new Paint();
	private int totalItems;
	private int offset;
	
	public ScrollIndicator(Context cxt) {
		super(cxt);
	}
	
	public ScrollIndicator(Context cxt,AttributeSet attr) {
		super(cxt,attr);
	}
	
	/**
	 * Must be called before drawing. With totalItems at 0, the float division gives infinity, so
	 * the marker position is not meaningful.
	 */
	public void init(int pageSize, int totalItems) {
		this.totalItems = totalItems;
		p = new Paint();
	}

	public void setPosAndOffset(int pos,int offset) {
		this.pos = pos;
		this.offset = offset;
	}
	
	@Override
	protected void onDraw(Canvas c) {
		p.setColor(0xFF000000);
		int width = getWidth();
		int height = getHeight();
		c.drawRect(0.0f, 0.0f, (float) width, (float) height, p);
	    // Draw the current position marker
	    float ppm = (float) width/ (float) totalItems;
		p.setColor(0xFFC43F76);
		c.drawRect((float) (offset + pos - 1) * ppm, 0.0f, (float) (offset + pos + 1) * ppm, (float) height,p);

	}
}
