/*
 * Full-screen photo pager that rebuilds its options from the JSON extra and shows one prebuilt
 * PhotoView per item, with a tap-to-hide top bar and caption, an optional auto-advancing
 * slideshow, batch download and sharing. onCreate must parse the options and apply the orientation
 * before initViews, since initViews reads them throughout. Every page change, swiped or automatic,
 * goes through onPageSelected, which refreshes the caption and counter and restarts the slide
 * countdown. The slide runnable only moves the pager, so the next tick comes from that reschedule.
 * Downloads run one item at a time, and each completion callback starts the next.
 */
package com.lt.plugin.photoview;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;

import com.lt.plugin.R;

import java.util.ArrayList;
import java.util.List;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import core.BaseActivity;
import core.PhotoViewPlugin;
import core.Plugins;
import core.ShareService;
import core.Utils;

public class PhotoViewer extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private PhotoViewPlugin.Options options;
    /**
     * Created only when options.interval is positive; otherwise it stays null, which makes
     * scheduleSlide a no-op.
     */
    private Handler handler;
    /**
     * True while a tap has hidden the top bar and caption; onPageSelected leaves the caption's
     * visibility alone while this is set.
     */
    private boolean controlsHidden=false;
    private Runnable slideRunnable;
    @Override
    public boolean isEnabled(int index, boolean expose) {
        return options.isOptionEnabled(index,expose);
    }
    /**
     * Starts the sequential download chain at item 0 with no dialog yet; the dialog is created
     * only once an http(s) item is reached.
     */
    private void downloadAll(){
        downloadFrom(0,null);
    }
    /**
     * Removes any pending tick before posting a new one, so at most one advance is queued and a
     * manual swipe restarts the full interval.
     */
    private void scheduleSlide(){
        if (options.interval>0){
            if (handler!=null&&slideRunnable!=null){
                handler.removeCallbacks(slideRunnable);
                handler.postDelayed(slideRunnable,options.interval);
            }

        }
    }
    private void initViews(){
        View topBar=findViewById(R.id.top_bar);
        TextView tvPos=findViewById(R.id.position_text);
        TextView tvInfo=findViewById(R.id.info_text);
        viewPager=findViewById(R.id.view_pager);
        if (!options.showDownload){
            findViewById(R.id.download_button).setVisibility(View.GONE);
        }
        if (!options.showShare){
            findViewById(R.id.share_button).setVisibility(View.GONE);
        }
        // One shared listener for every photo, so tapping any page toggles the same bars.
        View.OnClickListener listener= v -> toggleControls(topBar,tvInfo,v);
        // All page views are built and their images requested up front; the adapter below only
        // attaches and detaches these instances and never recreates them.
        List<View> items=new ArrayList<>(options.items.size());
        LayoutInflater inflater=LayoutInflater.from(this);
        for (PhotoViewPlugin.Item item:options.items){
            // Inflated without a parent because the pager's container adds it in instantiateItem.
            PhotoView v=(PhotoView) inflater.inflate(R.layout.photo_item,null,false);
            v.setOnClickListener(listener);
            Glide.with(this)
                    .load(item.url)
                    .into(v);
            items.add(v);
        }
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                PhotoViewPlugin.Item item= options.items.get(position);
                // The caption follows the new item's text only while the controls are shown; while
                // they are hidden, toggleControls decides on the next tap.
                if (!controlsHidden)
                    tvInfo.setVisibility(TextUtils.isEmpty(item.text)?View.GONE:View.VISIBLE);
                tvInfo.setText(item.text);
                // The counter is one-based, e.g. position 2 with 5 pages shows 3/5.
                tvPos.setText((position+1)+"/"+items.size());

                // Restarts the countdown after any page change; during the direct call below,
                // handler is still null, so nothing is posted.
                scheduleSlide();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(pageListener);
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Pages are the views themselves, so instantiateItem returns the view as its key.
                return (view == object);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position,
                                    @NonNull Object object) {
                // Only detaches the view; it stays in items and is re-added when the page returns.
                container.removeView(items.get(position));
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View v = items.get(position);
                container.addView(v);
                return v;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // An out-of-range start index falls back to the first page, e.g. index 7 with 5 items, or
        // -1, both open page 0.
        int position = (options.index>=0&&options.index<items.size()) ? options.index : 0;
        // Called directly so the caption and counter are filled for the starting page, because
        // setCurrentItem does not report a page that is already current, such as 0.
        pageListener.onPageSelected(position);
        viewPager.setCurrentItem(position);
        if (options.interval>0){
            handler=new Handler(Looper.getMainLooper());
            // Each tick runs the advance on the UI thread, and the page selection that follows
            // schedules the next tick.
            slideRunnable=()->advanceOnUiThread(items);
            scheduleSlide();
        }
    }
    /**
     * Flips controlsHidden and slides the top bar out or in. The caption is animated the same way
     * only when it has text, so an empty caption stays gone when the controls come back.
     */
    private void toggleControls(View topBar,TextView tvInfo,View v){
        controlsHidden=!controlsHidden;
        int visibility=controlsHidden?View.GONE:View.VISIBLE;
        Animation anim = AnimationUtils.loadAnimation(this, controlsHidden? R.anim.top_out: R.anim.top_in);
        topBar.startAnimation(anim);
        topBar.setVisibility(visibility);

        if (!TextUtils.isEmpty(tvInfo.getText())){
            anim = AnimationUtils.loadAnimation(this, controlsHidden? R.anim.bottom_out: R.anim.bottom_in);
            tvInfo.startAnimation(anim);
            tvInfo.setVisibility(visibility);
        }

    }

    /**
     * Wraps to the first page after the last, e.g. with 4 pages, current page 3 moves to 0; the
     * move is animated.
     */
    private void nextPage(List<View> items) {
        int item = viewPager.getCurrentItem() + 1;
        if (item >= items.size()) {
            item = 0;
        }
        viewPager.setCurrentItem(item, true);
    }
    private void advanceOnUiThread(List<View> items) {
        runOnUiThread(() -> nextPage(items));
    }
    /**
     * Sets the progress bar to the number of items handled so far, then continues the chain at
     * that index.
     */
    private void onDownloaded(MaterialDialog progressDialog, int position, Uri uri,String fileName) {
        progressDialog.setProgress(position);
        downloadFrom(position,progressDialog);
    }
    /**
     * Recursive chain over the items, where position is the next item to handle. Non-http items
     * are skipped synchronously; each http item is downloaded and its callback continues at
     * position+1. Past the end, it dismisses any dialog and toasts completion, even if nothing was
     * downloaded. Example with three items where item 1 is a local path: item 0 downloads and
     * progress becomes 1, item 1 is skipped, item 2 downloads and progress becomes 3, then the
     * chain finishes.
     */
    private void downloadFrom(int position, MaterialDialog progressDialog){
        if (position>=options.items.size()){
            if (progressDialog!=null)progressDialog.dismiss();
            Utils.toastRes(this, R.string.download_finished);
            return;
        }
        String url=options.items.get(position).url;
        int nextPosition=position+1;
        // only http(s) items are downloaded, the rest are skipped
        if (!(URLUtil.isHttpUrl(url)||URLUtil.isHttpsUrl(url))){
            downloadFrom(nextPosition,progressDialog);
            return;
        }

        if (progressDialog==null){
            progressDialog = new MaterialDialog.Builder(this)
                    .title(R.string.download_title)
                    .content(R.string.download_message)
                    .progress(false,0,true)
                    .cancelable(false)
                    .show();
        }
        // The maximum is the total item count, skipped items included, because progress is set to
        // the item index reached, not to the number of files fetched.
        progressDialog.setMaxProgress(options.items.size());
        // Effectively final copy for the lambda, since progressDialog may be reassigned above.
        MaterialDialog dialog=progressDialog;
        Utils.download(this, url, Utils.getDownloadDir(this), (uri, fileName) -> onDownloaded(dialog,nextPosition,uri,fileName));
    }
    /**
     * Shares at most the first nine item URLs along with shareText; when no share service exists,
     * a notice is shown instead.
     */
    private void shareImages() {
        ShareService shareService = Plugins.getShareService();
        if (shareService == null) {
            Utils.showShareUnavailable(this);
            return;
        }
        ArrayList<String> imgs = new ArrayList<>(9);
        for (int i = 0;i<9&&i<options.items.size();i++){
            imgs.add(options.items.get(i).url);
        }
        shareService.share(this, options.shareText,imgs);

    }

    @Override
    public void finish() {
        super.finish();
        // Stops page callbacks and the slide timer once the viewer is closing, so no queued tick
        // moves a finishing pager.
        if (viewPager!=null)viewPager.clearOnPageChangeListeners();
        if (handler!=null&&slideRunnable!=null){
            handler.removeCallbacks(slideRunnable);
            slideRunnable=null;
            handler=null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy without finish, such as a rotation, stops the slide timer as well.
        if (handler!=null&&slideRunnable!=null)handler.removeCallbacks(slideRunnable);
    }

    @Override
    public void onClick(View v) {
        // view tags: 1 close, 2 download, 3 share
        switch (Integer.parseInt(v.getTag().toString())) {
            case 1:
                finish();
                break;
            case 2:
                downloadAll();
                break;
            case 3:
                shareImages();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);

        options=Utils.fromJson(getIntent().getStringExtra("com.lt.plugin.K_OPTION"),PhotoViewPlugin.Options.class);
        // Null options close the viewer before initViews, which would dereference them.
        if (options==null){
            finish();
            return;
        }
        // Orientation 1 forces landscape and 2 forces portrait; any other value leaves the
        // default.
        if (options.orientation==1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if (options.orientation==2){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        initViews();

    }
}
