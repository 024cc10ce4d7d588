/*
 * Shows one of a fixed set of web pages in a full-screen WebView on a plain Activity, picked by
 * the intent's "type" extra. onCreate shows a loading dialog, sets up the WebView, parses the
 * extra and calls loadPage. loadPage loads a fixed URL with no package check and installs
 * GdprWebViewClient. This screen sets no chrome client: the dialog closes when a page finishes or
 * a link is followed, and onDestroy closes it if it is still shown.
 */
package ws.cysano.im.ui.messages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;

import resources.LayoutIds;
import resources.ViewIds;
import app.dialog2.TitleBarHelper;
import app.util.LoadingDialog;

public class WebViewGdprActivity extends Activity {
    public WebView webView = null;
    /**
     * Stays 0 when there is no intent, which loads the terms page.
     */
    public int type;
    /**
     * Read by GdprWebViewClient and onDestroy, so onCreate must create it before any page loads.
     */
    public LoadingDialog loadingDialog;
    @Override
    public void onStart() {
        super.onStart();
        // Content is drawn behind the system bars on a white background, with a white status bar
        // and dark icons.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View fullScreenView = findViewById(android.R.id.content);
        fullScreenView.setBackgroundColor(0xffffffff);
        TitleBarHelper.applyTo(fullScreenView, true, true);
        getWindow().setStatusBarColor(0xffffffff);

        WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
        ).setAppearanceLightStatusBars(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because feature requests are rejected once content
        // exists.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.webViewLayout);
        
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        
        webView = (WebView) findViewById(ViewIds.webViewId);
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        // Pages loaded from file URLs may not read other file URLs or other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        
        Intent intent = getIntent();
        if(intent != null){
            // The extra must be a decimal integer string; if it is missing or not numeric,
            // parseInt throws.
            type = Integer.parseInt(intent.getStringExtra("type"));
        }
        loadPage(type);
    }
    
    @Override
    public void onDestroy() {
        // Covers the case where no page finished loading before the activity ends.
        if(loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    // Loads the page selected by the "type" extra of the starting intent
    public final void loadPage(int policyType) {
        // Cases 0 and 4 load the terms page, 1 and 3 the privacy page, and 2 and 5 the FAQ, with 5
        // adding a scroll query. Case 6 loads the site root and 7 an external site. Any other
        // value loads nothing, so no page finishes and the dialog stays until onDestroy.
        switch (policyType) {
            case 0:
                try {
                    webView.loadUrl("https://www.cysano.ws/tos");
                    webView.setWebViewClient(new GdprWebViewClient());
                } catch (Exception ex) {
                    // Failures are printed and swallowed, leaving the view blank.
                    ex.printStackTrace();
                }
                break;
            case 1:
                try {
                    webView.loadUrl("https://www.cysano.ws/pp");
                    webView.setWebViewClient(new GdprWebViewClient());
                } catch(Exception ex){
                    ex.printStackTrace();
                }
                break;
            case 2:
                try {
                    webView.loadUrl("https://www.cysano.ws/faq");
                    webView.setWebViewClient(new GdprWebViewClient());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 3:
                try {
                    webView.loadUrl("https://www.cysano.ws/pp");
                    webView.setWebViewClient(new GdprWebViewClient());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 4:
                try {
                    webView.loadUrl("https://www.cysano.ws/tos");
                    webView.setWebViewClient(new GdprWebViewClient());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 5:
                try {
                    webView.loadUrl("https://www.cysano.ws/faq?scrollto=decoy");
                    webView.setWebViewClient(new GdprWebViewClient());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 6:
                try {
                    webView.loadUrl("https://www.cysano.ws");
                    webView.setWebViewClient(new GdprWebViewClient());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 7:
                try {
                    webView.loadUrl("https://weixin.qq.com");
                    webView.setWebViewClient(new GdprWebViewClient());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    public class GdprWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The dialog is dismissed as soon as a link is followed, before the new page has
            // finished loading.
            view.loadUrl(url);
            if(loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        }
    }
}
