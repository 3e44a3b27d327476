/* Stand-in for the host SDK's interface of the plug-in that asks for the user's agreement. */
package pluginapi;

import android.content.Context;

import core.Callback;

public interface AgreementProvider {
    void showAgreement(Context context, Callback<Boolean> callback);

    /** The host calls this whenever the agreed flag is set. */
    void notifyAgreed(boolean agreed);
}
