/*
 * Runs the payment page for a package chosen in UpgradeActivity inside a WebView that stays hidden
 * behind a loading dialog. loadPage first stores the token cookie, then posts the "pkg" extra to
 * the bill page with JavaScript and the "local_obj" bridge enabled. When a page whose URL contains
 * "paypal" finishes, injected script sends its body HTML to showSource. Unless that HTML contains
 * "android holder", showSource posts to the handler, which closes the dialog and shows the WebView
 * on the main thread. Load errors reload the page up to three times before the screen closes.
 */
package com.selrilio.summer;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.SimpleDialog;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;

public class UpgradeWebActivity extends AppCompatActivity {
    private WebView webView;//show web data
    /**
     * Counts reloads after load errors; nothing resets it when a load succeeds.
     */
    private int retryCount = 0;
    private Dialog loadingDlg;
    /**
     * Created in onCreate on the main thread, so messages sent from the JavaScript bridge are
     * handled there.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_web);
        webView = (WebView) findViewById(R.id.web_upgrade);
        loadingDlg = SimpleDialog.instance().loading(this);
        handler = new MyHandler();
        loadPage();
    }

    private void loadPage() {
        String url = ServerCache.web_root + "home/bill.jsp";
        // Built by UpgradeActivity as months|type|uid.
        String pkg = getIntent().getStringExtra("pkg");
        // The token cookie is set before posting so the first request carries it.
        synCookies(url);
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later, lets the page load http resources inside an https page.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        // The package string goes in the POST body as "args".
        webView.postUrl(url, ("args=" + pkg).getBytes());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded in this WebView instead of being handed to another
                // app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // Only pages whose URL contains "paypal" are checked; the script sends the
                    // body HTML to InJavaScriptLocalObj.showSource.
                    if (url.contains("paypal")) {
                        view.loadUrl("javascript:window.local_obj.showSource(document.body.innerHTML);");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                try {
                    Util4Logger.printWithTime("pay*************************网络异常:" + error);
                    // The first error reloads at once; the second and third wait 3 seconds on this
                    // callback's thread before reloading. The fourth closes the dialog, shows the
                    // network error and finishes the screen.
                    if (retryCount < 3) {
                        if (retryCount > 0) Thread.sleep(3000);
                        loadPage();
                        retryCount++;
                    } else {
                        loadingDlg.cancel();
                        Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onReceivedError(view, request, error);
            }
        });
    }

    /**
     * 同步浏览器Cookies
     *
     * @param url 请求
     */
    public void synCookies(String url) {
        // Clears session cookies, then sets "tok=<cached token>" for the url and syncs, so the
        // bill page request carries the token.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();//移除
        String oldCookie = "tok=" + AppCache.readCache(this, "tok");
        cookieManager.setCookie(url, oldCookie);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Registered as "local_obj"; showSource runs on a WebView background thread, so it only
     * signals the handler rather than touching views.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            // While the body still contains "android holder", the dialog stays up and the WebView
            // keeps the visibility the layout gives it.
            if (!html.contains("android holder")) {
                handler.sendEmptyMessage(0);
            }
        }
    }

    private class MyHandler extends Handler {
        /**
         * Every message does the same thing: close the loading dialog and reveal the page.
         */
        public void handleMessage(Message msg) {
            loadingDlg.cancel();
            webView.setVisibility(View.VISIBLE);
        }
    }
}
