/* Stand-in for the host SDK's helpers: JSON through Gson, toasts, a download, units. */
package core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lt.plugin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Utils {
    private static final Gson GSON = new Gson();
    private static final ExecutorService IO = Executors.newCachedThreadPool();

    private Utils() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /** null when the text is null or not readable as the type. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> T fromJsonTyped(String json, TypeToken<T> type) {
        try {
            return GSON.fromJson(json, type.getType());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The intent that starts this app, with the extras added. */
    public static Intent getLaunchIntent(Context context, Bundle extras) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void toastRes(Context context, int resId) {
        toast(context, context.getString(resId));
    }

    public static void showShareUnavailable(Context context) {
        toastRes(context, R.string.share_unavailable);
    }

    public static void showPluginUnavailable(Context context, String message, String plugin) {
        toast(context, TextUtils.isEmpty(message) ? context.getString(R.string.plugin_unavailable, plugin) : message);
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static File getDownloadDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Downloads url into dir in the background; the callback gets the file's uri (null when the
     * download failed) and its name, on the main thread.
     */
    public static void download(Context context, String url, File dir, BiCallback<Uri, String> callback) {
        final String fileName = URLUtil.guessFileName(url, null, null);
        final Handler main = new Handler(Looper.getMainLooper());
        IO.execute(() -> {
            Uri uri = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    dir.mkdirs();
                    File file = new File(dir, fileName);
                    try (OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    uri = Uri.fromFile(file);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Uri result = uri;
            main.post(() -> callback.call(result, fileName));
        });
    }

    public static MapBuilder newMap(int capacity) {
        return new MapBuilder(capacity);
    }

    public static final class MapBuilder {
        private final Map<String, Object> map;

        MapBuilder(int capacity) {
            map = new LinkedHashMap<>(capacity);
        }

        public MapBuilder put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            return map;
        }
    }
}
