/*
 * Shows either a chosen web page or a caller-supplied URL in a full-screen WebView with JavaScript
 * and DOM storage turned on. onCreate shows a loading dialog, reads the "type" and "url" extras
 * and calls loadPage, which picks the address and installs ExWebViewClient. The chrome client
 * records the current URL and dismisses the dialog at 100 percent. onKeyDown passes that URL to
 * hasSameLastSegment to decide whether Back walks the WebView history. Downloads go to a PDF
 * viewer app or to PhoneUtils.openUrl.
 */
package ws.cysano.im.ui.messages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;

import resources.LayoutIds;
import resources.ViewIds;
import app.dialog2.TitleBarHelper;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;
import util.Tracer;
import ws.cysano.im.ui.view.BaseActivity;

public class WebViewExActivity extends BaseActivity {
    public WebView webView = null;
    public int type;
    /**
     * Address from the "url" extra: loadPage loads it for type 8, and hasSameLastSegment compares
     * the shown page against it.
     */
    public String url;
    public LoadingDialog loadingDialog;
    /**
     * Last URL reported by the progress callback; it is null until the first progress update
     * arrives.
     */
    public String currentUrl;
    
    @Override
    public void onStart() {
        super.onStart();
        // Same edge-to-edge white setup as the other web screens: content drawn behind the bars, a
        // white background and bar, and dark bar icons.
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
    
        // Even with JavaScript on, pages loaded from file URLs may not reach other file URLs or
        // any other origin.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Gives loaded pages Web Storage (localStorage and sessionStorage).
        webView.getSettings().setDomStorageEnabled(true);
    
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Refreshed on every progress event, so it follows redirects and followed links;
                // the Back check compares against this value.
                currentUrl = view.getUrl();
                // Progress may hit 100 several times; the isShowing check makes the repeats
                // harmless.
                if(newProgress == 100 && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Any URL containing ".pdf" anywhere, including its query, counts as a PDF; for
                // example, a link ending in report.pdf is opened with ACTION_VIEW and the
                // application/pdf type.
                if (url.contains(".pdf")) {
                    Uri pdfPath = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(pdfPath, "application/pdf");
                    // setFlags replaces any existing flags, so CLEAR_TOP is the only flag left on
                    // the intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
    
                        // When no installed app can view the PDF, the URL goes to
                        // PhoneUtils.openUrl instead.
                        Tracer.d("WebViewExActivity", "ex:" + e.getLocalizedMessage());
                        PhoneUtils.openUrl(url, WebViewExActivity.this);
                    } catch (Exception e) {
                        // Any other failure to start the viewer falls back in the same way.
                        PhoneUtils.openUrl(url, WebViewExActivity.this);
                        Tracer.d("WebViewExActivity", "other ex:" + e.getLocalizedMessage());
                    }
                } else {
                    // Downloads that are not PDFs are handed to PhoneUtils.openUrl rather than
                    // saved.
                    PhoneUtils.openUrl(url, WebViewExActivity.this);
                }
            }
        });
    
        Intent intent = getIntent();
        if(intent != null){
            // The extra must be a decimal integer string; if it is missing or not numeric,
            // parseInt throws.
            type = Integer.parseInt(intent.getStringExtra("type"));
            // This may be null, in which case type 8 loads nothing and hasSameLastSegment returns
            // false.
            url = intent.getStringExtra("url");
        }
        loadPage(type);
    }
    
    @Override
    public void onDestroy() {
        if(loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through history only when there is some and the shown page does not match the
        // requested one by last segment. Otherwise the key goes to default handling, so a user
        // back on the requested page leaves the screen even if history remains.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()
                && !hasSameLastSegment()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    // True when the page shown now has the same last path segment as the requested url
    public final boolean hasSameLastSegment(){
        // If either URL is empty the method returns false, so Back follows history whenever there
        // is any.
        if(StringHelper.isEmpty(currentUrl) || StringHelper.isEmpty(url)){
            return false;
        }
        
        Uri requestUri = Uri.parse(url);
        String requestLastSegment = requestUri.getLastPathSegment();
        
        Uri currentUri = Uri.parse(currentUrl);
        String currentLastSegment = currentUri.getLastPathSegment();
        
        // Only final path segments are compared; host, earlier segments, query and fragment are
        // ignored. For example, "/x/faq" and "/y/faq?q=1" both give "faq" and match. A requested
        // URL with no path segment never matches.
        if(requestLastSegment == null || !requestLastSegment.equals(currentLastSegment)){
            return false;
        }
        return true;
    }
    
    // Loads the page selected by the "type" extra; type 8 loads the "url" extra
    private void loadPage(int policyType) {
        // Cases 0 and 1 pick their address by isExCmnApp. Case 3 switches between privacy.html and
        // a PrivacyPolicy path. Case 4 loads the same terms path on both branches. Cases 2, 5 and
        // 6 load only when isExCmnApp is false, and case 7 loads an external site. Any other value
        // loads nothing and leaves the dialog showing.
        switch (policyType) {
            case 0:
                try {
                    if (PackageUtil.isExCmnApp(this)) {
                        webView.loadUrl("https://www.cysano.ws/terms.html");
                    } else {
                        webView.loadUrl("https://www.cysano.ws/tos");
                    }
                    
                    webView.setWebViewClient(new ExWebViewClient());
                } catch (Exception ex) {
                    // Failures are printed and swallowed, leaving the view blank.
                    ex.printStackTrace();
                }
                break;
            case 1:
                try {
                    if(PackageUtil.isExCmnApp(this)) {
                        webView.loadUrl("https://www.cysano.ws/privacy.html");
                    } else {
                        webView.loadUrl("https://www.cysano.ws/pp");
                    }
                    webView.setWebViewClient(new ExWebViewClient());
                } catch(Exception ex){
                    ex.printStackTrace();
                }
                break;
            case 2:
                try {
                    if (!PackageUtil.isExCmnApp(this)) {
                        webView.loadUrl("https://www.cysano.ws/faq");
                        webView.setWebViewClient(new ExWebViewClient());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 3:
                try {
                    if (PackageUtil.isExCmnApp(this)) {
                        webView.loadUrl("https://www.cysano.ws/privacy.html");
                    } else {
                        webView.loadUrl("https://www.cysano.ws/PrivacyPolicy");
                    }
                    webView.setWebViewClient(new ExWebViewClient());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 4:
                try {
                    if (PackageUtil.isExCmnApp(this)) {
                        webView.loadUrl("https://www.cysano.ws/terms");
                    } else {
                        webView.loadUrl("https://www.cysano.ws/terms");
                    }
                    webView.setWebViewClient(new ExWebViewClient());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 5:
                try {
                    if (!PackageUtil.isExCmnApp(this)) {
                        webView.loadUrl("https://www.cysano.ws/faq?scrollto=decoy");
                        webView.setWebViewClient(new ExWebViewClient());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 6:
                try {
                    if (!PackageUtil.isExCmnApp(this)) {
                        webView.loadUrl("https://www.cysano.ws");
                        webView.setWebViewClient(new ExWebViewClient());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 7:
                try {
                    webView.loadUrl("https://weixin.qq.com");
                    webView.setWebViewClient(new ExWebViewClient());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 8:
                try {
                    // An empty or null url skips both the load and the client setup.
                    if (!StringHelper.isEmpty(url)) {
                        webView.loadUrl(url);
                        webView.setWebViewClient(new ExWebViewClient());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Loading the URL itself and returning true keeps followed links inside this WebView.
     */
    public class ExWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
