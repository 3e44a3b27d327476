/* Stand-in for the host SDK's photo viewer interface and the options the page hands it. */
package core;

import android.content.Context;

import java.util.List;

public interface PhotoViewPlugin {

    void show(Context context, Options options);

    class Item {
        public String url;
        public String text;
    }

    class Options {
        public List<Item> items;
        public int index;
        public int interval;
        public int orientation;
        public boolean showDownload = true;
        public boolean showShare = true;
        public String shareText;

        /** Host option flags for the viewer's activity; none is set here, so the default applies. */
        public boolean isOptionEnabled(int index, boolean expose) {
            return expose;
        }
    }
}
