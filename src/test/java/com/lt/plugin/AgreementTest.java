/*
 * Tests the agreement plug-in through Host. Each test runs calls, then inspects the dialog shown,
 * the lines Host printed and the WebView in the document sheet. Calls that wait for a tap, such as
 * onAgree and the agreement dialog, do not answer by themselves, so each run waits the host's full
 * waitMillis.
 */
package com.lt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import core.BaseActivity;
import example.Host;
import pluginapi.PluginHelper;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host("http://localhost/index.html");
        // Kept short because the calls that wait for a tap make every settle run its whole wait.
        host.waitMillis = 200;
    }

    /**
     * The last line Host printed; it throws if nothing was printed.
     */
    private String last() {
        return host.printed.get(host.printed.size() - 1);
    }

    @Test
    public void agreeStoresTheFlagAndAnswersTheCallAndTheHeldOnAgree() throws Exception {
        // onAgree is held unanswered until the agreement is given, here by the tap further down.
        host.run("agreement onAgree {}");
        host.run("agreement agreement {}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.content);
        assertEquals("Welcome to LT App. Before you use LT App, please read the User Agreement and the Privacy Policy. Tap Agree to accept them.",
                content.getText().toString());
        // A second agreement call while the dialog is up reuses that dialog: it is the same
        // object, and only one dialog was ever shown.
        host.run("agreement agreement {}");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        dialog.findViewById(R.id.agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(host.printed.contains("agreement.onAgree -> 0 "));
        assertEquals("agreement.agreement -> 0 ", last());
        // A freshly built activity sees the agreement, so the flag is kept beyond the activity
        // that stored it.
        BaseActivity next = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertTrue(PluginHelper.isAgreed(next));
    }

    @Test
    public void linksInTheDialogOpenTheDocumentSheet() throws Exception {
        host.run("agreement agreement {}");
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        // The first link opens the user agreement and the second the privacy policy, as the loaded
        // URLs show.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        links[0].onClick(content);
        assertEquals("file:///android_asset/agreement.html", shadowOf(sheetWebView()).getLastLoadedUrl());
        links[1].onClick(content);
        assertEquals("file:///android_asset/privacy.html", shadowOf(sheetWebView()).getLastLoadedUrl());
    }

    @Test
    public void agreedSetsAndReadsTheFlagAndAnswersAHeldOnAgree() throws Exception {
        host.run("agreement agreed {}");
        assertEquals("agreement.agreed -> 1 ", last());
        host.run("agreement onAgree {}");
        // agreed with false answers the held onAgree with 1 and itself with 1. Later, agreed with
        // true answers 0, and an onAgree after agreement answers at once with 0.
        host.run("agreement agreed {\"agreed\": false}");
        assertTrue(host.printed.contains("agreement.onAgree -> 1 "));
        assertEquals("agreement.agreed -> 1 ", last());
        host.run("agreement agreed {\"agreed\": true}");
        assertEquals("agreement.agreed -> 0 ", last());
        host.run("agreement onAgree {}");
        assertEquals("agreement.onAgree -> 0 ", last());
    }

    @Test
    public void documentSheetsFollowTheLocaleAndClose() throws Exception {
        host.run("agreement userAgreement {}");
        assertEquals("file:///android_asset/agreement.html", shadowOf(sheetWebView()).getLastLoadedUrl());
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.close).performClick();
        assertFalse(sheet.isShowing());

        // A zh-rCN locale loads the "-zh" page and zh-rTW loads the "-zh-tw" page; with the
        // default locale the sheet loads the plain page.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        host.run("agreement userPrivacy {}");
        assertEquals("file:///android_asset/privacy-zh.html", shadowOf(sheetWebView()).getLastLoadedUrl());
        RuntimeEnvironment.setQualifiers("zh-rTW");
        host.run("agreement userAgreement {}");
        assertEquals("file:///android_asset/agreement-zh-tw.html", shadowOf(sheetWebView()).getLastLoadedUrl());
        // Opening and closing the sheets never answers the page: no printed line is a reply.
        assertEquals(0, host.printed.stream().filter(l -> l.contains(" -> ")).count());
    }

    @Test
    public void loadErrorsInTheSheetFallBackToTheLocalDocument() throws Exception {
        host.run("agreement userPrivacy {}");
        WebView web = sheetWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link is loaded in the same sheet view. A load error then goes back to the local
        // document, and an SSL error after another link does too.
        client.shouldOverrideUrlLoading(web, "http://127.0.0.1:1/missing");
        assertEquals("http://127.0.0.1:1/missing", shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, -2, "host lookup", "http://127.0.0.1:1/missing");
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "http://127.0.0.1:1/missing");
        client.onReceivedSslError(web, null, null);
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The sheet is the latest dialog, and its WebView has the id web_view.
     */
    private static WebView sheetWebView() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
    }
}
