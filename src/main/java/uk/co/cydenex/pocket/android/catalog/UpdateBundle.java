/*
 * Carries one update's magazines to update, ids to delete, replacement categories, and the device
 * and server times of the update. getSummaryString reports the size of each list that is not null,
 * and returns an empty string when all three are null.
 */
package uk.co.cydenex.pocket.android.catalog;

import java.util.ArrayList;

import uk.co.cydenex.mobile.model.Category;

public class UpdateBundle {
	public ArrayList<uk.co.cydenex.mobile.model.Magazine> mags2up;
	public ArrayList<Integer> mags2del;
	public ArrayList<Category> cats2repl;
	public long device_update_time;
	public long server_update_time;
	
	public String getSummaryString() {
		final StringBuilder sb = new StringBuilder();
		if(mags2up != null) sb.append(" Num mags to update: ").append(mags2up.size());
		if(mags2del != null) sb.append(" Num mags to delete: ").append(mags2del.size());
		if(cats2repl != null) sb.append(" Num repacement cats: ").append(cats2repl.size());
		return sb.toString();
	}
}
