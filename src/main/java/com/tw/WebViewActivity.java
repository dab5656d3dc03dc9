/*
 * Shows one web view that loads the "url" extra under a header whose text comes from the "title"
 * extra. The view's client keeps ordinary links inside the view with the progress bar shown until
 * onPageFinished, hands URLs starting with "market" to another app in a new task, and after each
 * page toggles the back button by whether history exists. Back presses and the back button step
 * through that history, and the close button finishes with a slide animation.
 */
package com.tw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WebViewActivity extends Activity {
	private WebView    webView;
	private Button     btBack;
	private Button     btClose;
	private TextView   txtTitle;
	private ProgressBar progress;
	private String mUrl;
	private String sTitle;
	private Context mContext;
	
	/**
	 * With no history the back key is ignored and the activity stays open; otherwise the progress
	 * bar shows until the previous page finishes.
	 */
	@Override
	public void onBackPressed() {
		if( webView.canGoBack() ) {
			progress.setVisibility(View.VISIBLE);
			webView.goBack();
		}
	}
    /**
     * 웹을 초기화한다. 			
     */    
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This layout is paired with the _b ids looked up below; getIdentifier returns 0 for any
		// name missing from the package.
		setContentView(getResources().getIdentifier("activity_webview", "layout", getPackageName()));

		mContext = this;
		
		
		// Intent 값을 받는다.
		Intent it = getIntent();
		mUrl 	 = it.getStringExtra("url");	
		sTitle   = it.getStringExtra("title");	

    	webView   = (WebView) findViewById(getResources().getIdentifier("wb_web_b", "id", getPackageName()));
    	WebSettings settings = webView.getSettings();
    	settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
    	settings.setUseWideViewPort(true);
    	webViewLoad( true, mUrl );    	
    	webView.setWebViewClient(new MyWebViewClient());
    	webView.setVerticalScrollbarOverlay(true);
    	
    	btBack     = (Button)findViewById(getResources().getIdentifier("btn_back_b", "id", getPackageName()));
    	btClose    = (Button)findViewById(getResources().getIdentifier("btn_close_b", "id", getPackageName()));
    	txtTitle   = (TextView)findViewById(getResources().getIdentifier("txt_title_b", "id", getPackageName()));
    	progress   = (ProgressBar) findViewById(getResources().getIdentifier("progressBar_b", "id", getPackageName()));
    	btBack.setOnTouchListener(onTouchListener);
    	btBack.setVisibility(View.INVISIBLE);
    	btClose.setOnTouchListener(onTouchListener);
    	// The title extra must be present, since equals is called on it; the value "Account
    	// Transfer" is replaced by a fixed header text and any other value is shown as given.
    	if (sTitle.equals("Account Transfer")) {
    	 txtTitle.setText("帳號移轉");
    	} else {
    	 txtTitle.setText(sTitle); 	
    	}
    	
    	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * Webview를 reload 한다.
     */
    private void webViewLoad(boolean pBoolean, String pUrl) {
		webView.loadUrl(pUrl);
	}
    
    /**
     * 백버튼 처리를 위해 버튼 상태를 바꾼다.
     */
    private void changeNaviBtn() {
		// Only the back button's visibility changes here; no pane weights are adjusted as on the
		// titled screen.
		if( webView.canGoBack() ) {
			btBack.setVisibility(View.VISIBLE);
		}
		else {
			btBack.setVisibility(View.INVISIBLE);
		}
    }
    
    /**
     * 터치 이벤트를 받는다. 뒤로가기 , 닫기
     * 앱으로 연결된 화면의 네비게이션 바 닫기 처리
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {	
    	@Override
    	
    	public boolean onTouch(View v, MotionEvent event) {
    		// btn_back_b acts on ACTION_UP and btn_close_b on ACTION_DOWN; returning true consumes
    		// the event, and false leaves other touches to the button.
    		int id = v.getId();
    		
    		//뒤로가기 버튼
    		if( event.getAction() == MotionEvent.ACTION_UP && id == getApplicationContext().getResources().getIdentifier("btn_back_b", "id", getApplicationContext().getPackageName()) ) {
    			if( webView.canGoBack() )
    			{
    				webView.goBack();
    			}    			
    			return true;
    		}
    		//닫기버튼
    		else if( event.getAction() == MotionEvent.ACTION_DOWN && id == mContext.getResources().getIdentifier("btn_close_b", "id", mContext.getPackageName()) ){
    			progress.setVisibility(View.VISIBLE);
    			btClose.setVisibility(View.INVISIBLE);
    			// finish comes first so overridePendingTransition applies the slide animations to
    			// this exit.
    			finish();
    			overridePendingTransition(getResources().getIdentifier("slide_hold", "anim", mContext.getPackageName()) ,getResources().getIdentifier("slide_down", "anim", mContext.getPackageName()) );  
    			return true;
    		}
    		return false;
    	}
    };
    
    private class MyWebViewClient extends WebViewClient{
    	@Override
    	public void onPageFinished(WebView view, String url) {		
    		super.onPageFinished(view, url);
    		changeNaviBtn();
    		progress.setVisibility(View.INVISIBLE);
    	}
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		if (url.toLowerCase().startsWith("market")) 
    		{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app takes the link; the page stays as it is.
				}
				return true;
			}
    		else
    		{
    			progress.setVisibility(View.VISIBLE);
    			// Other URLs show the progress bar and use the default, which loads them in this
    			// view.
    			return super.shouldOverrideUrlLoading(view, url);
    		}
    	}
    }
}
