/* Stand-in for the host SDK's file helpers: path resolution, deletion, FileProvider uris. */
package host;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public final class FileUtils {
    private static final String ASSET_PREFIX = "/android_asset/";

    private FileUtils() {
    }

    /**
     * An absolute path stands as it is ("/android_asset/..." names an app asset); a relative one
     * is taken under the app's files folder. null for an empty path or one that leaves that folder.
     */
    public static File resolveFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("/")) {
            return new File(path);
        }
        File file = new File(context.getFilesDir(), path);
        return toRelativePath(context, file) == null ? null : file;
    }

    /** The path under the app's files folder ("" for the folder), or null when the file is not in it. */
    public static String toRelativePath(Context context, File file) {
        try {
            String root = context.getFilesDir().getCanonicalPath();
            String path = file.getCanonicalPath();
            if (path.equals(root)) {
                return "";
            }
            return path.startsWith(root + File.separator) ? path.substring(root.length() + 1) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean deleteFile(File file, boolean recursive) {
        File[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFile(child, true);
            }
        }
        return file.delete();
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Lets the app that handles the intent read the uri. */
    public static void grantUriPermission(Context context, Uri uri, Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
