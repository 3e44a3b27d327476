/*
 * FrameLayout holding a single scan kit RemoteView that fills it and scans continuously within the
 * given bounding box; every lifecycle and control method forwards to that RemoteView.
 */
package com.lt.plugin.scan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;

import core.BaseActivity;
import core.PluginView;

class ScanView extends FrameLayout implements PluginView {
    private RemoteView remoteView;

    /**
     * Leaves remoteView null while the other methods dereference it, so only the activity-and-box
     * constructor yields a working view.
     */
    public ScanView(Context context) {
        super(context);
    }

    public ScanView(BaseActivity activity, Rect rect) {
        this(activity);
        initRemoteView(rect);
    }

    private void initRemoteView(Rect rect) {
        this.remoteView = new RemoteView.Builder().setContext((Activity) getContext())
                .setBoundingBox(rect)
                .setContinuouslyScan(true)
                .setFormat(8191)
                .enableReturnBitmap().build();
        // Created with no saved state at construction, so the owner must follow with onStart and
        // onResume, as Scan does.
        remoteView.onCreate(null);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(remoteView, lp);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Left empty, so a configuration change does not rebuild the RemoteView or its box.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onDestroy() {
        remoteView.onDestroy();
    }

    @Override
    public void onPause() {
        remoteView.onPause();
    }

    @Override
    public void onResume() {
        remoteView.onResume();
    }

    @Override
    public void onStart() {
        remoteView.onStart();
    }

    @Override
    public void onStop() {
        remoteView.onStop();
    }


    boolean isLightOn() {
        return remoteView.getLightStatus();
    }

    void pauseScan() {
        this.remoteView.pauseContinuouslyScan();
    }

    void resumeScan() {
        this.remoteView.resumeContinuouslyScan();
    }

    void setResultCallback(OnResultCallback callback) {
        this.remoteView.setOnResultCallback(callback);
    }

    void toggleLight() {
        this.remoteView.switchLight();
    }
}
