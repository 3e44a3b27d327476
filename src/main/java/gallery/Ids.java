package gallery;

import com.lt.plugin.R;

/** The id resources of the plug-in, as aapt numbers them. */
public final class Ids {
    public static final int topBar = R.id.top_bar;
    public static final int positionText = R.id.position_text;
    public static final int infoText = R.id.info_text;
    public static final int viewPager = R.id.view_pager;
    public static final int downloadButton = R.id.download_button;
    public static final int shareButton = R.id.share_button;

    private Ids() {
    }
}
