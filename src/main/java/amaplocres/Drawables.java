package amaplocres;

import com.lt.plugin.R;

/** The drawable resources of the plug-in, as aapt numbers them. */
public final class Drawables {
    public static final int notificationIcon = R.drawable.notification_icon;

    private Drawables() {
    }
}
