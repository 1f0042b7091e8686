/*
 * Extends the shared magazine model with a cover bitmap and a flag, false by default, that marks
 * the cover as current.
 */
package uk.co.cydenex.pocket.android.catalog;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Magazine extends uk.co.cydenex.mobile.model.Magazine implements Serializable {
	private static final long serialVersionUID = 1L;
	public Bitmap coverBitmap;
	public boolean coverIsCurrent = false;
}
