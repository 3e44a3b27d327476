/* Stand-in for the host SDK's interface of a view that a plug-in puts over the page. */
package core;

import android.content.res.Configuration;
import android.view.View;

public interface PluginView {
    View getView();

    void onConfigurationChanged(Configuration newConfig);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
