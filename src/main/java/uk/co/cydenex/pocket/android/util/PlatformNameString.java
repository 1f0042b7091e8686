package uk.co.cydenex.pocket.android.util;

/**
 * Only toString carries meaning here: it returns a fixed platform name.
 */
public class PlatformNameString {
    @Override
    public String toString() {
        return "NewstandMobile-Android";
    }

}
