/* Stand-in for the host SDK's interface of the scan plug-in. */
package com.lt.plugin;

import android.content.Context;
import android.graphics.Bitmap;

import core.BaseActivity;
import core.BiCallback;
import core.Callback;
import scanner.ScanOptions;

public interface IScan {
    void scan(BaseActivity activity, ScanOptions options, Callback<String> callback,
              BiCallback<BaseActivity, Callback<String>> backPressedCallback);

    String decode(Context context, Bitmap bitmap);
}
