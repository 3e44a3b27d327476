package gallery;

import com.lt.plugin.R;

/** The string resources of the plug-in, as aapt numbers them. */
public final class PhotoStrings {
    public static final int downloadFinished = R.string.download_finished;
    public static final int downloadTitle = R.string.download_title;
    public static final int downloadMessage = R.string.download_message;

    private PhotoStrings() {
    }
}
