package agreementres;

import com.lt.plugin.R;

/** The id resources of the plug-in, as aapt numbers them. */
public final class Ids {
    public static final int disagree = R.id.disagree;
    public static final int agree = R.id.agree;
    public static final int content = R.id.content;
    public static final int webView = R.id.web_view;
    public static final int close = R.id.close;

    private Ids() {
    }
}
