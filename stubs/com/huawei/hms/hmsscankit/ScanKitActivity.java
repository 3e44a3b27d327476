/*
 * Stand-in for the Huawei scan kit's full-screen scanner (the kit is not served here): it looks
 * at what the camera sees once, answers RESULT_OK with the first code under SCAN_RESULT, or
 * RESULT_CANCELED when there is none, and closes.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.ml.scan.HmsScan;

public class ScanKitActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        // Looks at one frame only, unlike the kit's scanner, which keeps scanning until a code is
        // found or the user cancels.
        HmsScan[] scans = ScanUtil.decode(Camera.frame());
        if (scans.length > 0) {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", scans[0]));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
