package uk.co.cydenex.pocket.android.util;

import android.content.Context;

import uk.co.cydenex.pocket.android.CydenexApplication;

/**
 * Only toString carries meaning here: it returns the app's version name from the manifest, or "-"
 * outside the app (the command-line tools share these classes).
 */
public class PlatformVersionString {
    @Override
    public String toString() {
        try {
            Context c = CydenexApplication.theApplicationContext();
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "-";
        }
    }

}
