/*
 * Stand-in for the droid-fu library's DroidFuApplication, which no package registry serves.
 * Written from this app's calls alone; it holds only what the app uses.
 */
package com.github.droidfu;

import android.app.Application;

public class DroidFuApplication extends Application {
}
