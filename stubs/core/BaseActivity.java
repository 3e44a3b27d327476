/*
 * Stand-in for the host app's activity (the host's plug-in SDK is not in this project).
 * Permission requests, activity results and lifecycle events are passed on for real.
 */
package core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    /** Receives the results of activities started for a result. */
    public interface ResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private final SparseArray<BiCallback<Boolean, Boolean>> permissionCallbacks = new SparseArray<>();
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();
    private ResultListener resultListener;
    private int nextRequestCode = 0x100;

    /** Host option flags; the default applies unless a subclass knows better. */
    public boolean isEnabled(int index, boolean expose) {
        return expose;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permissions; the callback gets (all granted, all were granted before asking). */
    public void askPermissions(BiCallback<Boolean, Boolean> callback, String[] permissions) {
        requestPermissions(nextRequestCode++, callback, permissions);
    }

    public void checkPermissions(Callback<Boolean> callback, int requestCode, String... permissions) {
        requestPermissions(requestCode, (granted, had) -> callback.call(granted), permissions);
    }

    private void requestPermissions(int requestCode, BiCallback<Boolean, Boolean> callback, String[] permissions) {
        boolean all = true;
        for (String p : permissions) {
            all &= hasPermission(p);
        }
        if (all) {
            callback.call(true, true);
            return;
        }
        permissionCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BiCallback<Boolean, Boolean> callback = permissionCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        permissionCallbacks.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) {
            granted &= r == PackageManager.PERMISSION_GRANTED;
        }
        callback.call(granted, false);
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultListener != null) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The layout that holds the page and the views plug-ins add over it. */
    public ViewGroup getContentLayout() {
        return findViewById(android.R.id.content);
    }

    /** The page's WebView: the first one in the content layout. */
    public WebView getWebView() {
        return findWebView(getContentLayout());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void addLifecycleListener(LifecycleListener listener) {
        if (!lifecycleListeners.contains(listener)) {
            lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    private List<LifecycleListener> listeners() {
        return new ArrayList<>(lifecycleListeners);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifecycleListener l : listeners()) l.onActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifecycleListener l : listeners()) l.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        for (LifecycleListener l : listeners()) l.onActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (LifecycleListener l : listeners()) l.onActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (LifecycleListener l : listeners()) l.onActivityDestroy(this);
        super.onDestroy();
    }
}
