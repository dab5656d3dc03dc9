/*
 * Shows two web views fed by the launching intent: the main one loads the "url" extra and keeps
 * ordinary links inside itself, while the second loads "url_t" and hands every link it is asked to
 * follow to another app through ACTION_VIEW. Layout, views and animations are all found by
 * resource name with getIdentifier at runtime. Each finished page in the main view hides the
 * progress bar and calls changeNaviBtn, which shows the back button and reweights the header panes
 * only while that view has history. Back presses and the back button walk that history, and the
 * close button ends the activity with a slide animation.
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
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TitleWebViewActivity extends Activity {
	private WebView    webView;
	private WebView    webview_t;
	private Button  btBack;
	private Button  btClose;
	private TextView txtTitle;
	private LinearLayout leftView;
	private LinearLayout rightView;
	private ProgressBar progress;
	private String mUrl;
	private String mUrl_t;	
	private String sTitle;
	private Context mContext;
	

	/**
	 * The back key only steps back through the main view's history and shows the progress bar
	 * until onPageFinished hides it; with no history the key is ignored and the activity stays
	 * open.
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

		setContentView(getResources().getIdentifier("title_activity_webview", "layout", getPackageName()));

		mContext = this;
		
		// Intent 값을 받는다.
		Intent it = getIntent();
		// The two URL extras feed the loads below: "url" goes to the main view and "url_t" to the
		// second one.
		mUrl_t 	 = it.getStringExtra("url_t");	
		mUrl 	 = it.getStringExtra("url");	
		sTitle = it.getStringExtra("title");	

		leftView  = (LinearLayout) findViewById(getResources().getIdentifier("wb_web_left", "id", getPackageName()));
		rightView = (LinearLayout) findViewById(getResources().getIdentifier("wb_web_right", "id", getPackageName()));
    	webView   = (WebView) findViewById(getResources().getIdentifier("wb_web", "id", getPackageName()));
    	WebSettings settings = webView.getSettings();
    	settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
    	settings.setUseWideViewPort(true);
    	// The load is requested before the client and the buttons are set up, but the client's
    	// callbacks, which touch progress and the buttons, arrive on the UI thread after onCreate
    	// has returned and those fields are assigned.
    	webViewLoad( true, mUrl );    	
    	webView.setWebViewClient(new MyWebViewClient());
    	webView.setVerticalScrollbarOverlay(true);
    	
    	webview_t = (WebView) findViewById(getResources().getIdentifier("wb_web_t", "id", getPackageName()));
    	WebSettings settings_t = webview_t.getSettings();
    	settings_t.setJavaScriptEnabled(true);
		settings_t.setBuiltInZoomControls(false);
    	settings_t.setUseWideViewPort(true);
    	webview_t.loadUrl( mUrl_t );
    	webview_t.setWebViewClient(new MyWebViewClient_t());  
    	webview_t.setVerticalScrollbarOverlay(true);    	
    	
    	btBack     = (Button)findViewById(getResources().getIdentifier("btn_back", "id", getPackageName()));
    	btClose    = (Button)findViewById(getResources().getIdentifier("btn_close", "id", getPackageName()));
    	txtTitle   = (TextView)findViewById(getResources().getIdentifier("txt_title", "id", getPackageName()));
    	progress   = (ProgressBar) findViewById(getResources().getIdentifier("progressBar_t", "id", getPackageName()));
    	btBack.setOnTouchListener(onTouchListener);
    	btBack.setVisibility(View.INVISIBLE);
    	btClose.setOnTouchListener(onTouchListener);
    	txtTitle.setText("新聞&活動"); 	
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
		// With history, the left pane is hidden and given weight 1.0 against 0.0 for the right, so
		// all spare width goes to the left slot; without history both get 0.5, so 200px of spare
		// width becomes 100px each.
		if( webView.canGoBack() ) {
			leftView.setVisibility(View.INVISIBLE);
			leftView.setLayoutParams(new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT, 1.0f));		
			rightView.setLayoutParams(new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT, 0.0f));		
			btBack.setVisibility(View.VISIBLE);
		}
		else {
			leftView.setVisibility(View.VISIBLE);
			leftView.setLayoutParams(new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT, 0.5f));		
			rightView.setLayoutParams(new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT, 0.5f));		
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
    		// Ids are compared with names resolved on every event, so btn_back acts on ACTION_UP
    		// and btn_close on ACTION_DOWN; returning true consumes the event so the button's own
    		// touch handling does not run.
    		int id = v.getId();
    		
    		//뒤로가기 버튼
    		if( event.getAction() == MotionEvent.ACTION_UP && id == getApplicationContext().getResources().getIdentifier("btn_back", "id", getApplicationContext().getPackageName()) ) {
    			
    			if( webView.canGoBack() )
    			{
    				webView.goBack();
    			}    			
    			return true;
    		}
    		//닫기버튼
    		else if( event.getAction() == MotionEvent.ACTION_DOWN && id == mContext.getResources().getIdentifier("btn_close", "id", mContext.getPackageName()) ){
    			progress.setVisibility(View.VISIBLE);
    			btClose.setVisibility(View.INVISIBLE);
    			// overridePendingTransition follows finish so the slide_hold and slide_down
    			// animations apply to this exit.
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
    		// Runs after every finished page, so the back button follows history after links,
    		// goBack and the first load.
    		changeNaviBtn();
    		progress.setVisibility(View.INVISIBLE);
    	}
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		if (url.toLowerCase().startsWith("market")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app takes the link; the page stays as it is.
				}
				return true;
			}  else {
				progress.setVisibility(View.VISIBLE);
				// Other URLs show the progress bar and fall to the default, which lets this view
				// load them itself.
				return super.shouldOverrideUrlLoading(view, url);
			}
    	}
    }
    
    private class MyWebViewClient_t extends WebViewClient{
    	@Override
    	public void onPageFinished(WebView view, String url) {		
    		super.onPageFinished(view, url); 		
    	}
    	
    	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {			
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app takes the link; the page stays as it is.
			}
    		// WebView를 생성하지 않고 강제로 Browser를 띄워줌
			return true;
		}
    }
}
