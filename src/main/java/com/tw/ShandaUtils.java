/*
 * Gives the native game layer one static entry point into the Android `Application` instance held
 * in `app`. Nearly every method forwards a call to `app` and passes back its result. UI work is
 * posted to the main looper through `handler` and runs while holding `synObj`, sometimes after a
 * hop through a short-lived helper thread. The `native` methods run the other way, carrying login,
 * purchase, social and device results into the native library. `app` must be assigned before any
 * method here runs, because each forwarding call dereferences it.
 */
package com.tw;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.tw.miletec.Application;

public class ShandaUtils {
	/**
	 * Log tag passed to every `RLog.d` call in this class.
	 */
	public static String TAG = "RO ShandaUtils";	
	/**
	 * Assigned from outside this class and never null-checked here, so a call made before
	 * assignment throws a `NullPointerException`.
	 */
	public static Application app;
	/**
	 * Bound to the main looper, so each posted runnable runs on the UI thread, in the order it was
	 * posted.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One `Toast` shared by both `showMessage` overloads, so a new message replaces the one on
	 * screen instead of stacking. It is read and written only inside main-thread runnables that
	 * hold `synObj`.
	 */
	static Toast toast = null;
	/**
	 * Lock taken by every runnable this class posts to `handler`, so those UI calls never overlap.
	 */
	static Object synObj = new Object();

	/**
	 * Bodies live in the loaded native library. No method in this class calls them.
	 */
	public static native void nativeGooglePlusLogin(String accountId, String autoToken);
	public static native void nativeLoginFalse();
	public static native void nativeLoginFail();

	public static native void nativeFacebookFriendsResult(String facebookIDs);
	public static native void nativeFacebookFriendsFeedResult(String result);
	public static native void nativeFacebookApprequestResult(String requestId, String result);

	public static native void nativeGPlusLoginSuccess(String accountId);
	public static native void nativeGPlusIAPSuccess(String productId, String purchaseData);

	public static native void nativeSendDeviceInfo(String androidId, String brand, String model);
	public static native void nativeSupportHardwareKey(String key);

	public static native void nativeResultTerm(String key);
	
	public static native void saveLocalChecksum();
	public static native void nativeFortumoIAPSuccess(String service, String billingId, String cuid);


	public static int isAccountTransfer()
	{
		// A missing key yields the default 0, so an install that has never saved a value reports
		// 0.
		SharedPreferences pref = app.getSharedPreferences("ACCOUNT_TRANSFER", Context.MODE_PRIVATE);
		int temp=pref.getInt("account_transfer", 0);
		Log.d("RO","RO isAccountTransfer "+ temp);
		return temp;
	}
	
	public static void SaveAccountTransfer(final int val)	
	{
		// The write is queued through `app.runOnUiThread` rather than done inline. A call to
		// `isAccountTransfer` made right after this may still read the old value if the runnable
		// has not run yet.
		app.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				SharedPreferences pref = app.getSharedPreferences("ACCOUNT_TRANSFER", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("account_transfer", val);
				// `commit` writes synchronously on the UI thread. Its boolean success result is
				// ignored.
				editor.commit();
				Log.d("RO","RO saveAccountTransfer "+ val);		
				
			}
		});
		
	}
	
	public static void showAccountTransferFail()
	{
		app.showAccountTransferFail();
	}
	
	public static void showAccountTransferFail2()
	{
		
		app.showAccountTransferFail2();
		
	}
	
	public static void showAccountTransferFail3()
	{
		app.showAccountTransferFail3();		
	}
	
	public static void showAccountTransferFail4()
	{
		app.showAccountTransferFail4();		
	}
	
	public static void createDir(String path) {
		app.createDir(path);
	}
	
	public static String StoragePath() {
		return app.StoragePath();
	}
	
	public static String StorageFilename() {
		return app.StorageFilename();
	}
	
	public static boolean DownloadStatus() {
		return app.DownloadStatus();
	}
	
	public static void LaunchCS() {
		app.cb_LaunchCS();
	}
	
	public static void LaunchBBS() {
		app.cb_LaunchBBS();
	}
	
	/**
	 * Returns the int from `cb_IsLogin` unchanged; no mapping happens here.
	 */
	public static int GPlusIsLogin() {
		RLog.d(TAG, "GPlusIsLogin()");
		return app.cb_IsLogin();
	}
	
	public static void GPlusLogin() {
		RLog.d(TAG, "GPlusLogin()");
		Log.d("RO","GPlusLogin()");		
		app.cb_DoLogin();
	}
	
	public static void GPlusChangeAccount() {
		RLog.d(TAG, "GPlusChangeAccount()");
		app.cb_ChangeAccount();
	}
	public static void GPlusSignout() {
		RLog.d(TAG, "GPlusChangeAccount()");
		app.cb_Signout();
	}
	public static void googlePlusLogout() {
		RLog.d(TAG, "googlePlusLogout()");
		app.googlePlusLogout();
	}
	public static void FacebookRefreshToken() {
		// The helper thread does nothing except post to the main handler, so the refresh itself
		// runs on the UI thread under `synObj`. Where it lands relative to other posts depends on
		// when that thread gets scheduled.
		new Thread(new Runnable() {
			public void run() {
				 handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
				app.cb_FacebookRefreshToken();
						}
					}
				});
			}
	    }).start();		
	}
	
	public static int FacebookSession() {
		RLog.d(TAG, "FacebookSession()");

		return app.cb_FacebookSession();
	}
	
	public static void GPlusDoProcessIAP(String cbURL, int rates, int gCoins) {
		RLog.d(TAG, "GPlusDoProcessIAP()");
		app.cb_DoProcessIAP(cbURL, rates, gCoins);
	}
	
	public static int GPlusIsProcessIAP() {		
		// Maps the boolean to an int: 1 for true, 0 for false.
		return (app.cb_IsDoProcessIAP() ? 1 : 0);
	}
	
	/**
	 * Only logs; it triggers no install.
	 */
	public static void InstallLastestVersion() {
		RLog.d(TAG, "InstallLastestVersion()");
	}
	
	public static int GetNetworkStatus() {
		return app.cb_GetNetworkStatus();
	}
	
	public static String GetGameServerIP() {
		return app.cb_GetGameServerIP();
	}
	
	public static void ExitGame() {
		app.exitGame();

	}
	
	public static void SupportHardwareKey(int type) {
		app.SupportHardwareKey(type);
    }
	
	public static void StartMusic(int idx) {
		app.cb_StartMusic(idx);
	}
	
	public static void StopMusic() {
		app.cb_StopMusic();
	}
	
	public static int GetIsFullScreenIME() {
		return app.cb_GetIsFullScreenIME();
	}
	
	public static void showMessage(final String msg)
	{
		// Both one-argument overloads default the duration to `Toast.LENGTH_SHORT`.
		showMessage(msg, Toast.LENGTH_SHORT);
	}
	
	public static void showMessage(final int msg)
	{		
		showMessage(msg, Toast.LENGTH_SHORT);
	}

	public static void showMessage(final String msg, final int len)
	{		
		// The toast work is posted to the main handler, so the shared `toast` is created and
		// changed only on the UI thread, whatever thread calls this.
		new Thread(new Runnable() {
			public void run() {
				 handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
							if (toast != null) {
								// Cancelling first lets the shared toast be reused at once. For
								// example, calls with "A" then "B" cancel "A", set the text to "B"
								// and show it, so only the latest text stays visible.
								toast.cancel();
								toast.setText(msg);
								toast.setDuration(len);
						    } else {
						    	// Runs on the first call only. The application context is used so
						    	// the toast is not tied to a single screen.
						    	toast = Toast.makeText(app.getApplicationContext(), msg, len);
						    }
							toast.show();
						}
					}
				});
			}
	    }).start();
	}
	
	/**
	 * The int is passed to the `setText(int)` and `makeText(Context, int, int)` overloads, which
	 * treat it as a string resource id, not as text.
	 */
	public static void showMessage(final int msg, final int len)
	{
		new Thread(new Runnable() {
			public void run() {
				 handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
							if (toast != null) {
								toast.cancel();
								toast.setText(msg);
								toast.setDuration(len);
						    } else {
						    	toast = Toast.makeText(app.getApplicationContext(), msg, len);
						    }
							toast.show();
						}
					}
				});
			}
	    }).start();
	}
	
	public static void linkDeveloper(int flag)
	{
		app.linkDeveloper(flag);
	}
	
	public static void linkFaceBook2(int flag)
	{
		app.linkFaceBook2(flag);
	}
	
	public static void linkUpdatePage2()
	{
		app.linkUpdatePage2();
	}
	
	public static void linkUpdatePageAmazon()
	{
		app.linkUpdatePageAmazon();
	}
	
	public static void linkUpdatePageFortumo()
	{
		app.linkUpdatePageFortumo();
	}
	
	public static void linkReviewPage()
	{
		app.linkReviewPage();
	}
	
	
	public static void linkPrivacyPolicy()
	{
		app.linkPrivacyPolicy();
	}
	
	public static void linkTermsAddress()
	{
		app.linkTermsAddress();
	}
	
	public static void progressStart() {
		// Posted straight from the caller's thread, with no helper thread.
		handler.post(new Runnable() {
			public void run() {
				synchronized (synObj) {
					app.progressStart();
				}
			}
		});
	}

	
	/**
	 * Posted the same way as progressStart, straight from the caller's thread, so a start and end
	 * sent in quick succession run in the order they were called.
	 */
	public static void progressEnd() {
		handler.post(new Runnable() {
			public void run() {
				synchronized (synObj) {
					app.progressEnd();
				}
			}
		});
	}
	
	public static void aAgreeTerm(final int page)
	{
		
		// Uses the same helper-thread-then-post pattern, so `page` reaches `app.aAgreeTerm` on the
		// UI thread under `synObj`.
		new Thread(new Runnable() {
			public void run() {
				 handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
							app.aAgreeTerm(page);
						}
					}
				});
			}
	    }).start();
	}//aAgreeTerm
	//===== Facebook begin 
	public static void apprequest() {
		new Thread(new Runnable() {
			public void run() {
				 handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
	app.apprequest();
						}
					}
				});
			}
	    }).start();
		
	} 
	
	/**
	 * `id` and `msg` are captured as finals and passed unchanged to `app.feed` on the UI thread.
	 */
	public static void feed(final String id, final String msg) {
		new Thread(new Runnable() {
			public void run() {
				 handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
	app.feed(id, msg);
						}
					}
				});
			}
	    }).start();
	}
	public static void friends(final String id) {
		new Thread(new Runnable() {
			public void run() {
				 handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
	app.friends(id);
						}
					}
				});
			}
	    }).start();
	}
	/**
	 * `sname` and `cname` are forwarded in the same order to `app.friendslist`.
	 */
	public static void friendslist(final String sname,final String cname) {
		new Thread(new Runnable() {
			public void run() {
				 handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
	app.friendslist(sname,cname);
						}
					}
				});
			}
	    }).start();
	} 
	
	public static void friendsfeed(final String id,final String server_name,final String character_name) {
		new Thread(new Runnable() {
			public void run() {
				 handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
	app.friendsfeed(id, server_name, character_name);
						}
				    }
				});
			}
	    }).start();
	}

	/**
	 * Forwards to the method of the same spelling on `app`.
	 */
	public static void googlePlusLongin(){
		app.googlePlusLongin();
	}
	public static void setFacebook(){
		app.setFacebook();
	}
	public static void setGoogle(){
		app.setGoogle();
	}
	public static void loadGoogleFriendList(){
		app.loadGoogleFriendList();
	}
	public static void googleSharing(){
		app.googleSharing();
	}
	public static void loadedLoginData() {
		app.loadedLoginData();
	}
	public static void SendDeviceInfo(){
		app.cb_SendDeviceInfo();
	}
	
	public static void SendTraktum(){
		app.cb_SendTraktum();
	}
	
	
	//======== Cheating Logic begin 	
	public static void DetectedBlueStacks(){
		app.DetectedBlueStacks();
	}
	
	public static void DetectedGenyMotion(){
		app.DetectedGenyMotion();
	}
	
	public static void DetectedRunningApp(){
		app.DetectedRunningApp();
	}
	
	/**
	 * Returns `app.CheckCheating()` directly; no result is cached here.
	 */
	public static boolean CheckCheating(){
		return app.CheckCheating();
	}
	/**
	 * Delegates to `checkRootingDevice`, whose name differs only in the case of its first letter.
	 */
	public static boolean CheckRootingDevice() {
		return app.checkRootingDevice();
	}
	//======= End
	public static void neoBannerView() {
		// Each call starts its own helper thread before posting. A show followed at once by a
		// remove is therefore not guaranteed to reach the handler in call order.
		new Thread(new Runnable() {
			public void run() {
				 handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
							app.neoBannerView();
						}
				    }
				});
			}
	    }).start();
	}
	
	/**
	 * Uses the same posting pattern as `neoBannerView`, so the removal also runs on the UI thread
	 * under `synObj`.
	 */
	public static void neoBannerViewRemove() {
		new Thread(new Runnable() {
			public void run() {
				 handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
							app.neoBannerViewRemove();
						}
				    }
				});
			}
	    }).start();
	}
	public static void CALL_TERM(int istatus)
	{
		app.CALL_TERM(istatus);
	}
	
	public static void linkAgreeTerm(int page)
	{
		// Forwards to `linkAGREETERM`, whose name differs in case from this method's.
		app.linkAGREETERM(page);
	}		
	
	public static void setGCMSTATUS(final int istatus)
	{
		app.setGCMSTATUS(istatus);
	}	
	/**
	 * The values are stored by `app`; `getAutoHp` and `getAutoSp` below read them back through
	 * `app`.
	 */
	public static void setAutoHpSp(int hp,int sp){
		app.setAutoHpSp(hp,sp);
	}	
	public static int getAutoHp()
	{
		return app.getAutoHp();
	}		
	public static int getAutoSp()
	{
		return app.getAutoSp();
	}	
	public static void PageEvent(String title,String url)
	{
		// Opens `app.startWebView` with the given title and url; `TitlePageEvent` uses
		// `startTitleWebView` instead.
		app.startWebView(title,url);
	}
	public static void TitlePageEvent(String title,String url)
	{
		app.startTitleWebView(title,url);
	}
	public static boolean SendLineShareMsg(String msg)
	{
		// Returns whatever `app.sendLineShareMsg` reports for the message.
		return app.sendLineShareMsg(msg);
	}
	public static String GCMREGID()
	{
		return app.GCMREGID();
	}	
	public static void IsIndonesia()
	{
		// Returns nothing, so any result of `app.IsIndonesia()` is not passed back to the caller.
		app.IsIndonesia();
	}	
}//end class
