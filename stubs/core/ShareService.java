/* Stand-in for the host SDK's share service, registered by the host in Plugins. */
package core;

import android.content.Context;

import java.util.ArrayList;

public interface ShareService {
    void share(Context context, String text, ArrayList<String> urls);
}
