/*
 * Shows one RSS article link from the intent extras in a WebView with JavaScript on and the title
 * in the header. A progress bar tracks page loading, and a custom WebViewClient blocks ad requests
 * and keeps every link inside this view. The back key moves through the WebView's history before
 * it closes the screen.
 */
package ws.cysano.im.ui.cmn;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import adblock.AdBlocker;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.ui.view.CmnBaseActivity;

public class RssNewsDetailActivity extends CmnBaseActivity implements View.OnClickListener{
	public String link = null;
	public String title = null;
	/**新闻内容*/
	public WebView webView = null;
	/**标题*/
    public TextView titleView = null;
    /**右侧关闭按钮*/
    public Button closeButton = null;
    /**加载进度条*/
    public ProgressBar progressBar = null;
    
	private void initViews(){
		Intent i = getIntent();
		link = i.getStringExtra("link");
		title = i.getStringExtra("title");
		
		webView = (WebView) findViewById(ResourceIds2.rss_detail_webview);
		titleView = (TextView) findViewById(ResourceIds2.rss_detail_title_text);
		closeButton = (Button) findViewById(ResourceIds2.rss_detail_close_btn);
		progressBar = (ProgressBar) findViewById(ResourceIds2.rss_detail_progress);
		
    	int width = getWindowManager().getDefaultDisplay().getWidth();
    	// Limits the title to half the screen width in pixels, for example 1080 becomes 540.
    	titleView.setWidth(width>>1);
    	titleView.setText(title);
    	
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(link);
		webView.setWebViewClient(new AdFilterWebViewClient());
		webView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Hidden at 100 percent and shown again by any lower value, such as the start of a
				// new navigation.
				if(newProgress == 100){
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					if(View.INVISIBLE == progressBar.getVisibility())
						progressBar.setVisibility(View.VISIBLE);
				}	
			};
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and initViews needs the content
		// view in place for findViewById.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(ResourceIdsGroupG.rss_news_detail);
		
		initViews();
		
		closeButton.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Each back press steps back one page; only when there is no history left does the default
    	// handling close the screen.
    	if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {  
            webView.goBack(); 
            return true;  
    	}
    	return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public void onResume() {
    	super.onResume();
		if (webView != null){
			webView.onResume();
		}
    }

    @Override
    public void onPause() {
    	super.onPause();
		if (webView != null){
			webView.onPause();
		}
    }
    
    
    private class AdFilterWebViewClient extends WebViewClient {
    	
    	/**
    	 * Stores the ad decision for each URL, so AdBlocker.isAdUrl runs once per URL; it is a
    	 * concurrent map because WebView calls shouldInterceptRequest off the UI thread.
    	 */
    	private Map<String,Boolean> adCache = new ConcurrentHashMap<String,Boolean>();
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                String url) {
        	Log.i("url", "****=" + url);
        	boolean ad;
        	if (!adCache.containsKey(url)) {
        		ad = AdBlocker.isAdUrl(url);
        		Log.i("url", "ad = " + ad);
        		adCache.put(url, ad);
        	} else {
        		ad = adCache.get(url);
        	}
        	// An ad URL gets AdBlocker's empty response instead of its content; anything else
        	// loads normally.
        	return ad ? AdBlocker.emptyResponse() : super
                    .shouldInterceptRequest(view, url);
        }
        
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("webview", "********:"+url);
			// Loads each clicked link in this same WebView and returns true, so no other app is
			// asked to open it.
			view.loadUrl(url);
			return true;
		};
		
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			// Returning true tells the WebView not to process key events itself, which leaves them
			// to the activity's onKeyDown.
			return true;
		}
    }

	@Override
	public void onClick(View v) {
		if(v == closeButton){
			this.finish();
		}
	}
}
