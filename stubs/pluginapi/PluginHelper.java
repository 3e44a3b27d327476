/* Stand-in for the host SDK's reply helper and the stored agreed flag. */
package pluginapi;

import android.content.Context;

import java.util.List;

import core.Plugins;
import core.Utils;

public final class PluginHelper {
    private static final String PREFS = "lt_plugin_host";
    private static final String KEY_AGREED = "agreed";

    private PluginHelper() {
    }

    public static void reply(int code, String data, AjaxCall call) {
        replyWithKeep(code, data, call, false);
    }

    public static void replyWithKeep(int code, String data, AjaxCall call, boolean keep) {
        if (call != null) {
            call.send(code, data, keep);
        }
    }

    /** Answers 0 with the list as a JSON array. */
    public static void replyList(List<String> list, AjaxCall call) {
        reply(0, Utils.toJson(list), call);
    }

    public static void setAgreed(Context context, boolean agreed) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, agreed).apply();
        AgreementProvider provider = Plugins.getAgreementProvider();
        if (provider != null) {
            provider.notifyAgreed(agreed);
        }
    }

    public static boolean isAgreed(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false);
    }
}
