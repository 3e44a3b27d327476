package amaplocres;

import com.lt.plugin.R;

/** The string resources of the plug-in, as aapt numbers them. */
public final class Strings {
    public static final int defaultNotifyTitle = R.string.default_notify_title;
    public static final int defaultNotifyContent = R.string.default_notify_content;

    private Strings() {
    }
}
