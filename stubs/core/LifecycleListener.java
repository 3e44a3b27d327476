/* Stand-in for the host SDK's activity lifecycle listener (BaseActivity calls it). */
package core;

public interface LifecycleListener {
    void onActivityStart(BaseActivity activity);

    void onActivityResume(BaseActivity activity);

    void onActivityPause(BaseActivity activity);

    void onActivityStop(BaseActivity activity);

    void onActivityDestroy(BaseActivity activity);
}
