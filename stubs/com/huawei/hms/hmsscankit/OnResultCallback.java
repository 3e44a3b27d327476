/* Stand-in for the Huawei scan kit's result callback of its embedded view (the kit is not served here). */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] results);
}
