/*
 * Stand-in for the droid-fu library's BetterListActivity, which no package registry serves.
 * Written from this app's calls alone: the app uses it as a plain ListActivity.
 */
package com.github.droidfu.activities;

import android.app.ListActivity;

public class BetterListActivity extends ListActivity {
}
