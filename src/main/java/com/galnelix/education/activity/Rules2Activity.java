/*
 * Shows a terms page in a WebView, loaded through gotoPage when the activity is created. files and
 * resIds are parallel arrays. When the WebView is about to load a URL containing one of the file
 * names, the matching id becomes currentPage and gotoPage runs again. The Back key uses
 * currentPage to either return to the first entry or close the activity.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.education.phone.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Rules2Activity extends Activity {
	WebView webView;
	/**
	 * files[i] pairs with resIds[i], so both arrays must keep the same length and order.
	 */
	private final String[] files = { "rule_text2.html" };
	private final int[] resIds = { R.raw.rule_text2 };
	private final String mimeType = "text/html";
	private final String encoding = "utf-8";
	private int currentPage = resIds[0];
    private WebView mWebView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rule_view);
		webView = (WebView) findViewById(R.id.webview);
		webView.setFocusableInTouchMode(true);
		webView.setWebViewClient(new WebViewClient() {  
          public boolean shouldOverrideUrlLoading(WebView view, String url) {  
              for (int i = 0 ; i < files.length; i++) {  
                  if (url.contains(files[i])) {  
                  		currentPage = resIds[i];
                      gotoPage(resIds[i]);  
                      break;  
                  }  
              }  
              // The superclass result lets the WebView go on loading the URL itself.
              return super.shouldOverrideUrlLoading(view, url); 
          }  
        }); 
        gotoPage(resIds[0]);  
	}

	private boolean gotoPage(int resId) {
		// Clearing history and cache first means every load starts with no back stack and no
		// cached copy.
		webView.clearHistory();   
	    webView.clearCache(true);     
	    webView.loadUrl("http://www.learning-site.example/index/declares");
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (currentPage != resIds[0]) {
				currentPage = resIds[0];
				gotoPage(resIds[0]);
			} else {
				finish();
			}
			// A back key-down is always consumed here; other keys return false and are left
			// unhandled.
			return true;
		}
		return false;
	}

	/**
	 * Lines are trimmed and joined with no separator; on an IOException the text read so far is
	 * returned.
	 */
	private String loadResToString(int resId) {
		StringBuffer content = new StringBuffer();
		try {
			InputStream in = getResources().openRawResource(resId);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				content.append(line);
			}
		} catch (IOException e) {
		}
		return content.toString();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}
}
