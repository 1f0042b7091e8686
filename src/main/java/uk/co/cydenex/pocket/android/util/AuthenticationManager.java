/*
 * Holds one process-wide authenticated flag. The nested holder class creates the single instance
 * on the first getInstance call, and class initialization makes that creation thread-safe. The
 * flag starts out false.
 */
package uk.co.cydenex.pocket.android.util;

public class AuthenticationManager {
    private static class InstanceHolder {
        private static final AuthenticationManager INSTANCE = new AuthenticationManager();
    }

    public static AuthenticationManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private boolean isAuthenticated;

    public void setAuthenticated(boolean authenticated) {
        this.isAuthenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }
}
