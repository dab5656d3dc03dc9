/*
 * Hosts the native game. onCreate stores the activity in ShandaUtils.app, loads the game library,
 * and registers the push-message and payment-status receivers that onDestroy unregisters. The
 * engine calls the public methods to show notices, open pages and term dialogs, report device
 * state, sign in, post to social networks and buy coins. Some calls set state that later calls
 * read: SupportHardwareKey routes keys to the engine, IsIndonesia sends purchases to MpActivity,
 * and mIAPRunning allows one purchase at a time until onActivityResult or the billing runnable
 * clears it.
 */
package com.tw.miletec;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ToggleButton;
import android.widget.TextView;

import com.dalvoza.mq.ADView;
import com.tw.RLog;
import com.tw.ShandaUtils;
import com.tw.TitleWebViewActivity;
import com.tw.WebViewActivity;

import mobilepay.MpActivity;
import mp.MpUtils;
import mp.lib.model.Payment;

import org.cocos2dx.lib.iAudioManager;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import stubs.Billing;
import stubs.Facebook;
import stubs.GoogleSignIn;
import stubs.Push;
import stubs.Tracking;

/**
 * The launcher activity: the native game calls it through ShandaUtils and gets its results back
 * through ShandaUtils' native methods.
 */
public class Application extends Activity {
	static final String TAG = "RO Application";

	/**
	 * Raw term texts by page. aAgreeTerm shows two consecutive entries, so with five entries a
	 * page index is clamped to the range 0 to 3.
	 */
	private static final int[] TERMS = { R.raw.terms1, R.raw.terms2, R.raw.terms3, R.raw.terms4, R.raw.terms5 };
	/**
	 * checkRootingDevice reports a rooted device when a file exists at any of these paths.
	 */
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
			"/data/local/xbin/su", "/data/local/bin/su", "/data/local/su" };

	private static final int REQUEST_MOBILE_PAY = 1;

	/**
	 * Set by SupportHardwareKey. While it is true, onKeyDown consumes every key, back included,
	 * and sends the key's code to the engine.
	 */
	private boolean mHardwareKey = false;
	/**
	 * Guards cb_DoProcessIAP so that only one purchase runs at a time. onActivityResult clears it
	 * for the mobile-pay route, and the posted billing runnable clears it for the other route.
	 */
	private boolean mIAPRunning = false;
	/**
	 * Only ever set to true, by IsIndonesia; from then on purchases go through MpActivity.
	 */
	private boolean mIndonesia = false;
	/**
	 * Grows by one for each push message shown while registered, and sets the app badge to the new
	 * count.
	 */
	private int mBadgeCount = 0;

	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows each push message broadcast as a dialog titled with the app name.
			GCMCommonUtilities.createDialog(Application.this, getString(R.string.app_name),
					intent.getStringExtra(GCMCommonUtilities.EXTRA_MESSAGE)).show();
		}
	};

	private final BroadcastReceiver mPaymentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The payment-status broadcast is only logged; the engine learns of mobile payments
			// through onActivityResult.
			RLog.d(TAG, "payment status " + intent.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0) + " for "
					+ intent.getStringExtra(MpActivity.RESULT_PRODUCT_NAME));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raglayout);
		// Set before the game library loads, so ShandaUtils.app already points at this activity
		// when native code starts.
		ShandaUtils.app = this;
		System.loadLibrary("game");
		IntentFilter filter = new IntentFilter(GCMCommonUtilities.DISPLAY_MESSAGE_ACTION);
		IntentFilter payments = new IntentFilter(Payment.ACTION_PAYMENT_STATUS);
		// From Android 13, dynamic receivers must state whether they are exported, and both are
		// registered as not exported. The payment receiver only accepts broadcasts from senders
		// holding the permission that MpUtils.permission returns.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			registerReceiver(mPaymentReceiver, payments, MpUtils.permission(this), null, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mMessageReceiver, filter);
			registerReceiver(mPaymentReceiver, payments, MpUtils.permission(this), null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		iAudioManager.getInstance(this).pauseMusic();
	}

	@Override
	protected void onResume() {
		super.onResume();
		iAudioManager.getInstance(this).resumeMusic();
	}

	@Override
	protected void onDestroy() {
		// Unregisters both receivers registered in onCreate; unregisterReceiver throws for a
		// receiver that is not registered.
		unregisterReceiver(mMessageReceiver);
		unregisterReceiver(mPaymentReceiver);
		super.onDestroy();
	}

	/** A regional purchase reaches the engine when MpActivity reports it paid. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_MOBILE_PAY)
			return;
		// Any result for the mobile-pay request ends the running purchase, whether it was paid or
		// not, so another purchase can start.
		mIAPRunning = false;
		// finishWithSuccess reports a paid purchase as 4, the carrier-billing receipt as 2.
		int status = data == null ? 0 : data.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, 0);
		// When data is null, status is 0 and this test fails, so data is never null inside. A
		// cancelled screen or any other status leaves the engine uninformed.
		if (resultCode == RESULT_OK && (status == 4 || status == 2))
			ShandaUtils.nativeFortumoIAPSuccess(data.getStringExtra(MpActivity.RESULT_SERVICE_ID),
					String.valueOf(data.getLongExtra(MpActivity.RESULT_MESSAGEID, 0)), data.getStringExtra(MpActivity.RESULT_USER_ID));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mHardwareKey) {
			// The engine gets the key code as decimal text; for example, the back key arrives as
			// "4".
			ShandaUtils.nativeSupportHardwareKey(String.valueOf(keyCode));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ===== notices

	private void notice(final int msgId, final boolean endGame) {
		// runOnUiThread lets the engine call this from any thread, since the dialog must be built
		// on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog dialog = GCMCommonUtilities.createDialog(Application.this, getString(R.string.app_name), getString(msgId));
				// The detection notices pass true, so dismissing them finishes the activity. The
				// account-transfer notices leave the game running.
				if (endGame) {
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface d) {
							finish();
						}
					});
				}
				dialog.show();
			}
		});
	}

	public void showAccountTransferFail() {
		notice(R.string.account_transfer_fail, false);
	}

	public void showAccountTransferFail2() {
		notice(R.string.account_transfer_fail2, false);
	}

	public void showAccountTransferFail3() {
		notice(R.string.account_transfer_fail3, false);
	}

	public void showAccountTransferFail4() {
		notice(R.string.account_transfer_fail4, false);
	}

	public void DetectedBlueStacks() {
		notice(R.string.detected_bluestacks, true);
	}

	public void DetectedGenyMotion() {
		notice(R.string.detected_genymotion, true);
	}

	public void DetectedRunningApp() {
		notice(R.string.detected_running_app, true);
	}

	public void exitGame() {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(Application.this).setMessage(R.string.exit_game)
						.setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The local checksum is saved before finish, and only when the
								// player answers yes; answering no leaves the game running.
								ShandaUtils.saveLocalChecksum();
								finish();
							}
						}).setNegativeButton(R.string.exit_no, null).show();
			}
		});
	}

	// ===== storage

	public void createDir(String path) {
		new File(path).mkdirs();
	}

	public String StoragePath() {
		// This is the app's expansion directory on shared storage, for example
		// <storage>/Android/obb/<package>.
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + getPackageName();
	}

	/** The name of the game's data file, as the store names an expansion file. */
	public String StorageFilename() {
		// Falls back to 0 if the app's own package is not found, which gives main.0.<package>.obb.
		int version = 0;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// For example, versionCode 12 gives main.12.<package>.obb, and DownloadStatus checks for
		// this file under StoragePath.
		return "main." + version + "." + getPackageName() + ".obb";
	}

	public boolean DownloadStatus() {
		return new File(StoragePath(), StorageFilename()).exists();
	}

	// ===== pages

	private void openUrl(String url) {
		try {
			// The page goes to whatever app handles the address. If no app is installed for it,
			// the call is logged and nothing else happens.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			RLog.d(TAG, "no app for " + url);
		}
	}

	public void startWebView(String title, String url) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up, R.anim.slide_hold);
	}

	/** The engine hands the second pane's page as the title. */
	public void startTitleWebView(String title, String url) {
		Intent intent = new Intent(this, TitleWebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("url_t", title);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up, R.anim.slide_hold);
	}

	public void cb_LaunchCS() {
		openUrl(getString(R.string.cs_url));
	}

	public void cb_LaunchBBS() {
		openUrl(getString(R.string.bbs_url));
	}

	/** flag 0 opens the page in the browser, any other value in the game's own page view. */
	private void openPage(int flag, int urlId) {
		if (flag == 0)
			openUrl(getString(urlId));
		else
			startWebView(getString(R.string.app_name), getString(urlId));
	}

	public void linkDeveloper(int flag) {
		openPage(flag, R.string.developer_url);
	}

	public void linkFaceBook2(int flag) {
		openPage(flag, R.string.facebook_page_url);
	}

	public void linkUpdatePage2() {
		openUrl("market://details?id=" + getPackageName());
	}

	public void linkUpdatePageAmazon() {
		openUrl("amzn://apps/android?p=" + getPackageName());
	}

	public void linkUpdatePageFortumo() {
		openUrl(getString(R.string.fortumo_update_url));
	}

	public void linkReviewPage() {
		openUrl("market://details?id=" + getPackageName());
	}

	public void linkPrivacyPolicy() {
		openUrl(getString(R.string.privacy_policy_url));
	}

	public void linkTermsAddress() {
		// terms_url is a format string. Here 0 fills its argument, while CALL_TERM and
		// linkAGREETERM pass the engine's number.
		openUrl(getString(R.string.terms_url, 0));
	}

	public boolean sendLineShareMsg(String msg) {
		// Checks first that the messaging app's package is installed; false tells the engine that
		// no share was started.
		try {
			getPackageManager().getPackageInfo("jp.naver.line.android", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// The message is URL-encoded into the address path, so spaces and slashes in it survive.
		openUrl("line://msg/text/" + Uri.encode(msg));
		return true;
	}

	// ===== terms

	private String readRaw(int resId) {
		InputStream in = getResources().openRawResource(resId);
		// Delimiting at the start of input makes next() return the whole resource as one token; an
		// empty resource yields an empty string.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}

	/**
	 * Shows terms page and the one after it, a toggle each; the engine gets the toggles as "1"/"0"
	 * on confirm, "00" on cancel.
	 */
	public void aAgreeTerm(int page) {
		// Clamps so that both pages exist: page 4 gives first 3 (pages 3 and 4), and page -1 gives
		// 0 (pages 0 and 1).
		final int first = Math.max(0, Math.min(page, TERMS.length - 2));
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.activity_term);
		// Not cancelable, so back cannot close it; only the confirm and cancel buttons reply to
		// the engine.
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.term1)).setText(readRaw(TERMS[first]));
		((TextView) dialog.findViewById(R.id.term2)).setText(readRaw(TERMS[first + 1]));
		final ToggleButton tb1 = (ToggleButton) dialog.findViewById(R.id.TBterm1);
		final ToggleButton tb2 = (ToggleButton) dialog.findViewById(R.id.TBterm2);
		dialog.findViewById(R.id.termconfirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// Sends two characters, the first toggle then the second; for example, only the
				// first toggle checked gives "10".
				ShandaUtils.nativeResultTerm((tb1.isChecked() ? "1" : "0") + (tb2.isChecked() ? "1" : "0"));
			}
		});
		dialog.findViewById(R.id.termcancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				ShandaUtils.nativeResultTerm("00");
			}
		});
		dialog.show();
	}

	public void CALL_TERM(int istatus) {
		startWebView(getString(R.string.app_name), getString(R.string.terms_url, istatus));
	}

	public void linkAGREETERM(int page) {
		openUrl(getString(R.string.terms_url, page));
	}

	// ===== loading overlay

	public void progressStart() {
		// Touches views directly, so callers must be on the UI thread; loadedLoginData posts its
		// call there for that reason.
		findViewById(R.id.loadinglearlayout).setVisibility(View.VISIBLE);
	}

	public void progressEnd() {
		findViewById(R.id.loadinglearlayout).setVisibility(View.GONE);
	}

	public void loadedLoginData() {
		runOnUiThread(new Runnable() {
			public void run() {
				progressEnd();
			}
		});
	}

	// ===== device

	public void cb_SendDeviceInfo() {
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		ShandaUtils.nativeSendDeviceInfo(androidId, Build.BRAND, Build.MODEL);
	}

	/** 0: no connection, 1: Wi-Fi, 2: another network. */
	public int cb_GetNetworkStatus() {
		// No active network, or one that is not connected yet, gives 0. For example, connected
		// mobile data gives 2.
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return 0;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public int cb_GetIsFullScreenIME() {
		return ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).isFullscreenMode() ? 1 : 0;
	}

	/** From a call with a type other than 0 on, key presses go to the engine. */
	public void SupportHardwareKey(int type) {
		mHardwareKey = type != 0;
	}

	public String cb_GetGameServerIP() {
		return getString(R.string.game_server_ip);
	}

	public void IsIndonesia() {
		mIndonesia = true;
		RLog.d(TAG, "IsIndonesia()");
	}

	// ===== music

	public void cb_StartMusic(int idx) {
		iAudioManager.getInstance(this).startMusic(this, idx);
	}

	public void cb_StopMusic() {
		iAudioManager.getInstance(this).stopMusic(this);
	}

	// ===== auto potions

	public void setAutoHpSp(int hp, int sp) {
		// commit writes synchronously, so a following getAutoHp reads the new value. Both getters
		// return 0 when nothing was stored.
		getSharedPreferences("AUTO_HPSP", Context.MODE_PRIVATE).edit().putInt("hp", hp).putInt("sp", sp).commit();
	}

	public int getAutoHp() {
		return getSharedPreferences("AUTO_HPSP", Context.MODE_PRIVATE).getInt("hp", 0);
	}

	public int getAutoSp() {
		return getSharedPreferences("AUTO_HPSP", Context.MODE_PRIVATE).getInt("sp", 0);
	}

	// ===== cheat checks

	public boolean CheckCheating() {
		List<ActivityManager.RunningAppProcessInfo> running = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		// Each listed package counts as cheating when it is installed or when a running process
		// has its name, and the first hit returns true.
		for (String pkg : getResources().getStringArray(R.array.cheat_packages)) {
			try {
				getPackageManager().getPackageInfo(pkg, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
			// getRunningAppProcesses can return null, and a null list skips the process check.
			if (running != null)
				for (ActivityManager.RunningAppProcessInfo p : running)
					if (pkg.equals(p.processName))
						return true;
		}
		return false;
	}

	public boolean checkRootingDevice() {
		for (String path : SU_PATHS)
			if (new File(path).exists())
				return true;
		return false;
	}

	// ===== push

	public void setGCMSTATUS(int istatus) {
		// A value of 1 registers and 0 unregisters; any other value changes nothing.
		if (istatus == 1) {
			GCMCommonUtilities.GCMREGID = Push.register(new Push.Listener() {
				public void onMessage(final String message) {
					runOnUiThread(new Runnable() {
						public void run() {
							GCMCommonUtilities.displayMessage(Application.this, message);
							// The badge count is raised on the UI thread together with the message
							// dialog.
							GCMCommonUtilities.addBadge(Application.this, ++mBadgeCount);
						}
					});
				}
			});
		} else if (istatus == 0) {
			Push.unregister();
			// An empty id is what GCMREGID returns to the engine once push is off.
			GCMCommonUtilities.GCMREGID = "";
		}
	}

	public String GCMREGID() {
		return GCMCommonUtilities.GCMREGID;
	}

	// ===== news banner

	public void neoBannerView() {
		// The server, game id and store type are set and auto push is turned on before run starts
		// the banner.
		ADView adView = (ADView) findViewById(R.id.adview);
		adView.setServerIP(getString(R.string.ad_server_url));
		adView.setGameId(getString(R.string.ad_game_id));
		adView.setStoreType(getString(R.string.ad_store_type));
		adView.setAutoPush(true);
		adView.run();
	}

	public void neoBannerViewRemove() {
		((ADView) findViewById(R.id.adview)).gone();
	}

	// ===== Google sign-in

	public int cb_IsLogin() {
		return GoogleSignIn.isSignedIn() ? 1 : 0;
	}

	/** Signs in; the account id, or null after the engine was told of a cancel or an error. */
	private String signIn() {
		try {
			String account = GoogleSignIn.signIn();
			// A null account gives the engine nativeLoginFalse, and a thrown RuntimeException
			// gives it nativeLoginFail; the caller then sends nothing more.
			if (account == null)
				ShandaUtils.nativeLoginFalse();
			return account;
		} catch (RuntimeException e) {
			RLog.d(TAG, "sign-in: " + e);
			ShandaUtils.nativeLoginFail();
			return null;
		}
	}

	public void cb_DoLogin() {
		String account = signIn();
		if (account != null)
			ShandaUtils.nativeGPlusLoginSuccess(account);
	}

	public void cb_ChangeAccount() {
		// Signs out, then runs the same login flow as cb_DoLogin.
		GoogleSignIn.signOut();
		cb_DoLogin();
	}

	public void cb_Signout() {
		GoogleSignIn.signOut();
	}

	public void googlePlusLogout() {
		GoogleSignIn.signOut();
	}

	public void googlePlusLongin() {
		String account = signIn();
		if (account != null)
			ShandaUtils.nativeGooglePlusLogin(account, GoogleSignIn.getToken());
	}

	public void setGoogle() {
		RLog.d(TAG, "setGoogle()");
	}

	public void loadGoogleFriendList() {
		// Without a signed-in account the engine gets nativeLoginFalse instead of a list. Friend
		// ids are sent as one comma-joined string, for example "a,b".
		if (!GoogleSignIn.isSignedIn()) {
			ShandaUtils.nativeLoginFalse();
			return;
		}
		ShandaUtils.nativeFacebookFriendsResult(TextUtils.join(",", GoogleSignIn.getFriends()));
	}

	public void googleSharing() {
		// Shares the app name followed by its store address, and a false return is reported as
		// nativeLoginFalse.
		if (!GoogleSignIn.share(getString(R.string.app_name) + " market://details?id=" + getPackageName()))
			ShandaUtils.nativeLoginFalse();
	}

	// ===== Facebook

	public void setFacebook() {
		RLog.d(TAG, "setFacebook()");
	}

	public int cb_FacebookSession() {
		return Facebook.isOpen() ? 1 : 0;
	}

	public void cb_FacebookRefreshToken() {
		RLog.d(TAG, "FacebookRefreshToken " + (Facebook.refreshToken() != null));
	}

	public void apprequest() {
		if (!Facebook.isOpen()) {
			ShandaUtils.nativeLoginFalse();
			return;
		}
		String requestId = Facebook.appRequest(getString(R.string.app_name));
		List<String> to = Facebook.getFriends();
		// When no request id comes back, both the id and the friend list are sent as empty
		// strings.
		ShandaUtils.nativeFacebookApprequestResult(requestId == null ? "" : requestId, requestId == null ? "" : TextUtils.join(",", to));
	}

	public void feed(String id, String msg) {
		String postId = Facebook.post(id, msg);
		// A failed post is reported to the engine as an empty post id.
		ShandaUtils.nativeFacebookFriendsFeedResult(postId == null ? "" : postId);
	}

	public void friends(String id) {
		if (!Facebook.isOpen()) {
			ShandaUtils.nativeLoginFalse();
			return;
		}
		ShandaUtils.nativeFacebookFriendsResult(TextUtils.join(",", Facebook.getFriends()));
	}

	/** The friends to choose from, for a post naming the player's server and character. */
	public void friendslist(String sname, String cname) {
		friends(Facebook.getUser());
	}

	public void friendsfeed(String id, String server_name, String character_name) {
		feed(id, getString(R.string.app_name) + " " + server_name + " " + character_name);
	}

	// ===== purchases

	/**
	 * Buys the gCoins product, through the mobile-payment screen for the regional service; the
	 * engine hears of it only when it is paid.
	 */
	public void cb_DoProcessIAP(final String cbURL, final int rates, final int gCoins) {
		// A second call while a purchase is running is only logged.
		if (mIAPRunning) {
			RLog.d(TAG, "a purchase is already running");
			return;
		}
		mIAPRunning = true;
		// Product ids follow the coin amount; for example, 100 coins gives <package>.gcoin100.
		final String productId = getPackageName() + ".gcoin" + gCoins;
		// The mobile-pay route returns at once, and onActivityResult finishes the purchase.
		if (mIndonesia) {
			startActivityForResult(new Intent(this, MpActivity.class)
					.putExtra(MpActivity.EXTRA_SERVICE_ID, getString(R.string.mp_service_id))
					.putExtra(MpActivity.EXTRA_APP_SECRET, getString(R.string.mp_app_secret))
					.putExtra(MpActivity.EXTRA_PRODUCT_NAME, productId), REQUEST_MOBILE_PAY);
			return;
		}
		// Billing.purchase runs in a runnable posted to the main thread. Its payload joins the
		// callback URL and the rate with a pipe, for example cb|3.
		new Handler(getMainLooper()).post(new Runnable() {
			public void run() {
				String purchaseData = Billing.purchase(productId, cbURL + "|" + rates);
				// The flag is cleared before the engine hears anything, whether or not data came
				// back; a null result tells the engine nothing.
				mIAPRunning = false;
				if (purchaseData != null)
					ShandaUtils.nativeGPlusIAPSuccess(productId, purchaseData);
			}
		});
	}

	public boolean cb_IsDoProcessIAP() {
		return mIAPRunning;
	}

	// ===== tracking

	public void cb_SendTraktum() {
		Tracking.reportLaunch(getPackageName(), Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
	}
}
