/*
 * Declares a droid-fu BetterAsyncTask that takes MagazineCursorPageRequest inputs, publishes
 * Magazine progress and returns no result; its completion and error callbacks have empty bodies.
 */
package uk.co.cydenex.pocket.android.data;

import android.content.Context;

import com.github.droidfu.concurrent.BetterAsyncTask;

import uk.co.cydenex.mobile.model.Magazine;

public class CoupledAsyncDataLoader extends
		BetterAsyncTask<MagazineCursorPageRequest, Magazine, Void> {

	public CoupledAsyncDataLoader(Context context) {
		super(context);
	}

	@Override
	protected void after(Context context, Void result) {

	}

	@Override
	protected void handleError(Context c, Exception err) {

	}

}
