/*
 * Runs plug-in calls inside a Robolectric activity. run splits a line into a command, an argument
 * and JSON. It handles gps, camera, photoview and scan itself and hands every other command to
 * call, which invokes the plug-in's action by reflection. Each call that expects an answer raises
 * pendingReplies, and settle idles the main looper until reply brings the count back to zero or
 * waitMillis runs out. On every pass, observe answers permission requests, builds the PhotoViewer
 * or ScanKitActivity that was started, and prints new toasts and dialogs. The constructor must
 * finish before any call, because it registers the plug-ins and services in Plugins and builds the
 * activity the calls use.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.huawei.hms.hmsscankit.Camera;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.lt.plugin.IScan;
import com.lt.plugin.agreement.Agreement;
import com.lt.plugin.amaploc.AmapLoc;
import com.lt.plugin.fs.Fs;
import com.lt.plugin.photoview.PPhotoView;
import com.lt.plugin.photoview.PhotoViewer;
import com.lt.plugin.scan.Scan;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import core.BaseActivity;
import core.PhotoViewPlugin;
import core.Plugins;
import core.Utils;
import pluginapi.AjaxCall;
import scanner.ScanOptions;

/**
 * The host's part, under Robolectric: a BaseActivity with a WebView page, the five plug-ins
 * created and registered, and one call a line. It prints every reply and what a person would see,
 * grants (or, for the permissions in {@link #denied}, refuses) the permissions asked, and answers
 * the activity results that Android would deliver.
 */
public class Host {
    public static final int FEATURE_SCAN = 8;

    public final ActivityController<BaseActivity> controller;
    public final BaseActivity activity;
    public final WebView page;
    /**
     * Keyed by the first word of a calls line; a LinkedHashMap keeps the registration order.
     */
    public final Map<String, Object> plugins = new LinkedHashMap<>();
    /** every line printed, replies as "<plugin>.<action> -> <code> <data>" */
    public final List<String> printed = new ArrayList<>();
    /**
     * Read at each permission request, so names added after construction still take effect, as the
     * location tests do.
     */
    public final Set<String> denied = new HashSet<>();
    /** how long a call may take to answer before the next line is read */
    public long waitMillis = 1000;
    /**
     * Set by observe when a PhotoViewer start is seen; it keeps pointing at the last one built.
     */
    public PhotoViewer viewer;

    /**
     * Extras keys of the platform's permission request intent: the names are read from the
     * request, and names and results are both put into the answer.
     */
    private static final String EXTRA_PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * Lets observe print each dialog once, however many settle passes see it.
     */
    private Dialog lastDialog;
    /**
     * Number of toasts already printed, compared with the shadow's count to spot a new one.
     */
    private int toastCount;
    /**
     * Raised before each call that should answer and lowered by reply; settle sets it back to 0
     * when it ends.
     */
    private int pendingReplies;

    public Host(String pageUrl) {
        Agreement agreement = new Agreement();
        plugins.put("agreement", agreement);
        plugins.put("amaploc", new AmapLoc());
        plugins.put("fs", new Fs());
        plugins.put("photoview", new PPhotoView());
        plugins.put("scan", new Scan());
        // The same Agreement instance serves both as the page plug-in and as the provider the
        // other plug-ins consult.
        Plugins.setAgreementProvider(agreement);
        // Shares by starting a chooser over an ACTION_SEND intent whose text is the message
        // followed by each URL on its own line.
        Plugins.setShareService((context, text, urls) -> context.startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text + "\n" + String.join("\n", urls)), null)));
        Plugins.addFeature(FEATURE_SCAN);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // GPS is turned on so that the fixes gps() simulates come from an enabled provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // each Robolectric test is a new app with new folders: FileProvider's cached roots are the last one's
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Android creates the manifest's content providers at app start; Robolectric leaves it to the host
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.lt.plugin.com.liulishuo.okdownload");

        // setup() takes the activity through create, start and resume before the page is attached
        // and loaded.
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        page = new WebView(activity);
        activity.setContentView(page);
        page.loadUrl(pageUrl);
    }

    /** Runs one line of a calls file. */
    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        // The limit of 3 keeps spaces inside the JSON: "fs readText {"s": "a b"}" gives ["fs",
        // "readText", "{"s": "a b"}"]. A missing argument becomes "" and missing JSON becomes
        // "{}".
        String[] parts = line.split("\\s+", 3);
        String arg = parts.length > 1 ? parts[1] : "";
        String json = parts.length > 2 ? parts[2] : "{}";
        switch (parts[0]) {
            case "gps":
                // Reads its two numbers straight from the split parts, as in "gps 51.5 -0.12"; a
                // line with fewer than three words throws ArrayIndexOutOfBoundsException.
                gps(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
                return;
            case "camera":
                // The argument is an image file path; the decoded bitmap becomes what the camera
                // sees.
                Camera.see(BitmapFactory.decodeStream(new FileInputStream(arg)));
                print("camera sees " + arg);
                settle();
                return;
            case "photoview":
                ((PhotoViewPlugin) plugins.get("photoview")).show(activity, Utils.fromJson(json, PhotoViewPlugin.Options.class));
                settle();
                if (viewer != null && !viewer.isFinishing()) {
                    print("photoview.show -> " + texts(viewer.getWindow().getDecorView()));
                }
                return;
            case "scan":
                IScan scan = (IScan) plugins.get("scan");
                // For decode, the third word is an image path, as in "scan decode img.png". The
                // result is printed at once with code 0 and nothing is waited for.
                if ("decode".equals(arg)) {
                    print("scan.decode -> 0 " + scan.decode(activity, BitmapFactory.decodeStream(new FileInputStream(json))));
                } else {
                    // A scan answers later through its callback, so a reply is counted as pending
                    // before it starts.
                    pendingReplies++;
                    scan.scan(activity, Utils.fromJson(json, ScanOptions.class), text -> reply("scan." + arg, 0, text, false), null);
                }
                settle();
                return;
            default:
                call(parts[0], arg, new JSONObject(json));
        }
    }

    /** Calls a plug-in's action as the page bridge does, by reflection. */
    public void call(String plugin, String action, JSONObject params) throws Exception {
        Object target = plugins.get(plugin);
        if (target == null) {
            throw new IllegalArgumentException("no plug-in " + plugin);
        }
        // The keep flag is passed on to reply, which ignores it.
        AjaxCall call = (code, data, keep) -> reply(plugin + "." + action, code, data, keep);
        pendingReplies++;
        // The action must be a public method taking exactly (JSONObject, BaseActivity, AjaxCall);
        // otherwise getMethod throws NoSuchMethodException. An exception thrown by the action
        // arrives wrapped in InvocationTargetException.
        target.getClass().getMethod(action, JSONObject.class, BaseActivity.class, AjaxCall.class)
                .invoke(target, params, activity, call);
        settle();
    }

    /** Feeds a GPS fix to Android's location service, once a started client takes fixes (~3 s). */
    public void gps(double latitude, double longitude) throws InterruptedException {
        // 30 steps of 100 ms advance the looper by 3 s. The 10 ms real sleep in each step gives
        // the SDK's threads about 300 ms of wall time in all.
        for (int i = 0; i < 30; i++) {
            // in steps, so that the location SDK's own threads keep up with the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        print("gps " + latitude + " " + longitude);
        // Waits for a location answer. If no client is listening, no reply comes and settle runs
        // the full waitMillis.
        pendingReplies++;
        settle();
    }

    /**
     * Synchronized because replies can come from background threads. Math.max keeps the count at 0
     * when more replies arrive than were counted, as when a watch answers each fix or an answer
     * comes after settle's reset.
     */
    private synchronized void reply(String name, int code, String data, boolean keep) {
        pendingReplies = Math.max(0, pendingReplies - 1);
        print(name + " -> " + code + " " + data);
    }

    private void print(String text) {
        printed.add(text);
        System.out.println(text);
    }

    /** Lets the main looper and background work run until the call is answered or time is up. */
    public void settle() throws InterruptedException {
        // The do-while runs at least one idle-and-observe pass, even when waitMillis is 0 or the
        // reply already came.
        long end = System.currentTimeMillis() + waitMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            observe();
            if (pendingReplies == 0) {
                break;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // A call that did not answer in time does not leave a count that would make the next
        // settle wait.
        pendingReplies = 0;
    }

    private void observe() {
        ShadowActivity.IntentForResult started;
        // Drains every activity started for a result since the last pass, so several starts from
        // one step are all handled.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                answerPermissions(intent);
                // Permission requests are answered without being printed as a started activity.
                continue;
            }
            print("started " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            // An implicit intent has no component, so it compares as "" and matches neither
            // activity below.
            String component = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (component.equals(PhotoViewer.class.getName())) {
                // The viewer is built from the started intent so it gets the caller's extras.
                viewer = Robolectric.buildActivity(PhotoViewer.class, intent).setup().get();
            } else if (component.equals(ScanKitActivity.class.getName())) {
                Activity kit = Robolectric.buildActivity(ScanKitActivity.class, intent).setup().get();
                // The kit activity runs through setup and has set its result by the time it
                // returns; that result is then delivered to the host activity as Android would.
                shadowOf(activity).receiveResult(intent, shadowOf(kit).getResultCode(), shadowOf(kit).getResultIntent());
            }
        }
        // Only a change in the count prints anything. If two toasts appear between passes, only
        // the latest text is printed.
        if (ShadowToast.shownToastCount() != toastCount) {
            toastCount = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed once, and only while it is showing.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            print("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
    }

    /** Answers Android's permission dialog: grants what is asked, less the denied ones. */
    private void answerPermissions(Intent request) {
        String[] names = request.getStringArrayExtra(EXTRA_PERMISSION_NAMES);
        // results lines up with names index by index, as the permission result extras require.
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            boolean refuse = denied.contains(names[i]);
            results[i] = refuse ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            if (!refuse) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
                if (names[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Android grants the approximate location along with the precise one
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }
            print("permission " + names[i] + (refuse ? " denied" : " granted"));
        }
        // The answer always uses RESULT_OK; a refusal shows only as PERMISSION_DENIED at that
        // name's index.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_PERMISSION_NAMES, names).putExtra(EXTRA_PERMISSION_RESULTS, results));
    }

    /** The texts a person sees in a view tree. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        // trim drops the space before the first label, so labels "OK" and "Cancel" give "[OK]
        // [Cancel]".
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        // An INVISIBLE or GONE view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are collected; empty texts add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
