/*
 * Robolectric tests that open the photo viewer through the host's "photoview show" command with a
 * JSON options string, then check the activity it opens: position and caption labels, the
 * slideshow timer, tap toggling of the bars, orientation and button visibility, downloads and
 * sharing. Before each test a local HttpServer starts and serves the same PNG bytes for every
 * path, so item URLs built from base load real image data; it is stopped after each test. show
 * clears host.viewer before each run, so a command that opens nothing yields null. waitFor pumps
 * the main looper while background work such as image loads and downloads finishes.
 */
package com.lt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.chrisbanes.photoview.PhotoView;
import com.lt.plugin.photoview.PhotoViewer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import core.Plugins;
import core.Utils;
import example.Host;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {
    private Host host;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Reading the app's own icon makes every served response a valid PNG.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_icon.png"));
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so 0.png, a.png and c.png all get the same bytes,
        // with a length header equal to the body size.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        // getPort gives the port actually chosen for port 0; the trailing slash lets items append
        // file names directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host("http://localhost/index.html");
        host.waitMillis = 200;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private PhotoViewer show(String options) throws Exception {
        // Without this reset, a failed open would return the viewer left by an earlier call, and
        // noItemsOrNoOptionsOpenNothing relies on seeing null.
        host.viewer = null;
        host.run("photoview show " + options);
        return host.viewer;
    }

    /**
     * For items("one", "") this yields [{"url": "<base>0.png", "text": "one"},{"url":
     * "<base>1.png", "text": ""}]; texts go in as is, so they must hold no quote or backslash.
     */
    private String items(String... texts) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < texts.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"url\": \"").append(base).append(i).append(".png\", \"text\": \"").append(texts[i]).append("\"}");
        }
        return sb.append("]").toString();
    }

    private static String text(PhotoViewer viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    /**
     * Runs at most 250 rounds of 20 ms, about 5 s, and returns quietly on timeout, so each caller
     * asserts the condition again afterwards.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            // Idling runs main-thread callbacks that background threads have posted; the sleep
            // gives those threads time to post them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void showOpensAtTheIndexWithCaptionAndLoadsEachPhoto() throws Exception {
        // Index 1 of 2 items shows "2/2" because the label is one-based, and the empty caption
        // keeps info_text hidden.
        PhotoViewer viewer = show("{\"items\": " + items("one", "") + ", \"index\": 1}");
        assertEquals("2/2", text(viewer, R.id.position_text));
        assertEquals(View.GONE, viewer.findViewById(R.id.info_text).getVisibility());
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        // The photo checked is the last child the pager has added.
        PhotoView photo = (PhotoView) pager.getChildAt(pager.getChildCount() - 1);
        waitFor(() -> photo.getDrawable() != null);
        assertNotNull(photo.getDrawable());

        // Index 5 is out of range for 2 items, and the viewer opens on page 0, showing "1/2" and
        // caption "one".
        viewer = show("{\"items\": " + items("one", "two") + ", \"index\": 5}");
        assertEquals("1/2", text(viewer, R.id.position_text));
        assertEquals("one", text(viewer, R.id.info_text));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.info_text).getVisibility());
        // A click on the view tagged "1" finishes the viewer.
        viewer.getWindow().getDecorView().findViewWithTag("1").performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void noItemsOrNoOptionsOpenNothing() throws Exception {
        assertNull(show("{\"items\": []}"));
        assertEquals("No photo item to show", ShadowToast.getTextOfLatestToast());
        // An intent with no option extra makes the activity finish itself during setup.
        PhotoViewer viewer = Robolectric.buildActivity(PhotoViewer.class, new Intent()).setup().get();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void intervalAdvancesAndWrapsUntilFinished() throws Exception {
        // Starting on the last page with a 1000 ms interval, the first tick wraps to page 0.
        PhotoViewer viewer = show("{\"items\": " + items("a", "b") + ", \"index\": 1, \"interval\": 1000}");
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1/2", text(viewer, R.id.position_text));
        // Trace: the advance happens at t=1000; at t=1600 the page is set to 1 by hand; at t=2200
        // it is still 1, so the timer restarted at the manual change; at t=2600, 1000 ms after it,
        // the page wraps to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, pager.getCurrentItem());
        // Once finished, the viewer does not advance, even after 3 s.
        viewer.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, pager.getCurrentItem());

        // The viewer is built directly with the K_OPTION extra, and destroying it without finish
        // must also stop the timer, so page 0 holds after 1.5 s.
        Intent intent = new Intent().putExtra("com.lt.plugin.K_OPTION", "{\"items\": " + items("a", "b") + ", \"interval\": 1000}");
        ActivityController<PhotoViewer> recreated = Robolectric.buildActivity(PhotoViewer.class, intent).setup();
        pager = recreated.get().findViewById(R.id.view_pager);
        recreated.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void aTapTogglesTheBarsAndAnEmptyCaptionStaysHidden() throws Exception {
        // Without an index the viewer opens on page 0, showing caption "cap".
        PhotoViewer viewer = show("{\"items\": " + items("cap", "") + "}");
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        View photo = pager.getChildAt(0);
        // The first tap hides the top bar and caption and starts an animation on the bar; the
        // second tap shows both again.
        photo.performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.info_text).getVisibility());
        assertNotNull(viewer.findViewById(R.id.top_bar).getAnimation());
        photo.performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.info_text).getVisibility());
        // On page 1, whose caption is empty, hiding then showing leaves info_text gone; clicks on
        // page 0's view still toggle the bars.
        pager.setCurrentItem(1);
        photo.performClick();
        photo.performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.info_text).getVisibility());
    }

    @Test
    public void orientationAndHiddenButtons() throws Exception {
        // Orientation 1 maps to landscape and 2 to portrait; showDownload and showShare set to
        // false hide their buttons, and when left out the buttons stay visible.
        PhotoViewer viewer = show("{\"items\": " + items("a") + ", \"orientation\": 1, \"showDownload\": false, \"showShare\": false}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
        assertEquals(View.GONE, viewer.findViewById(R.id.download_button).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.share_button).getVisibility());
        viewer = show("{\"items\": " + items("a") + ", \"orientation\": 2}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.download_button).getVisibility());
    }

    @Test
    public void downloadFetchesTheHttpItemsWithProgress() throws Exception {
        // The dialog's maximum counts all three items, the file URL included, but only the two
        // http items are saved, under their last path segment in the download directory.
        PhotoViewer viewer = show("{\"items\": [{\"url\": \"" + base + "a.png\"}, {\"url\": \"file:///sdcard/b.png\"}, {\"url\": \"" + base + "c.png\"}]}");
        viewer.findViewById(R.id.download_button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getMaxProgress());
        waitFor(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
        assertEquals(3, dialog.getCurrentProgress());
        assertEquals("Download finished", ShadowToast.getTextOfLatestToast());
        File dir = Utils.getDownloadDir(viewer);
        assertTrue(new File(dir, "a.png").isFile() && new File(dir, "c.png").isFile());

        // With only a non-http item, the click shows no new dialog yet still reports success; the
        // toast reset makes sure that message comes from this click.
        viewer = show("{\"items\": [{\"url\": \"file:///sdcard/b.png\"}]}");
        int dialogs = ShadowDialog.getShownDialogs().size();
        ShadowToast.reset();
        viewer.findViewById(R.id.download_button).performClick();
        assertEquals("Download finished", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void shareHandsTextAndTheFirstNineUrlsToTheShareService() throws Exception {
        // Ten items: the shared text is shareText, then the first nine URLs, one per line, ending
        // with 8.png.
        PhotoViewer viewer = show("{\"items\": " + items("0", "1", "2", "3", "4", "5", "6", "7", "8", "9") + ", \"shareText\": \"look\"}");
        viewer.findViewById(R.id.share_button).performClick();
        // The started activity is a chooser, and the send intent sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("look\n" + base + "0.png\n") && text.endsWith(base + "8.png"));

        // After setShareService(null), the click shows a toast instead of starting an activity.
        Plugins.setShareService(null);
        viewer.findViewById(R.id.share_button).performClick();
        assertEquals("Sharing is not available", ShadowToast.getTextOfLatestToast());
    }
}
