package fsplugin;

import com.lt.plugin.R;

/** The string resources of the plug-in, as aapt numbers them. */
public final class StringIds {
    public static final int invalidPath = R.string.invalid_path;
    public static final int shareTitle = R.string.share_title;

    private StringIds() {
    }
}
