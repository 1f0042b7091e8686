/*
 * Forwards debug and info messages from the shared LogAdapter.Log interface to the Android system
 * log, and logs one debug line when constructed.
 */
package uk.co.cydenex.pocket.android.util;

import uk.co.cydenex.mobile.util.LogAdapter;

public class AndroidLog extends LogAdapter.Log {

    public AndroidLog() {
        android.util.Log.d("LogAdapter","Starting Android Native Log Adapter");
    }
    @Override
    public void d(String tag, String txt) {
        android.util.Log.d(tag, txt);
    }

    @Override
    public void i(String tag, String txt) {
        android.util.Log.i(tag, txt);
    }

}
