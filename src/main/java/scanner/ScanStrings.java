package scanner;

import com.lt.plugin.R;

/** The string resources of the plug-in, as aapt numbers them. */
public final class ScanStrings {
    public static final int cameraDenied = R.string.camera_denied;

    private ScanStrings() {
    }
}
