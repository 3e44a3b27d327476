/*
 * Stand-in for the Huawei scan kit's embedded scanner view (the kit is not served here). While
 * it is resumed and scanning, it looks at what the camera sees every FRAME_MS and hands the codes
 * found to its callback; decoding is real, through ZXing. The light is the device's torch flag.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;

public class RemoteView extends FrameLayout {
    static final long FRAME_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameTask = this::onFrame;
    private final boolean continuously;
    private OnResultCallback callback;
    private boolean started;
    private boolean resumed;
    private boolean scanning = true;
    private boolean light;

    private RemoteView(Context context, boolean continuously) {
        super(context);
        this.continuously = continuously;
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        scanning = true;
    }

    /** The camera opens; frames are read once the view is resumed too. */
    public void onStart() {
        started = true;
    }

    public void onResume() {
        resumed = started;
        schedule();
    }

    public void onPause() {
        resumed = false;
        handler.removeCallbacks(frameTask);
    }

    public void onStop() {
        onPause();
        started = false;
    }

    public void onDestroy() {
        onPause();
        callback = null;
    }

    public void pauseContinuouslyScan() {
        scanning = false;
        handler.removeCallbacks(frameTask);
    }

    public void resumeContinuouslyScan() {
        scanning = true;
        schedule();
    }

    public void switchLight() {
        light = !light;
    }

    public boolean getLightStatus() {
        return light;
    }

    private void schedule() {
        handler.removeCallbacks(frameTask);
        if (resumed && scanning) {
            handler.postDelayed(frameTask, FRAME_MS);
        }
    }

    private void onFrame() {
        if (!resumed || !scanning) {
            return;
        }
        HmsScan[] results = ScanUtil.decode(Camera.frame());
        if (results.length > 0) {
            if (!continuously) {
                scanning = false;
            }
            if (callback != null) {
                callback.onResult(results);
            }
        }
        schedule();
    }

    public static class Builder {
        private Activity context;
        private boolean continuously;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        /** The camera image stands for what is seen inside the box, so the box is not kept. */
        public Builder setBoundingBox(Rect rect) {
            return this;
        }

        public Builder setContinuouslyScan(boolean continuously) {
            this.continuously = continuously;
            return this;
        }

        /** Every format that ZXing reads is looked for. */
        public Builder setFormat(int format, int... moreFormats) {
            return this;
        }

        /** The bitmap of each hit is not handed on by this stand-in. */
        public Builder enableReturnBitmap() {
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, continuously);
        }
    }
}
