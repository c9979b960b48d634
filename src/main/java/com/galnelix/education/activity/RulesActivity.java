/*
 * User agreement screen: a WebView shows a web page loaded by gotoPage at start-up. A
 * WebViewClient matches each requested URL against the names in files, stores the paired resource
 * id in currentPage and reloads through gotoPage. onKeyDown reads currentPage to decide whether
 * Back goes to the first page or closes the screen.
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

/**
 * 用户协议
 * 
 */
public class RulesActivity extends Activity {
	WebView webView;

	/**
	 * Parallel to resIds by index: a URL containing files[i] selects resIds[i].
	 */
	private final String[] files = { "rule_text1.html" };
	private final int[] resIds = { R.raw.rule_text1 };
	private final String mimeType = "text/html";
	private final String encoding = "utf-8";
	/**
	 * Starts at resIds[0]; while it equals resIds[0], Back closes the screen.
	 */
	private int currentPage = resIds[0];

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
              // Returning the superclass result lets the WebView carry on with the requested URL.
              return super.shouldOverrideUrlLoading(view, url); 
          }  
        }); 
        gotoPage(resIds[0]);  
	}

	private boolean gotoPage(int resId) {
	    // History and cache, including disk files, are cleared before each load.
	    webView.clearHistory();   
	    webView.clearCache(true);     
	    webView.loadUrl("http://www.learning-site.example/index/protocal");
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down of Back is handled and consumed; anything else returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (currentPage != resIds[0]) {
				currentPage = resIds[0];
				gotoPage(resIds[0]);
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads a raw resource line by line, trims each line and concatenates them; an IOException
	 * ends reading and returns what was gathered, possibly an empty string.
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
