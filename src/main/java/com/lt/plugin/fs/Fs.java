/*
 * Exposes file tasks to a web layer. Public methods take a JSON action, resolve paths with
 * FileUtils.resolveFile, do one task and answer on the given AjaxCall. Paths come from field "s",
 * and from "d" for copy and unzip destinations; text or Base64 payloads come from "a". Reads,
 * writes, hashing and unzipping run inline. Downloads become okdownload tasks: a DownloadTracker,
 * created lazily once per instance, listens to them, and they are queued through a listener
 * manager shared by the whole process. Opening and sharing give other apps a content URI through
 * ACTION_VIEW or ACTION_SEND intents.
 */
package com.lt.plugin.fs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.UnifiedListenerManager;
import com.liulishuo.okdownload.DownloadTask;

import fsplugin.DownloadTracker;
import com.lt.plugin.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import core.BaseActivity;
import core.Utils;
import host.FileUtils;
import pluginapi.PluginHelper;
import pluginapi.AjaxCall;
import host.Plugin;

import options.DownloadOptions;
import options.OpenOptions;

import org.json.JSONObject;

import net.lingala.zip4j.ZipFile;

import net.lingala.zip4j.model.FileHeader;

/**
 * Plugin that handles file actions from the web layer. Each action reports through
 * PluginHelper.reply with code 0 for success and 1 for failure, and the second argument carries
 * the result or the error message.
 */
public class Fs implements Plugin {

    /**
     * readBinary and readText read resolved paths that begin with this prefix from the APK assets,
     * not the file system, after stripping it; for example "/android_asset/a/b.txt" opens asset
     * "a/b.txt".
     */
    private final String assetPrefix = "/android_asset/";
    /**
     * Created on the first download call and then reused; it takes each task's callback and is the
     * okdownload listener for every task this instance queues.
     */
    private DownloadTracker downloader;

    /**
     * Returns null when resolveFile fails. When a callback is given it first replies the localized
     * invalid-path error, so callers just return on null without replying again. list and unzip
     * pass a null callback so they can send their own error text.
     */
    private File getFile(Context context, String path, AjaxCall function) {
        File file = FileUtils.resolveFile(context, path);
        if (file == null && function != null)
            PluginHelper.reply(1, context.getString(R.string.invalid_path), function);
        return file;
    }

    private File getFile(Context context, JSONObject action, AjaxCall function) {
        return getFile(context, action, function, "s");
    }

    /**
     * Streams the file through the named MessageDigest in 64 KiB chunks and replies the digest as
     * lowercase hex. A missing file, a directory or a zero-length file gets an error reply before
     * any hashing. An unknown algorithm or a read failure replies the exception message.
     */
    private void hash(JSONObject action, BaseActivity activity, AjaxCall function, String algorithm) {
        File file = getFile(activity, action, function);
        if (file == null) return;
        if (!file.exists() || !file.isFile()) {
            PluginHelper.reply(1, "file not exist", function);
            return;
        }
        if (file.length() == 0) {
            PluginHelper.reply(1, "file is empty", function);
            return;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    messageDigest.update(buffer, 0, length);
                }
            }
            final byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking maps the signed byte to 0..255, and single hex digits are left-padded,
                // so each byte gives two characters: byte -1 gives "ff", and byte 10 gives "a",
                // padded to "0a".
                int n = b & 0xff;
                String hex = Integer.toHexString(n);
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
            }
            PluginHelper.reply(0, sb.toString(), function);
        } catch (Exception e) {
            e.printStackTrace();
            PluginHelper.reply(1, e.getMessage(), function);
        }
    }

    /**
     * Writes or appends data and replies once, with an empty message on success or the exception
     * message on failure. With encoding set, data is Base64-decoded and written as raw bytes;
     * otherwise FileWriter writes it as text in the default charset. A null file means getFile
     * already replied, so it returns silently. Missing parent directories are created first.
     */
    private void writeFile(File file, String data, boolean encoding, AjaxCall function, boolean isAppend) {
        if (file == null) return;
        final File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists())
            parentFile.mkdirs();
        String errMsg = "";
        if (encoding) {
            try {
                // Decoding runs before the stream is opened, so malformed Base64 raises
                // IllegalArgumentException and gets an error reply without the file being opened.
                byte[] b = Base64.decode(data, Base64.DEFAULT);
                try (FileOutputStream fos = new FileOutputStream(file, isAppend)) {
                    fos.write(b);
                    fos.flush();
                }
            } catch (IOException | IllegalArgumentException e) {
                errMsg = e.getMessage();
                e.printStackTrace();
            }
        } else {
            try (Writer fileWriter = new FileWriter(file, isAppend)) {
                fileWriter.write(data);
                fileWriter.flush();
            } catch (IOException e) {
                errMsg = e.getMessage();
                e.printStackTrace();
            }
        }
        PluginHelper.reply(TextUtils.isEmpty(errMsg) ? 0 : 1, errMsg, function);
    }

    /**
     * A missing field becomes an empty string through optString, and that string goes to
     * resolveFile as it is.
     */
    private File getFile(Context context, JSONObject action, AjaxCall function, String propName) {
        return getFile(context, action.optString(propName), function);
    }

    /**
     * Reads the extension from the path as URL text and looks it up in lowercase, so "doc.PDF"
     * looks up "pdf". Without an extension the result is an empty string; for an unknown extension
     * MimeTypeMap gives null. Callers fall back to text/plain in both cases.
     */
    private String getMimeType(String path) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        return !TextUtils.isEmpty(extension) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : "";
    }

    /**
     * Appends the Base64 payload "a" as bytes to the "s" file.
     */
    public void appendBinary(JSONObject action, BaseActivity activity, AjaxCall function) {
        writeFile(getFile(activity, action, function), action.optString("a"), true, function, true);
    }

    /**
     * Appends the payload "a" as text to the "s" file.
     */
    public void appendText(JSONObject action, BaseActivity activity, AjaxCall function) {
        writeFile(getFile(activity, action, function), action.optString("a"), false, function, true);
    }

    /**
     * Copies the "s" file to a new "d" path in 512 KiB chunks. It refuses an existing destination
     * and creates the destination's parent directories. The source is checked before the
     * destination path is resolved, so a missing source is reported first.
     */
    public void copy(JSONObject action, BaseActivity activity, AjaxCall function) {
        final File src = getFile(activity, action, function);
        if (src == null) return;
        if (!src.exists() || !src.isFile()) {
            PluginHelper.reply(1, "source file not exist", function);
            return;
        }
        final File dest = getFile(activity, action, function, "d");
        if (dest == null) return;
        if (dest.exists()) {
            PluginHelper.reply(1, "destination file is exist", function);
            return;
        }
        final File parentFile = dest.getParentFile();
        if (parentFile != null && !parentFile.exists())
            parentFile.mkdirs();
        String errMsg = "";
        try (InputStream fis = new FileInputStream(src); OutputStream fos = new FileOutputStream(dest)) {
            int last;
            byte[] buf = new byte[512 * 1024];
            while ((last = fis.read(buf)) > 0) {
                fos.write(buf, 0, last);
            }
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        }
        PluginHelper.reply(TextUtils.isEmpty(errMsg) ? 0 : 1, errMsg, function);
    }

    /**
     * The deletion result is not checked, so the reply is success whenever the path resolves, even
     * if nothing existed there.
     */
    public void delete(JSONObject action, BaseActivity activity, AjaxCall function) {
        File file = getFile(activity, action, function);
        if (file == null) return;
        FileUtils.deleteFile(file, true);
        PluginHelper.reply(0, "", function);
    }

    /**
     * Parses the options, builds a one-connection okdownload task that writes cfg.url to cfg.path,
     * registers the callback with the tracker and queues the task. It is synchronized so two
     * concurrent calls cannot both create the tracker. If parsing gives null it returns without
     * replying. On Android 13 and later the task is queued from the notification-permission
     * callback; on earlier versions it is queued at once.
     */
    public synchronized void download(JSONObject action, BaseActivity activity, AjaxCall function) {
        final DownloadOptions cfg = Utils.fromJson(action.toString(), DownloadOptions.class);
        if (cfg == null) return;
        if (TextUtils.isEmpty(cfg.url)) {
            PluginHelper.reply(1, "missing url", function);
            return;
        }
        if (!URLUtil.isHttpUrl(cfg.url) && !URLUtil.isHttpsUrl(cfg.url)) {
            PluginHelper.reply(1, "must be a http or https url", function);
            return;
        }
        final File file = getFile(activity, cfg.path, function);
        if (file == null) return;
        if (file.exists() && file.isDirectory()) {
            PluginHelper.reply(1, "path is a directory and exist", function);
            return;
        }
        final File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists())
            parentFile.mkdirs();
        // The file name stays the given file and is not taken from the response. A download that
        // has already completed is skipped unless force is set. Progress callbacks come at most
        // every 800 ms and are delivered on the UI thread.
        final DownloadTask request = new DownloadTask.Builder(cfg.url, file)
                .setFilenameFromResponse(false)
                .setPassIfAlreadyCompleted(!cfg.force)
                .setConnectionCount(1)
                .setPreAllocateLength(false)
                .setMinIntervalMillisCallbackProcess(800)
                .setWifiRequired(false)
                .setAutoCallbackToUIThread(true)
                .setPriority(0)
                .setReadBufferSize(4096)
                .setFlushBufferSize(16384)
                .setSyncBufferSize(65536)
                .setSyncBufferIntervalMillis(2000)
                .build();
        // Created and initialized once, before any task is registered with it.
        if (this.downloader == null) {
            this.downloader = new DownloadTracker(activity);
            this.downloader.init();
        }
        this.downloader.addCallback(request, function);
        // With autoOpen, the tracker's finish handler passes a flag to autoOpenDownload, which
        // opens cfg.path only when that flag is true.
        if (cfg.autoOpen) {
            downloader.setOnFinished(request, hasPerm -> autoOpenDownload(activity, cfg, hasPerm));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.askPermissions((b, perms) -> onNotificationPermission(request, b, perms), new String[]{"android.permission.POST_NOTIFICATIONS"});
        } else DownloadHolder.getInstance().enqueue(request, downloader);
    }

    /**
     * Calls openFile with a null callback, so no invalid-path reply is sent for this open.
     */
    private void autoOpenDownload(BaseActivity activity, DownloadOptions cfg, Boolean hasPerm) {
        if (hasPerm) {
            this.openFile(activity, cfg.path, null);
        }
    }

    /**
     * Both permission results are ignored, and the task is queued whether or not notifications
     * were granted.
     */
    private void onNotificationPermission(DownloadTask request, Boolean granted, Boolean perms) {
        DownloadHolder.getInstance().enqueue(request, downloader);
    }

    /**
     * Initialization-on-demand holder. INSTANCE is created on the first getInstance call, and JVM
     * class initialization makes that creation thread-safe. All Fs instances share one
     * UnifiedListenerManager.
     */
    private static class DownloadHolder {
        /**
         * Each Fs passes its own tracker as the listener when it queues a task on this shared
         * manager.
         */
        private final UnifiedListenerManager manager = new UnifiedListenerManager();

        void enqueue(DownloadTask request, DownloadListener listener) {
            manager.enqueueTaskWithUnifiedListener(request, listener);
        }

        static DownloadHolder getInstance() {
            return Fs.DownloadHolder.InstanceHolder.INSTANCE;
        }

        private static class InstanceHolder {
            private static final Fs.DownloadHolder INSTANCE = new Fs.DownloadHolder();
        }
    }


    /**
     * Replies code 0 if anything, file or directory, exists at the path, and code 1 otherwise,
     * with no message.
     */
    public void exist(JSONObject action, BaseActivity activity, AjaxCall function) {
        File file = getFile(activity, action, function);
        if (file == null) return;
        PluginHelper.reply((file.exists() ? 0 : 1), null, function);
    }

    /**
     * For a directory it lists the direct children. For a plain file listFiles returns null, so
     * the file itself becomes the only entry. Entries are converted to relative paths, empty ones
     * are dropped and the rest are sorted. A missing path gives an empty list. An invalid path
     * replies a JSON object with a "msg" field. Exceptions are only printed, so no reply follows
     * them.
     */
    public void list(JSONObject action, BaseActivity activity, AjaxCall function) {
        final File file = getFile(activity, action, null);
        try {
            if (file == null) {
                // The anonymous subclass calls put in its instance initializer. put can throw
                // JSONException, which the outer catch takes.
                String err = new JSONObject() {
                    {
                        put("msg", activity.getString(R.string.invalid_path));
                    }
                }.toString();
                PluginHelper.reply(1, err, function);
            } else {
                final List<String> filesList = new ArrayList<>();
                if (file.exists()) {
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File f1 : files) {
                            String fileName = FileUtils.toRelativePath(activity, f1);
                            if (!TextUtils.isEmpty(fileName)) filesList.add(fileName);
                        }
                    } else {
                        String fileName = FileUtils.toRelativePath(activity, file);
                        if (!TextUtils.isEmpty(fileName)) filesList.add(fileName);
                    }
                    // Natural String order compares character codes, so "a/B" sorts before "a/a"
                    // because uppercase letters come first.
                    Collections.sort(filesList);
                }
                PluginHelper.replyList(filesList, function);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void md5(JSONObject action, BaseActivity activity, AjaxCall function) {
        hash(action, activity, function, "MD5");
    }

    /**
     * mkdirs returns false when the directory already exists, so an existing directory is reported
     * as code 1.
     */
    public void mkdir(JSONObject action, BaseActivity activity, AjaxCall function) {
        File file = getFile(activity, action, function);
        if (file == null) return;
        PluginHelper.reply(file.mkdirs() ? 0 : 1, null, function);
    }

    /**
     * openFile returns null when it has already replied with an error. An empty string means the
     * viewer started; a message means starting it failed.
     */
    public void open(JSONObject action, BaseActivity activity, AjaxCall function) {
        final OpenOptions o = Utils.fromJson(action.toString(), OpenOptions.class);
        if (o == null) return;
        final String errMsg = openFile(activity, o.s, function);
        if (errMsg == null) return;
        PluginHelper.reply(TextUtils.isEmpty(errMsg) ? 0 : 1, errMsg, function);
    }

    /**
     * Builds an ACTION_VIEW intent with a content URI for the file, typed by its extension with
     * text/plain as fallback, grants URI access and starts the viewer. It returns null after
     * replying an error, "" on success, or the exception message.
     */
    private String openFile(BaseActivity activity, String path, AjaxCall function) {
        File file = getFile(activity, path, function);
        if (file == null) return null;
        if (!file.exists() || !file.isFile()) {
            PluginHelper.reply(1, "file not exist", function);
            return null;
        }

        final String mimeType = getMimeType(file.toString());

        String errMsg = "";
        String realType = TextUtils.isEmpty(mimeType) ? "text/plain" : mimeType;

        Uri contentUri = FileUtils.getUriForFile(activity, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(contentUri, realType);
        try {
            // The grant sits inside the try, so a failure there is reported in the same way as a
            // failed start.
            FileUtils.grantUriPermission(activity, contentUri, intent);
            activity.startActivity(intent);
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        }
        return errMsg;
    }


    /**
     * Reads the whole file or asset into memory and replies it Base64-encoded. On a read failure
     * the message replaces the data. Asset paths skip the existence check because assets are not
     * on the file system, and any failure to open either source is reported as "file not exist".
     * Base64.DEFAULT wraps the output with line breaks every 76 characters.
     */
    public void readBinary(JSONObject action, BaseActivity activity, AjaxCall function) {
        String errMsg = "";
        String data = "";
        File file = getFile(activity, action, function);
        if (file == null) return;
        InputStream fis;
        try {
            if (file.toString().startsWith(assetPrefix)) {
                final String assetPath = file.toString().substring(assetPrefix.length());
                fis = activity.getAssets().open(assetPath);
            } else {
                if (!file.exists() || !file.isFile()) {
                    PluginHelper.reply(1, "file not exist", function);
                    return;
                }
                fis = new FileInputStream(file);
            }
        } catch (Exception ignored) {
            PluginHelper.reply(1, "file not exist", function);
            return;
        }
        // The 64 KiB starting capacity grows as needed; the whole content is kept in memory before
        // encoding.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(65536);
        try {
            byte[] chunk = new byte[4096];
            int len;
            while ((len = fis.read(chunk)) != -1) {
                bos.write(chunk, 0, len);
            }
            data = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                fis.close();
            } catch (Exception ignored) {
            }
            try {
                bos.close();
            } catch (Exception ignored) {
            }
        }
        if (!TextUtils.isEmpty(errMsg)) {
            data = errMsg;
        }
        PluginHelper.reply(TextUtils.isEmpty(errMsg) ? 0 : 1, data, function);
    }

    /**
     * Appends "\n" after each line, so line endings become "\n" and non-empty content always ends
     * with one: "a\r\nb" gives "a\nb\n". Asset text is decoded by InputStreamReader in the default
     * charset. Open failures are handled as in readBinary.
     */
    public void readText(JSONObject action, BaseActivity activity, AjaxCall function) {
        File file = getFile(activity, action, function);
        if (file == null) return;
        Reader fis;
        try {
            if (file.toString().startsWith(assetPrefix)) {
                final String assetPath = file.toString().substring(assetPrefix.length());
                fis = new InputStreamReader(activity.getAssets().open(assetPath));
            } else {
                if (!file.exists() || !file.isFile()) {
                    PluginHelper.reply(1, "file not exist", function);
                    return;
                }
                fis = new FileReader(file);
            }
        } catch (Exception ignored) {
            PluginHelper.reply(1, "file not exist", function);
            return;
        }
        StringBuilder sb = new StringBuilder();
        String errMsg = "";
        try {
            // Closing the BufferedReader also closes fis. The second close in finally has no
            // effect, as the Closeable contract allows.
            BufferedReader bd = new BufferedReader(fis);
            String line;
            while ((line = bd.readLine()) != null) {
                sb.append(line).append("\n");
            }
            bd.close();
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                fis.close();
            } catch (Exception ignored) {
            }
        }
        // On error, any text already read is discarded and the message is sent instead.
        if (!TextUtils.isEmpty(errMsg)) {
            sb.setLength(0);
            sb.append(errMsg);
        }
        PluginHelper.reply(TextUtils.isEmpty(errMsg) ? 0 : 1, sb.toString(), function);
    }

    public void sha1(JSONObject action, BaseActivity activity, AjaxCall function) {
        hash(action, activity, function, "SHA-1");
    }

    public void sha256(JSONObject action, BaseActivity activity, AjaxCall function) {
        hash(action, activity, function, "SHA-256");
    }

    /**
     * Sends the file's content URI through an ACTION_SEND chooser titled by share_title, using the
     * same MIME fallback as openFile. It replies success once the chooser starts.
     */
    public void share(JSONObject action, BaseActivity activity, AjaxCall function) {
        File file = getFile(activity, action, function);
        if (file == null) return;
        if (!file.exists() || !file.isFile()) {
            PluginHelper.reply(1, "file not exist", function);
            return;
        }
        final String mimeType = getMimeType(file.toString());
        String errMsg = "";
        String realType = TextUtils.isEmpty(mimeType) ? "text/plain" : mimeType;

        Uri contentUri = FileUtils.getUriForFile(activity, file);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        sendIntent.setType(realType);
        try {
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_title)));
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        }
        PluginHelper.reply(TextUtils.isEmpty(errMsg) ? 0 : 1, errMsg, function);
    }

    /**
     * Replies the byte length as a decimal string; a missing path or a directory reports "0"
     * rather than an error.
     */
    public void size(JSONObject action, BaseActivity activity, AjaxCall function) {
        File file = getFile(activity, action, function);
        if (file == null) return;
        long size = 0;
        if (file.exists() && file.isFile()) {
            size = file.length();
        }
        PluginHelper.reply(0, size + "", function);
    }

    /**
     * Replies the resolved path string in whatever form resolveFile produced, without checking
     * that it exists.
     */
    public void toAbsolute(JSONObject action, BaseActivity activity, AjaxCall function) {
        File file = getFile(activity, action, function);
        if (file == null) return;
        PluginHelper.reply(0, file.toString(), function);
    }

    /**
     * Replies a file-scheme URI for the resolved path, without checking that it exists.
     */
    public void toUri(JSONObject action, BaseActivity activity, AjaxCall function) {
        File file = getFile(activity, action, function);
        if (file == null) return;
        PluginHelper.reply(0, Uri.fromFile(file).toString(), function);
    }


    /**
     * Extracts every entry of the "s" archive into the "d" directory, creating that directory when
     * missing. An encrypted archive needs a "pwd" field. Each entry's canonical path is checked
     * before anything is written for it, and any exception stops extraction and replies its
     * message.
     */
    public void unzip(JSONObject action, BaseActivity activity, AjaxCall function) {
        final File zip = getFile(activity, action, function);
        if (zip == null) return;
        if (!zip.exists() || !zip.isFile()) {
            PluginHelper.reply(1, "zip file not exist", function);
            return;
        }
        // A null callback here means a missing destination gets "missing destination directory"
        // instead of the generic invalid-path text.
        final File dest = getFile(activity, action, null, "d");
        if (dest == null) {
            PluginHelper.reply(1, "missing destination directory", function);
            return;
        } else {
            if (dest.exists() && dest.isFile()) {
                PluginHelper.reply(1, "destination file is exist", function);
                return;
            }
        }
        if (!dest.exists()) dest.mkdirs();
        ZipFile archive = null;
        String errMsg = "";
        try {
            archive = new ZipFile(zip);
            if (archive.isEncrypted()) {
                String pwd = action.optString("pwd");
                if (TextUtils.isEmpty(pwd)) {
                    // Returning here still runs the finally block, which closes the archive.
                    PluginHelper.reply(1, "missing password", function);
                    return;
                }
                archive.setPassword(pwd.toCharArray());
            }
            List<FileHeader> fileList = archive.getFileHeaders();
            if (fileList != null) {
                byte[] buf = new byte[256 * 1024];
                int last;
                // The root is made canonical once so each entry is compared with symlinks and ".."
                // resolved; with root "/d", entry "../x" becomes "/x" and is refused.
                final String destRoot = dest.getCanonicalPath();
                for (FileHeader f : fileList) {
                    File destFile = new File(dest, f.getFileName());
                    // reject entries that would be written outside the destination directory
                    final String destPath = destFile.getCanonicalPath();
                    if (!destPath.equals(destRoot) && !destPath.startsWith(destRoot + File.separator)) {
                        throw new IOException("invalid zip entry: " + f.getFileName());
                    }
                    if (f.isDirectory()) {
                        if (!destFile.exists()) destFile.mkdirs();
                        continue;
                    }
                    // Parents are created for each file so extraction works even when the archive
                    // has no directory entry for them, or lists it later.
                    if (destFile.getParentFile() != null) {
                        File parentFile = destFile.getParentFile();
                        if (!parentFile.exists()) parentFile.mkdirs();
                    }
                    try (InputStream is = archive.getInputStream(f); OutputStream fos = new FileOutputStream(destFile)) {
                        // The loop stops only at -1, and a zero-length read writes nothing; the
                        // 256 KiB buffer is reused for every entry.
                        while ((last = is.read(buf, 0, buf.length)) >= 0) {
                            fos.write(buf, 0, last);
                        }
                        fos.flush();
                    }
                }
            }
            archive.close();
            // already closed; a failing close above is reported and closed again below
            archive = null;
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        } finally {
            if (archive != null) {
                try {
                    archive.close();
                } catch (Exception ignored) {
                }
            }
        }
        PluginHelper.reply(TextUtils.isEmpty(errMsg) ? 0 : 1, errMsg, function);
    }

    /**
     * Overwrites the "s" file with the Base64-decoded bytes of "a".
     */
    public void writeBinary(JSONObject action, BaseActivity activity, AjaxCall function) {
        writeFile(getFile(activity, action, function), action.optString("a"), true, function, false);
    }

    /**
     * Overwrites the "s" file with the text of "a".
     */
    public void writeText(JSONObject action, BaseActivity activity, AjaxCall function) {
        writeFile(getFile(activity, action, function), action.optString("a"), false, function, false);
    }
}
