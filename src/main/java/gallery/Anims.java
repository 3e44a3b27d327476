package gallery;

import com.lt.plugin.R;

/** The anim resources of the plug-in, as aapt numbers them. */
public final class Anims {
    public static final int topIn = R.anim.top_in;
    public static final int topOut = R.anim.top_out;
    public static final int bottomIn = R.anim.bottom_in;
    public static final int bottomOut = R.anim.bottom_out;

    private Anims() {
    }
}
