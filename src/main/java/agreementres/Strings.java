package agreementres;

import com.lt.plugin.R;

/** The string resources of the plug-in, as aapt numbers them. */
public final class Strings {
    public static final int appName = R.string.app_name;
    public static final int agreementMessage = R.string.agreement_message;
    public static final int agreementUrl = R.string.agreement_url;
    public static final int privacyUrl = R.string.privacy_url;

    private Strings() {
    }
}
