/*
 * Checked exception signalling cancellation; the no-argument form uses a fixed generic message.
 */
package uk.co.cydenex.pocket.android.util;

public class CancelledException extends Exception {
    public CancelledException(String message) {
        super(message);
    }

    public CancelledException() {
        super("General Cancellation");
    }
}
