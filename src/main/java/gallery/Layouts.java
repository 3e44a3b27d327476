package gallery;

import com.lt.plugin.R;

/** The layout resources of the plug-in, as aapt numbers them. */
public final class Layouts {
    public static final int photoItem = R.layout.photo_item;
    public static final int photoViewer = R.layout.photo_viewer;

    private Layouts() {
    }
}
