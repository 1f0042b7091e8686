/*
 * Carries one title update from the browse adapter to the background loader. mode holds the REQ_
 * flags to fetch, and result holds the flags whose data changed.
 */
package uk.co.cydenex.pocket.android.data.titledata;

import android.os.Handler;
import android.view.View;

import uk.co.cydenex.mobile.model.Magazine;

public class TitleDataRequest {
	// ISSUES
	public static final int REQ_ISSUES = 0x1;

	// ISSUE PRICE
	public static final int REQ_SINGLE_ISS_PRICE = 0x2;
	public static final int REQ_ALL_PRICES = 0x4;

	public Handler handler;

	public Magazine magazine;
	public View view2update;

	public int result;

	public int mode;

	public void updateView() {
		// A zero result, such as after failed fetches, posts nothing; otherwise result becomes the
		// message what and this request its obj.
		if (result > 0) {
			handler.sendMessage(handler.obtainMessage(result, this));
		}

	}

	public TitleDataRequest(Handler handler, View view2update, Magazine magazine) {
		this.handler = handler;
		this.magazine = magazine;
		this.view2update = view2update;
		mode = 0;
		result = 0;
	}

}
