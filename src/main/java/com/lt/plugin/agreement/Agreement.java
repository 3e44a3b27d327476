/*
 * Shows a consent dialog built from an HTML string resource whose links are rewired to open the
 * user agreement or privacy policy in a bottom-sheet WebView. Agreeing stores consent through
 * PluginHelper and fires the callback, while disagreeing ends the process. The `dialog` field
 * stops a second dialog from being built and is cleared when the dialog is dismissed. The
 * script-facing methods reply 0 for agreed and 1 otherwise. `onAgree` parks its call in
 * `pendingCallback` until `notifyAgreed` answers it. Sheet pages come from configured URL strings,
 * or from bundled asset HTML chosen by locale.
 */
package com.lt.plugin.agreement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

import org.json.JSONObject;

import com.lt.plugin.R;

import com.afollestad.materialdialogs.MaterialDialog;

import pluginapi.AgreementProvider;
import pluginapi.AjaxCall;
import core.Callback;
import core.BaseActivity;
import pluginapi.PluginHelper;

public class Agreement implements AgreementProvider {

    /**
     * Set by showAgreement and reset to null by the dismiss listener. While it is non-null,
     * showAgreement returns without building another dialog.
     */
    private Dialog dialog;
    /**
     * Stored only by onAgree while consent is missing, then answered and cleared by notifyAgreed.
     * A later onAgree overwrites it, so only the most recent waiting call gets the reply.
     */
    private AjaxCall pendingCallback;

    private void onDialogDismissed(DialogInterface dialogInterface) {
        // Clearing the field lets the next showAgreement call build a fresh dialog.
        dialog = null;
    }

    /**
     * Shared by both buttons. It dismisses the dialog first and then branches on the clicked
     * view's id.
     */
    private void onDecisionClicked(final Callback<Boolean> callback, final Context context, final View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Any id other than the disagree button counts as agreement.
        if (view.getId() == R.id.disagree) {
            System.exit(0);
        } else {
            // Consent is persisted before the callback runs, so code reached from the callback
            // already sees isAgreed as true.
            PluginHelper.setAgreed(context, true);
            if (callback != null) {
                callback.call(true);
            }
        }
    }

    /**
     * Synchronized together with the null check on `dialog`, so two concurrent callers cannot both
     * build a dialog.
     */
    @Override
    public synchronized void showAgreement(final Context context, final Callback<Boolean> callback) {
        if (dialog != null) {
            return;
        }
        final View dialogView = View.inflate(context, R.layout.agreement_dialog, null);
        TextView textView = dialogView.findViewById(R.id.content);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        final String name = context.getString(R.string.app_name);
        // The app name fills both format arguments of the message resource.
        final String raw = context.getString(R.string.agreement_message, name, name);
        CharSequence charSequence = HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_COMPACT);
        textView.setText(charSequence);
        // The text is read back from the TextView because the instanceof check below needs the
        // spannable form. When it is not a Spannable, the links keep their default behaviour.
        charSequence = textView.getText();
        if (charSequence instanceof Spannable) {
            int end = charSequence.length();
            Spannable spannable = (Spannable) charSequence;
            URLSpan[] spans = spannable.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder builder = new SpannableStringBuilder(charSequence);
            // All spans are dropped from the copy, so only the click spans added below remain on
            // the text.
            builder.clearSpans();
            // 用自定义点击处理替换文本中的链接
            for (URLSpan span : spans) {
                ClickableLinkSpan clickableLinkSpan = new ClickableLinkSpan((v) -> {
                    onLinkClicked(context, span, v);
                });
                // Each replacement span covers exactly the start and end range of the link it
                // replaces.
                builder.setSpan(clickableLinkSpan, spannable.getSpanStart(span), spannable.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(builder);
        }
        // The dialog cannot be cancelled by back or by outside touch, so only the two buttons
        // close it.
        dialog = new MaterialDialog.Builder(context).cancelable(false).canceledOnTouchOutside(false).customView(dialogView, true).dismissListener((d) -> {
            onDialogDismissed(d);
        }).build();
        View.OnClickListener onClickListener = (v) -> {
            onDecisionClicked(callback, context, v);
        };
        dialogView.findViewById(R.id.disagree).setOnClickListener(onClickListener);
        dialogView.findViewById(R.id.agree).setOnClickListener(onClickListener);
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // In landscape the width is 80% of the longer screen side. For example, on a
                // 1080×2340 screen the width becomes 1872 px.
                layoutParams.width = (int) (Math.max(dm.heightPixels, dm.widthPixels) * 0.8f);
                window.setAttributes(layoutParams);
            }
        }
        dialog.show();
    }

    private static void dismissSheet(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Returns "-zh" for Chinese with country CN and "-zh-tw" for any other Chinese country,
     * including an empty one (zh_HK gives "-zh-tw"). It returns "" for other languages and for a
     * missing locale.
     */
    private String getLocaleSuffix(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        if (locale == null) {
            return "";
        }
        String language = locale.getLanguage();
        if (TextUtils.isEmpty(language)) {
            return "";
        }
        if (language.startsWith("zh")) {
            String country = locale.getCountry();
            return "CN".equals(country) ? "-zh" : "-zh-tw";
        }
        return "";
    }

    /**
     * Builds a bottom sheet holding a WebView that shows the agreement (true) or the privacy page
     * (false).
     */
    private void showAgreementSheet(Context context, boolean isAgreement) {
        View sheetView = View.inflate(context, R.layout.document_sheet, null);
        WebView webView = sheetView.findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        String url;
        if (isAgreement) {
            url = context.getString(R.string.agreement_url);
            // An empty configured URL falls back to a bundled asset. For example, a zh_CN device
            // opens agreement-zh.html.
            if (TextUtils.isEmpty(url)) {
                url = "file:///android_asset/agreement" + getLocaleSuffix(context) + ".html";
            }
        } else {
            url = context.getString(R.string.privacy_url);
            if (TextUtils.isEmpty(url)) {
                url = "file:///android_asset/privacy" + getLocaleSuffix(context) + ".html";
            }
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A popup window is created but never shown. The first navigation it receives is
                // handed to an external ACTION_VIEW intent instead. The method returns true even
                // when the message carries no transport.
                if (resultMsg != null && resultMsg.obj instanceof WebView.WebViewTransport) {
                    // 新窗口中的链接交给外部应用打开
                    final WebView popupWebView = new WebView(view.getContext());
                    popupWebView.setWebViewClient(new WebViewClient() {
                        private void openExternal(Uri uri) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            try {
                                intent.setData(uri);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            openExternal(Uri.parse(url));
                            return true;
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            openExternal(request.getUrl());
                            return true;
                        }
                    });
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(popupWebView);
                    // Sending the message hands the popup WebView back to the opener, so its
                    // pending navigation proceeds into the popup client above.
                    resultMsg.sendToTarget();
                }
                return true;
            }
        });
        // Keeps navigation inside the sheet and swaps the page for the bundled asset when loading
        // fails.
        webView.setWebViewClient(new WebViewClient() {
            // 加载失败时改用本地文件
            private void reloadLocal(WebView view) {
                // Always builds the asset path, even when a configured URL was loaded first.
                String localUrl = isAgreement
                        ? "file:///android_asset/agreement" + getLocaleSuffix(context) + ".html"
                        : "file:///android_asset/privacy" + getLocaleSuffix(context) + ".html";
                view.loadUrl(localUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl() + "");
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failing subresources are ignored, so only a failed main page triggers the
                // fallback.
                if (request.isForMainFrame()) {
                    reloadLocal(view);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older callback carries no frame information, so every error it reports
                // triggers the fallback.
                reloadLocal(view);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    reloadLocal(view);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                reloadLocal(view);
            }
        });
        webView.loadUrl(url);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(sheetView);
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the sheet starts fully expanded rather than at its collapsed height.
            bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        sheetView.findViewById(R.id.close).setOnClickListener((v) -> {
            dismissSheet(bottomSheetDialog, v);
        });
        bottomSheetDialog.show();
    }

    /**
     * Answers the parked onAgree call once, with 0 for agreed and 1 otherwise. Without a parked
     * call it does nothing.
     */
    @Override
    public void notifyAgreed(boolean agreed) {
        if (pendingCallback != null) {
            PluginHelper.reply(!agreed?1:0, "", pendingCallback);
            pendingCallback = null;
        }
    }

    private void onLinkClicked(Context context, URLSpan urlSpan, View view) {
        boolean isAgreement = "agreement://".equals(urlSpan.getURL());
        showAgreementSheet(context, isAgreement);
    }

    /**
     * Forwards a click on the linked text to a callback. A null callback makes the click do
     * nothing.
     */
    private static class ClickableLinkSpan extends ClickableSpan {
        private SpanClickCallback callback;

        public ClickableLinkSpan(SpanClickCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(View view) {
            if (callback != null) {
                callback.onClicked(view);
            }
        }

        public interface SpanClickCallback {
            void onClicked(View view);
        }
    }

    private static void replyAgreement(AjaxCall call, Boolean agreed) {
        // Maps true to reply code 0 and false to reply code 1.
        PluginHelper.reply(!agreed ? 1:0,"", call);
    }

    /**
     * 设置并返回协议同意状态
     */
    public void agreed(JSONObject params, BaseActivity ui, AjaxCall ajaxCall) {
        // Without an "agreed" key the stored state is left alone. A non-boolean value reads as
        // false.
        if (params != null && params.has("agreed")) {
            PluginHelper.setAgreed(ui, params.optBoolean("agreed", false));
        }
        PluginHelper.reply(!PluginHelper.isAgreed(ui)?1:0, "", ajaxCall);
    }

    /**
     * 显示协议同意对话框
     */
    public void agreement(JSONObject params, BaseActivity ui, AjaxCall ajaxCall) {
        // A reply arrives only through the agree path, because disagreeing exits. If a dialog
        // already exists, showAgreement returns early and this call is not answered.
        showAgreement(ui, (agreed) -> {
            replyAgreement(ajaxCall, agreed);
        });
    }

    /**
     * 等待用户同意协议
     */
    public void onAgree(JSONObject params, BaseActivity ui, AjaxCall ajaxCall) {
        // When consent is already stored, the call is answered at once and any parked call is
        // dropped.
        if (PluginHelper.isAgreed(ui)) {
            pendingCallback = null;
            PluginHelper.reply(0, "", ajaxCall);
        } else {
            pendingCallback = ajaxCall;
        }
    }

    /**
     * 显示用户协议
     */
    public void userAgreement(JSONObject params, BaseActivity ui, AjaxCall ajaxCall) {
        showAgreementSheet(ui, true);
    }

    /**
     * 显示隐私政策
     */
    public void userPrivacy(JSONObject params, BaseActivity ui, AjaxCall ajaxCall) {
        showAgreementSheet(ui, false);
    }
}
