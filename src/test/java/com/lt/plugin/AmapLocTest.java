/*
 * Tests the amaploc plug-in through Host. A local HTTP server records the path and body of each
 * request in posts, so posted fixes and errors can be checked. The page lives under /app/, so a
 * relative postToUrl resolves there. The location SDK's timers run on its own threads, so tests
 * advance the main looper in steps with short real sleeps until the expected replies appear. Every
 * test except the first gives the agreement before asking for a location.
 */
package com.lt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import example.Host;

@RunWith(RobolectricTestRunner.class)
public class AmapLocTest {
    private Host host;
    private HttpServer server;
    /**
     * A blocking queue lets the test thread wait, with poll, for a post sent from a background
     * thread.
     */
    private final LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the page URL and absolute post URLs read
        // back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                posts.add(exchange.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        host = new Host("http://127.0.0.1:" + server.getAddress().getPort() + "/app/index.html");
        host.waitMillis = 300;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Keeps only the amaploc replies, in the order they were printed.
     */
    private List<String> replies() {
        return host.printed.stream().filter(l -> l.startsWith("amaploc.")).collect(java.util.stream.Collectors.toList());
    }

    /** Lets the clock run, in steps, until n replies came (the SDK's timers run on its own threads). */
    private void awaitReplies(int n) throws InterruptedException {
        awaitReplies(n, 200);
    }

    /**
     * Each step advances the looper 500 ms and sleeps 20 ms of real time; the loop stops early
     * once n replies exist. With 200 steps that is up to 100 s of looper time.
     */
    private void awaitReplies(int n, int steps) throws InterruptedException {
        for (int i = 0; i < steps && replies().size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    private void agree() throws Exception {
        host.run("agreement agreed {\"agreed\": true}");
    }

    @Test
    public void beforeAgreementTheAnswerIsNotASuccess() throws Exception {
        host.run("amaploc getCurrentPosition {}");
        // Without the agreement the call still answers, with code 1 and a JSON result whose
        // success is false.
        assertTrue(replies().get(0), replies().get(0).startsWith("amaploc.getCurrentPosition -> 1 "));
        assertEquals(false, new JSONObject(replies().get(0).substring("amaploc.getCurrentPosition -> 1 ".length())).getBoolean("success"));
    }

    @Test
    public void aFixIsAnsweredOnceAndPostedToARelativeUrl() throws Exception {
        agree();
        host.run("amaploc getCurrentPosition {\"postToUrl\": \"loc\", \"notAddress\": true}");
        host.gps(51.5, -0.12);
        awaitReplies(1);
        // A second fix after the first answer must not bring another reply: a call without watch
        // answers only once.
        host.gps(51.6, -0.12);
        assertEquals(1, replies().size());
        String reply = replies().get(0);
        assertTrue(reply, reply.startsWith("amaploc.getCurrentPosition -> 0 "));
        JSONObject fix = new JSONObject(reply.substring("amaploc.getCurrentPosition -> 0 ".length()));
        assertEquals(51.5, fix.getDouble("latitude"), 1e-9);
        assertEquals(-0.12, fix.getDouble("longitude"), 1e-9);
        assertEquals(5.0, fix.getDouble("accuracy"), 1e-9);
        assertTrue(fix.getBoolean("success"));
        assertEquals("GPS_ACCURACY_UNKNOWN", fix.getString("gpsAccuracyStatus"));
        String post = posts.poll(5, TimeUnit.SECONDS);
        // The relative "loc" resolved against the page's /app/ folder, so the server got /app/loc.
        assertTrue(post, post.startsWith("/app/loc {"));
        assertEquals(51.5, new JSONObject(post.substring(post.indexOf('{'))).getDouble("latitude"), 1e-9);

        host.run("amaploc getCurrentPosition {}"); // the same client again
        host.gps(48.8, 2.35);
        awaitReplies(2);
        assertEquals(2, replies().size());
        assertTrue(replies().get(1), replies().get(1).startsWith("amaploc.getCurrentPosition -> 0 {\"success\":true"));
    }

    @Test
    public void deniedLocationPermissionIsAnError() throws Exception {
        agree();
        // Added before the call, so the fine-location request is answered as refused.
        host.denied.add(Manifest.permission.ACCESS_FINE_LOCATION);
        host.run("amaploc getCurrentPosition {}");
        assertEquals("amaploc.getCurrentPosition -> 1 没有地理定位权限", replies().get(0));
    }

    @Test
    public void watchAnswersEachFixUntilStopped() throws Exception {
        agree();
        // With watch on, the call also asks for background location and notification permissions
        // and starts a service that carries a Notification in its extras.
        host.run("amaploc getCurrentPosition {\"watch\": true, \"locationMode\": 2, \"notifyTitle\": \"Tracking\"}");
        assertTrue(host.printed.contains("permission android.permission.ACCESS_BACKGROUND_LOCATION granted"));
        assertTrue(host.printed.contains("permission android.permission.POST_NOTIFICATIONS granted"));
        host.gps(51.5, -0.12);
        awaitReplies(1);
        host.gps(51.6, -0.12);
        awaitReplies(2);
        // The Notification is found by type among the service extras, whatever its key.
        Bundle service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getExtras();
        Notification notification = service.keySet().stream().map(service::get).filter(Notification.class::isInstance)
                .map(Notification.class::cast).findFirst().get();
        assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your location is being tracked in the background.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertTrue(replies().toString(), replies().stream().allMatch(l -> l.startsWith("amaploc.getCurrentPosition -> 0 {\"success\":true")));
        assertTrue(replies().get(0).contains("\"latitude\":51.5"));
        assertTrue(replies().get(replies().size() - 1).contains("\"latitude\":51.6"));
        host.run("amaploc stop {}");
        assertEquals("amaploc.stop -> 0 ", replies().get(replies().size() - 1));
        int count = replies().size();
        host.gps(51.7, -0.12);
        // Only 10 steps, about 5 s of looper time, so checking that no reply comes does not wait
        // the full 100 s.
        awaitReplies(count + 1, 10);
        assertEquals(count, replies().size());
    }

    @Test
    public void deniedBackgroundLocationIsAnError() throws Exception {
        agree();
        // Fine location is still granted here; refusing only the background permission fails a
        // watch call.
        host.denied.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        host.run("amaploc getCurrentPosition {\"watch\": true}");
        assertEquals("amaploc.getCurrentPosition -> 1 没有后台定位权限，请开启始终允许定位。", replies().get(0));
    }

    @Test
    public void noFixWithinTheTimeIsAnErrorAndItIsPostedToAnAbsoluteUrl() throws Exception {
        agree();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/errors";
        // No fix is fed, so the call ends with an error reply. The absolute postToUrl is used as
        // given, and the error goes to /errors.
        host.run("amaploc getCurrentPosition {\"locationMode\": 2, \"postToUrl\": \"" + url + "\"}");
        awaitReplies(1);
        String reply = replies().get(0);
        assertTrue(reply, reply.startsWith("amaploc.getCurrentPosition -> 1 14:"));
        String post = posts.poll(5, TimeUnit.SECONDS);
        JSONObject error = new JSONObject(post.substring(post.indexOf('{')));
        assertEquals(2, error.getInt("errorCode"));
        assertTrue(post, post.startsWith("/errors {") && error.getString("errorMessage").startsWith("14:"));
    }
}
