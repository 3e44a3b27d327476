/*
 * Robolectric tests, using native graphics so Bitmap pixels are real, for the scan plugin, driven
 * through "scan scan <json>" commands on the host. Camera.see sets the frame that the scan kit's
 * Camera returns, and qr renders real QR codes with ZXing. A reply is a printed line like
 * "scan.scan -> 0 <text>". The timing checks advance the main looper in virtual time, and the
 * embedded RemoteView reads a frame every FRAME_MS, 100 ms, while resumed and scanning.
 */
package com.lt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hms.hmsscankit.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import core.Plugins;
import core.PluginView;
import core.Utils;
import example.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    private Host host;

    @Before
    public void setUp() {
        // Camera keeps its frame in a static field, so an image from an earlier test would
        // otherwise still be seen here.
        Camera.see(null);
        host = new Host("http://localhost/index.html");
        host.waitMillis = 200;
    }

    static Bitmap qr(String text) throws Exception {
        // Each true module of the 200x200 matrix becomes a black pixel and every other pixel
        // white, so ZXing can decode the bitmap again.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private List<String> replies() {
        // Keeps only plugin answers, dropping host lines such as the permission and
        // started-activity messages.
        return host.printed.stream().filter(l -> l.startsWith("scan.")).collect(Collectors.toList());
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void fullScreenScanAnswersTheCodeOrNothing() throws Exception {
        Camera.see(qr("hello scan"));
        host.run("scan scan {}");
        assertTrue(host.printed.contains("permission android.permission.CAMERA granted"));
        assertTrue(host.printed.contains("started Intent { cmp=com.lt.plugin/com.huawei.hms.hmsscankit.ScanKitActivity }"));
        // The full-screen scan first gets CAMERA permission, then starts ScanKitActivity and
        // answers code 0 with the text; when nothing is seen, the text after "0 " is empty.
        assertEquals("scan.scan -> 0 hello scan", replies().get(0));
        Camera.see(null);
        host.run("scan scan {}");
        assertEquals("scan.scan -> 0 ", replies().get(1));
    }

    @Test
    public void deniedCameraOrMissingFeatureScansNothing() throws Exception {
        // A denied permission shows a toast and still sends one empty answer.
        host.denied.add(Manifest.permission.CAMERA);
        host.run("scan scan {}");
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals("[scan.scan -> 0 ]", replies().toString());

        // Without the feature, the command shows a toast and adds no reply, so the count stays 1,
        // and decode returns "".
        Plugins.removeFeature(Host.FEATURE_SCAN);
        host.run("scan scan {}");
        assertEquals("The scan plug-in is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(1, replies().size());
        assertEquals("", ((IScan) host.plugins.get("scan")).decode(host.activity, qr("x")));
    }

    @Test
    public void decodeReadsTheFirstCodeInAnImage() throws Exception {
        IScan scan = (IScan) host.plugins.get("scan");
        assertEquals("decoded text", scan.decode(host.activity, qr("decoded text")));
        // A blank, fully transparent 50x50 bitmap holds no code, so decode gives "".
        assertEquals("", scan.decode(host.activity, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void embeddedViewScansOverThePageAndPausesForTheInterval() throws Exception {
        // An embedded view 100 dp high at the top sets the page's top margin to dpToPx(100) - 1;
        // the second request does not add another view, so the content keeps 2 children.
        host.run("scan scan {\"height\": 100, \"position\": \"top\", \"interval\": 500}");
        ViewGroup content = host.activity.getContentLayout();
        assertTrue(content.getChildAt(0) instanceof PluginView);
        int box = Utils.dpToPx(host.activity, 100) - 1;
        assertEquals(box, ((ViewGroup.MarginLayoutParams) host.page.getLayoutParams()).topMargin);
        host.run("scan scan {\"height\": 100, \"interval\": 500}");
        assertEquals(2, content.getChildCount());

        // Trace: the first frame is read at t=100 and hits; the 500 ms interval then pauses
        // scanning, so at t=500 there is still one reply, and the next frame after the pause ends
        // gives the second reply by t=700.
        Camera.see(qr("seen"));
        idle(100);
        assertEquals("[scan.scan -> 0 seen]", replies().toString());
        idle(400);
        assertEquals(1, replies().size());
        idle(200);
        assertEquals(2, replies().size());

        // Pause stops all replies; light toggles the torch, and status answers as the third reply
        // with scanning false and light true; resume brings a hit one frame later, making 4.
        host.run("scan scan {\"action\": \"pause\"}");
        idle(2000);
        assertEquals(2, replies().size());
        host.run("scan scan {\"action\": \"light\"}");
        host.run("scan scan {\"action\": \"status\"}");
        assertEquals("scan.scan -> 0 {\"scanning\":false,\"light\":true}", replies().get(2));
        host.run("scan scan {\"action\": \"resume\"}");
        idle(100);
        assertEquals(4, replies().size());

        // Remove takes the view away and resets the margin to 0; after that, status gives no
        // answer and no more frames are read.
        host.run("scan scan {\"action\": \"remove\"}");
        assertEquals(1, content.getChildCount());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) host.page.getLayoutParams()).topMargin);
        host.run("scan scan {\"action\": \"status\"}");
        idle(2000);
        assertEquals(4, replies().size());
    }

    @Test
    public void hitDuringAPauseIsNotResumedByTheInterval() throws Exception {
        // The bottom position sets bottomMargin instead. The hit at t=100 starts the interval,
        // then an explicit pause comes before it ends, and the end of the interval must not resume
        // scanning, so 3 s later there is still one reply.
        host.run("scan scan {\"height\": 50, \"position\": \"bottom\", \"interval\": 100}");
        assertEquals(Utils.dpToPx(host.activity, 50) - 1, ((ViewGroup.MarginLayoutParams) host.page.getLayoutParams()).bottomMargin);
        Camera.see(qr("once"));
        idle(100);
        host.run("scan scan {\"action\": \"pause\"}");
        idle(3000);
        assertEquals(1, replies().size());
    }

    @Test
    public void activityLifecycleReachesTheScanView() throws Exception {
        host.run("scan scan {\"height\": 100}");
        Camera.see(qr("life"));
        // Pausing the activity reaches the scan view, so no frames are read; after resume, the
        // first hit comes one frame, 100 ms, later.
        host.controller.pause();
        idle(3000);
        assertEquals(0, replies().size());
        host.controller.resume();
        idle(100);
        assertEquals(1, replies().size());
    }
}
