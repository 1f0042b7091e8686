package uk.co.cydenex.pocket.android.util;

import android.content.Context;

import uk.co.cydenex.pocket.android.CydenexApplication;

/**
 * Only toString carries meaning here: it returns the app's version name from the manifest.
 */
public class PlatformVersionString {
    @Override
    public String toString() {
        Context c = CydenexApplication.theApplicationContext();
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "-";
        }
    }

}
