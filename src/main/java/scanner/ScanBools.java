package scanner;

import com.lt.plugin.R;

/** The bool resources of the plug-in, as aapt numbers them. */
public final class ScanBools {
    public static final int needStorage = R.bool.need_storage;

    private ScanBools() {
    }
}
