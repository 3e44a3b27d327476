/*
 * Runs barcode scanning through the scan kit in one of two modes. In the first, a full-screen scan
 * activity returns its result through the activity result listener. In the second, a scan view is
 * embedded behind the page content with its bounding box at the top or bottom, and later calls
 * control it by action name. scan checks the feature flag and requests permissions, then
 * handleWithPermission picks the mode. While a view is embedded, scanView and paused are the
 * shared state: lifecycle callbacks are forwarded to the view, and ScanCallback pauses after each
 * hit and resumes later unless an explicit pause is in effect.
 */
package com.lt.plugin.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.lt.plugin.IScan;

import scanner.ScanOptions;
import com.lt.plugin.R;

import core.BaseActivity;
import core.BiCallback;
import core.Callback;
import core.LifecycleListener;
import core.Plugins;
import core.Utils;

public class Scan implements IScan, LifecycleListener {
    /**
     * Non-null only between an embed call and a remove action; every lifecycle forward and every
     * action checks it first.
     */
    private ScanView scanView = null;
    /**
     * Set by the pause action and cleared by resume or by a new embed; it is reported as the
     * inverse of scanning in status and blocks the auto-resume in ScanCallback.
     */
    private boolean paused;

    @Override
    public void onActivityPause(BaseActivity activity) {
        if (scanView != null) {
            scanView.onPause();
        }
    }

    @Override
    public void scan(BaseActivity activity, ScanOptions options, Callback<String> callback, BiCallback<BaseActivity, Callback<String>>backPressedCallback) {
        // Feature 8 gates scanning; without it, only a notice is shown and the callback is not
        // called.
        if (!Plugins.hasFeature(8)) {
            Utils.showPluginUnavailable(activity, "", "scan");
            return;
        }

        String[] permission;
        // Storage read permission is requested as well only when the need_storage resource is
        // true.
        if (activity.getResources().getBoolean(R.bool.need_storage)){
            permission =new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE};
        }else {
            permission =new String[]{Manifest.permission.CAMERA};
        }
        activity.checkPermissions(hasPermission -> handleWithPermission(activity,options,callback,backPressedCallback,hasPermission),
                0,permission);

    }

    @Override
    public void onActivityDestroy(BaseActivity activity) {
        if (this.scanView != null) {
            this.scanView.onDestroy();
        }
    }

    @Override
    public void onActivityResume(BaseActivity activity) {
        if (this.scanView != null) {
            this.scanView.onResume();
        }
    }

    @Override
    public void onActivityStop(BaseActivity activity) {
        if (this.scanView != null) {
            this.scanView.onStop();
        }
    }

    @Override
    public void onActivityStart(BaseActivity activity) {
        if (this.scanView != null) {
            this.scanView.onStart();
        }
    }

    /**
     * Moves every sibling of the scan view clear of the scan box by setting its top and bottom
     * margins; children whose layout params have no margins are left unchanged. On removal it is
     * called with 0, 0, which sets the margins back to zero.
     */
    private void applyMargins(ViewGroup container, int topMargin, int bottomMargin) {
        for (int i = 0, count = container.getChildCount(); i < count; i++) {
            View v = container.getChildAt(i);
            if (v instanceof ScanView ) {
                continue;
            }
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
                continue;
            }
            ViewGroup.MarginLayoutParams lpParams = (ViewGroup.MarginLayoutParams) lp;
            lpParams.topMargin = topMargin;
            lpParams.bottomMargin = bottomMargin;
            v.setLayoutParams(lpParams);
        }
    }
    private void startScanActivity(BaseActivity activity, Callback<String> callback, BiCallback<BaseActivity, Callback<String>>backPressedCallback){
        // The listener is registered before launching so the activity's result is routed to
        // onScanResult.
        activity.setResultListener((requestCode, resultCode, data) -> onScanResult(activity,callback,requestCode,resultCode,data));
        // Same type mask as decode and ScanView.
        HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(8191).create();
        ScanUtil.startScan(activity, 801, options);
    }
    private static void onScanResult(BaseActivity activity, Callback<String> callback,int requestCode, int resultCode, Intent data){
        // Results for other request codes are ignored and leave the listener in place; the
        // matching result unregisters it.
        if (requestCode != 801) return;
        activity.setResultListener(null);
        if (callback != null) {
            String result = null;
            if (resultCode == Activity.RESULT_OK) {
                HmsScan obj = data.getParcelableExtra("SCAN_RESULT");
                if (obj != null) {
                    result = obj.originalValue;
                }
            }
            // The callback always receives a string: the decoded value, or empty on cancel, a
            // missing extra or no result.
            callback.call(result == null ? "" : result);
        }
    }
    private void handleWithPermission(BaseActivity activity,ScanOptions options, Callback<String> callback, BiCallback<BaseActivity, Callback<String>> backPressedCallback,boolean granted){
        // The decision rests on the camera permission alone, so a denied storage permission does
        // not stop scanning.
        if (activity.hasPermission(Manifest.permission.CAMERA)) {
            // No options, or no action with no positive height, means the full-screen activity;
            // otherwise the embedded view is created or controlled.
            if (options == null || (TextUtils.isEmpty(options.action) && options.height <= 0)) {
                startScanActivity(activity,callback,backPressedCallback);
            } else {
                handleAction(activity, options, callback);
            }
        } else {
            // On camera denial the callback gets an empty string, the same as a cancelled scan.
            Utils.toastRes(activity, R.string.camera_denied);
            if (callback != null) callback.call("");
        }
    }

    @Override
    public String decode(Context context, Bitmap bitmap) {
        if (!Plugins.hasFeature(8)) {
            Utils.showPluginUnavailable(context, "", "scan");
            return "";
        }
        HmsScanAnalyzerOptions option = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(8191).create();
        HmsScan[] results = ScanUtil.decodeWithBitmap(context, bitmap, option);
        // Only the first decoded code is returned; null or no results give an empty string.
        if (results != null && results.length > 0) return results[0].originalValue;
        return "";
    }

    private void handleAction(BaseActivity activity, ScanOptions options, Callback<String> callback) {
        // An empty action means embed, which handleWithPermission only routes here with a positive
        // height.
        if (TextUtils.isEmpty(options.action)) {
            ViewGroup contentView = activity.getContentLayout();
            if (contentView == null) return;
            // An existing view is kept, so a repeated embed only swaps in a new result callback:
            // its interval takes effect, but position and height do not change.
            if (scanView == null) {
                Rect rect;
                // Any position other than "bottom", null included, puts the box at the top.
                boolean topDirection = !"bottom".equals(options.position);
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                // Box height in pixels minus one, e.g. 150 dp at density 2 gives 299 px; the same
                // value becomes the siblings' margin.
                int height = Utils.dpToPx(activity,options.height) - 1;
                if (topDirection) {
                    rect = new Rect(0, 0, dm.widthPixels, height);
                }else {
                    rect = new Rect(0, dm.heightPixels - height, dm.widthPixels, dm.heightPixels);
                }
                scanView = new ScanView(activity,rect);
                scanView.setId(Plugins.generateViewId());
                paused = false;
                // Registering as a lifecycle listener forwards the activity's later pause, resume,
                // start, stop and destroy to the view.
                activity.addLifecycleListener(this);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Index 0 places the scanner beneath the existing children, which applyMargins
                // then moves out of the box.
                contentView.addView(scanView, 0, params);
                applyMargins(contentView, topDirection?height:0, topDirection?0:height);
                // The activity is already running, so the view is started and resumed here
                // directly.
                scanView.onStart();
                scanView.onResume();
            }
            scanView.setResultCallback(new ScanCallback(callback, options.interval));

        } else {
            // Control actions do nothing without an embedded view, and unknown action names are
            // ignored; only status calls the callback.
            if (scanView == null) return;
            switch (options.action) {
                case "resume":
                    this.paused = false;
                    scanView.resumeScan();
                    break;
                case "pause":
                    this.paused = true;
                    scanView.pauseScan();
                    break;
                case "light":
                    scanView.toggleLight();
                    break;
                case "status":
                    if (callback != null) {
                        String status = Utils.toJson(Utils.newMap(2)
                                .put("scanning", !paused)
                                .put("light", scanView.isLightOn())
                                .build());
                        callback.call(status);
                    }
                    break;
                case "remove":
                    ViewGroup contentView = activity.getContentLayout();
                    if (contentView == null) return;
                    // Stops and destroys the view and unregisters the listener before detaching
                    // it, so later activity lifecycle calls no longer reach it.
                    scanView.onStop();
                    scanView.onDestroy();
                    activity.removeLifecycleListener(this);
                    contentView.removeView(scanView);
                    scanView = null;
                    applyMargins(contentView, 0, 0);
                    break;
            }
        }

    }

    /**
     * Result handler for the embedded view: it reports the first code of each hit, pauses
     * continuous scanning, and posts a resume on the main thread after delayMs.
     */
    private class ScanCallback implements OnResultCallback {


        private final Handler handler = new Handler(Looper.getMainLooper());
        // resumes continuous scanning unless scanning was paused explicitly
        private final Runnable resumeRunnable = new Runnable() {
            @Override
            public void run() {
                // scanView may have been removed in the meantime, hence the null check.
                if (scanView != null && !paused) scanView.resumeScan();
            }
        };

        private final int delayMs;
        private final Callback<String> callback;

        ScanCallback(Callback<String> callback, int scanTimeInterval) {
            this.callback = callback;
            // Intervals below 200 ms fall back to 1000 ms, e.g. 150 gives 1000 and 500 stays 500.
            this.delayMs = scanTimeInterval < 200 ? 1000 : scanTimeInterval;
        }

        @Override
        public void onResult(HmsScan[] results) {
            // Null or empty result arrays are ignored and do not pause scanning.
            if (results != null && results.length > 0) {

                if (callback != null) {
                    callback.call(results[0].originalValue);
                }
                scanView.pauseScan();
                handler.postDelayed(resumeRunnable,delayMs);
            }
        }
    }

}
