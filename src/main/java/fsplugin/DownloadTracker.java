/*
 * Keeps two maps keyed by a download task's id: the page call to answer, and a finish callback.
 * Both must be registered before the task ends. taskEnd removes the task's entries under the
 * object's lock, so each is used at most once. It then posts a notification on the channel that
 * init creates, replies to the call and tells the callback. A notification's id is its task id.
 */
package fsplugin;

import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener2;
import com.lt.plugin.R;

import java.util.HashMap;
import java.util.Map;

import core.BaseActivity;
import core.Callback;
import pluginapi.AjaxCall;
import pluginapi.PluginHelper;

/**
 * Listens to the fs plug-in's downloads: when a task ends it answers the call that started it
 * (0 when complete, 1 with the cause), tells its finish callback whether it completed, and posts
 * a notification about it.
 */
public class DownloadTracker extends DownloadListener2 {
    private static final String CHANNEL = "FS_DOWNLOAD";

    private final Context context;
    /**
     * Keyed by task.getId(); registering again for the same id replaces the earlier entry.
     */
    private final Map<Integer, AjaxCall> calls = new HashMap<>();
    private final Map<Integer, Callback<Boolean>> finishCallbacks = new HashMap<>();

    public DownloadTracker(BaseActivity activity) {
        // Keeps the application context, which outlives the activity that built the tracker.
        this.context = activity.getApplicationContext();
    }

    /** Creates the notification channel of the downloads. */
    public void init() {
        NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat
                .Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.download)).build());
    }

    public synchronized void addCallback(DownloadTask task, AjaxCall call) {
        calls.put(task.getId(), call);
    }

    public synchronized void setOnFinished(DownloadTask task, Callback<Boolean> callback) {
        finishCallbacks.put(task.getId(), callback);
    }

    @Override
    public void taskStart(DownloadTask task) {
    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
        final AjaxCall call;
        final Callback<Boolean> onFinished;
        // Both maps are read and cleared under the lock, and their values are used after it is
        // released, so the callbacks run without holding the lock.
        synchronized (this) {
            call = calls.remove(task.getId());
            onFinished = finishCallbacks.remove(task.getId());
        }
        // Every cause other than COMPLETED, such as an error or a cancel, counts as a failure.
        final boolean completed = cause == EndCause.COMPLETED;
        // The notification id is the task id, so a later notify with the same id replaces this
        // one.
        NotificationManagerCompat.from(context).notify(task.getId(), new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(task.getFilename())
                .setContentText(context.getString(completed ? R.string.download_finished : R.string.download_failed))
                .build());
        // A failure reply is the cause name and, if present, ": " plus the exception, so a 404
        // gives a reply beginning with "ERROR", as FsTest checks.
        PluginHelper.reply(completed ? 0 : 1, completed ? "" : cause + (realCause == null ? "" : ": " + realCause), call);
        if (onFinished != null) {
            onFinished.call(completed);
        }
    }
}
