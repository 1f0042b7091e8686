/*
 * Wraps a single Cursor as the input type for CoupledAsyncDataLoader.
 */
package uk.co.cydenex.pocket.android.data;

import android.database.Cursor;

public class MagazineCursorPageRequest {
	public Cursor cursor;
}
