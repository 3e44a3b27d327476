/*
 * Stand-in for the device's camera, which the Huawei scan kit reads (there is no camera here):
 * the run or the test names the image that the camera sees.
 */
package com.huawei.hms.hmsscankit;

import android.graphics.Bitmap;

public final class Camera {
    private static Bitmap frame;

    private Camera() {
    }

    /** What the camera sees from now on; null: nothing. */
    public static synchronized void see(Bitmap image) {
        frame = image;
    }

    static synchronized Bitmap frame() {
        return frame;
    }
}
