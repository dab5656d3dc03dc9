/*
 * Robolectric tests for the game activity's shell: dialogs, toasts, music, web pages, outbound
 * links, the terms dialog, the loading overlay, storage, device status, hardware keys, exit, saved
 * settings, emulator and cheat checks, and push messages. Each test builds and resumes a fresh
 * activity and clears the shared call record first. Most actions go through static methods, and
 * results that other threads post are made visible with settle. Private audio fields are read by
 * reflection. Engine callbacks are checked as the strings that the recording shadow keeps, in call
 * order.
 */
package com.tw.miletec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tw.ShandaUtils;
import com.tw.TitleWebViewActivity;
import com.tw.WebViewActivity;

import org.cocos2dx.lib.iAudioManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import stubs.Push;
import stubs.ShadowShandaUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	/**
	 * Kept so tests can drive the lifecycle, such as pause and resume, after setup.
	 */
	ActivityController<Application> controller;
	Application app;

	@Before
	public void start() {
		// Every data source gets a 1000 ms clip that prepares with no delay; Robolectric's media
		// player shadow rejects sources it has no info for, so music could not start without this.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The record is static and outlives each test, so it is emptied before the activity is
		// built.
		ShadowShandaUtils.calls.clear();
		controller = Robolectric.buildActivity(Application.class).setup();
		app = controller.get();
	}

	/** Lets the threads that ShandaUtils starts post their work, then runs it. */
	static void settle() throws InterruptedException {
		// Four rounds of a 50 ms sleep and a looper idle, about 200 ms in all; work posted later
		// than that is missed and the following assertion fails.
		for (int i = 0; i < 4; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	Intent nextStarted() {
		// Pops the next started intent, so each call returns a different intent, and null once the
		// queue is empty.
		return shadowOf(app).getNextStartedActivity();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startShowsTheGameScreenAndServesTheEngine() {
		assertSame(app, ShandaUtils.app);
		assertNotNull(app.findViewById(R.id.adview));
		assertEquals(View.GONE, app.findViewById(R.id.loadinglearlayout).getVisibility());
	}

	@Test
	public void accountTransferFailuresShowTheirOwnNotice() throws Exception {
		ShandaUtils.showAccountTransferFail3();
		settle();
		assertEquals(app.getString(R.string.account_transfer_fail3), message(ShadowAlertDialog.getLatestAlertDialog()));
		ShandaUtils.SaveAccountTransfer(2);
		settle();
		assertEquals(2, ShandaUtils.isAccountTransfer());
	}

	@Test
	public void messagesShowAsOneToast() throws Exception {
		ShandaUtils.showMessage("first");
		settle();
		ShandaUtils.showMessage("second");
		settle();
		assertEquals("second", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream().distinct().count());
	}

	static MediaPlayer music(Application app) throws Exception {
		// Reaches the private clip field of the audio singleton and then that clip's private
		// player by reflection; renaming either field breaks this helper.
		Field clip = iAudioManager.class.getDeclaredField("music");
		clip.setAccessible(true);
		Object c = clip.get(iAudioManager.getInstance(app));
		Field player = c.getClass().getDeclaredField("mPlayer");
		player.setAccessible(true);
		return (MediaPlayer) player.get(c);
	}

	@Test
	public void musicPlaysInStepWithTheActivity() throws Exception {
		ShandaUtils.StartMusic(5);
		MediaPlayer player = music(app);
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		// Pausing the activity pauses the music, and resuming starts it again only if it was
		// playing before.
		controller.pause();
		assertFalse(player.isPlaying());
		controller.resume();
		assertTrue(player.isPlaying());
		ShandaUtils.StopMusic();
		assertFalse(player.isPlaying());
		// After StopMusic, a pause and resume cycle must not restart the player.
		controller.pause().resume();
		assertFalse("stopped music stays stopped", player.isPlaying());
	}

	@Test
	public void pageEventOpensThePageWithItsTitleAndCloses() {
		ShandaUtils.PageEvent("Account Transfer", "http://127.0.0.1/page");
		Intent intent = nextStarted();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals("http://127.0.0.1/page", shadowOf((android.webkit.WebView) page.findViewById(R.id.wb_web_b)).getLastLoadedUrl());
		// The page title comes from the event name, mapped to the title text shown on screen, and
		// is not the raw name that was passed in.
		assertEquals("帳號移轉", ((TextView) page.findViewById(R.id.txt_title_b)).getText().toString());
		// The single-pane page hides its back button, but as INVISIBLE, so it still takes its
		// layout space.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_back_b).getVisibility());
		assertTrue("a store link with no store app keeps the page", storeLinkWithNoApp(page, R.id.wb_web_b));
		// The close button reacts to a touch-down rather than a click, so the test sends a raw
		// ACTION_DOWN event.
		page.findViewById(R.id.btn_close_b).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(page.isFinishing());
	}

	@Test
	public void titlePageEventShowsBothPanes() {
		// The first URL loads into the top pane and the second into the main pane, as the
		// assertions below show.
		ShandaUtils.TitlePageEvent("http://127.0.0.1/list", "http://127.0.0.1/news");
		Intent intent = nextStarted();
		assertEquals(TitleWebViewActivity.class.getName(), intent.getComponent().getClassName());
		TitleWebViewActivity page = Robolectric.buildActivity(TitleWebViewActivity.class, intent).setup().get();
		assertEquals("http://127.0.0.1/news", shadowOf((android.webkit.WebView) page.findViewById(R.id.wb_web)).getLastLoadedUrl());
		assertEquals("http://127.0.0.1/list", shadowOf((android.webkit.WebView) page.findViewById(R.id.wb_web_t)).getLastLoadedUrl());
		assertTrue(storeLinkWithNoApp(page, R.id.wb_web));
		assertTrue(storeLinkWithNoApp(page, R.id.wb_web_t));
	}

	/** A store link tapped in the page's web view on a device with no app for it. */
	static boolean storeLinkWithNoApp(android.app.Activity page, int webView) {
		// Makes started activities resolve against installed packages, so a store intent with no
		// matching app throws; the setting stays on for the rest of the test.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		android.webkit.WebView web = (android.webkit.WebView) page.findViewById(webView);
		// A true result means the web view client handled the link itself, so the page stays
		// loaded instead of navigating away.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example");
	}

	@Test
	public void linksOpenTheirPages() {
		ShandaUtils.linkReviewPage();
		assertEquals("market://details?id=com.tw.miletec", nextStarted().getDataString());
		ShandaUtils.linkDeveloper(0);
		assertEquals(app.getString(R.string.developer_url), nextStarted().getDataString());
		ShandaUtils.linkFaceBook2(1);
		// This link opens in an in-app page, so its address travels in the url extra rather than
		// as the intent's data.
		assertEquals(app.getString(R.string.facebook_page_url), nextStarted().getStringExtra("url"));
		ShandaUtils.LaunchCS();
		assertEquals(app.getString(R.string.cs_url), nextStarted().getDataString());
	}

	@Test
	public void lineShareNeedsTheLineApp() {
		// Until the messaging app's package is installed, sharing returns false and starts
		// nothing.
		assertFalse(ShandaUtils.SendLineShareMsg("come play"));
		assertNull(nextStarted());
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(app.getPackageManager()).installPackage(line);
		assertTrue(ShandaUtils.SendLineShareMsg("come play"));
		// The message is URL-encoded into the link, so the space in "come play" becomes %20.
		assertEquals("line://msg/text/come%20play", nextStarted().getDataString());
	}

	@Test
	public void termsAgreementHandsTheAnswerToTheEngine() throws Exception {
		ShandaUtils.aAgreeTerm(1);
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A start argument of 1 shows the page pair whose texts begin "Terms 2" and "Terms 3".
		assertTrue(((TextView) dialog.findViewById(R.id.term1)).getText().toString().startsWith("Terms 2"));
		assertTrue(((TextView) dialog.findViewById(R.id.term2)).getText().toString().startsWith("Terms 3"));
		dialog.findViewById(R.id.TBterm1).performClick();
		dialog.findViewById(R.id.termconfirm).performClick();
		// With only the first checkbox ticked, confirming reports "10" and closes the dialog.
		assertEquals("nativeResultTerm(10)", ShadowShandaUtils.calls.get(0));
		assertFalse(dialog.isShowing());

		// A start argument of 9 still shows the final pair, ending at "Terms 5".
		ShandaUtils.aAgreeTerm(9);
		settle();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue("the last page pair", ((TextView) dialog.findViewById(R.id.term2)).getText().toString().startsWith("Terms 5"));
		// Cancelling reports "00" whatever was shown.
		dialog.findViewById(R.id.termcancel).performClick();
		assertEquals("nativeResultTerm(00)", ShadowShandaUtils.calls.get(1));
	}

	@Test
	public void termsPagesOpen() {
		ShandaUtils.CALL_TERM(1);
		assertEquals(app.getString(R.string.terms_url, 1), nextStarted().getStringExtra("url"));
		ShandaUtils.linkAgreeTerm(2);
		assertEquals(app.getString(R.string.terms_url, 2), nextStarted().getDataString());
	}

	@Test
	public void loadingOverlayShowsAndHides() throws Exception {
		View overlay = app.findViewById(R.id.loadinglearlayout);
		ShandaUtils.progressStart();
		settle();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		ShandaUtils.progressEnd();
		settle();
		assertEquals(View.GONE, overlay.getVisibility());
		ShandaUtils.progressStart();
		settle();
		ShandaUtils.loadedLoginData();
		settle();
		// Finishing the login data load hides an overlay that progressStart showed, just as
		// progressEnd does.
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void storageFindsTheGameData() throws Exception {
		File dir = new File(ShandaUtils.StoragePath());
		// The data lives under the external storage obb folder for the package, and the filename
		// follows main.1.<package>.obb.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/obb/com.tw.miletec"), dir);
		assertEquals("main.1.com.tw.miletec.obb", ShandaUtils.StorageFilename());
		assertFalse(ShandaUtils.DownloadStatus());
		ShandaUtils.createDir(dir.getPath());
		// The directory must exist before the file can be created; DownloadStatus turns true once
		// that file is present.
		assertTrue(new File(dir, ShandaUtils.StorageFilename()).createNewFile());
		assertTrue(ShandaUtils.DownloadStatus());
	}

	@Test
	public void deviceInfoAndStatusReachTheEngine() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		ShandaUtils.SendDeviceInfo();
		// Device info carries the secure id, the brand and the model, in that order.
		assertEquals("nativeSendDeviceInfo(a1b2, " + android.os.Build.BRAND + ", " + android.os.Build.MODEL + ")", ShadowShandaUtils.calls.get(0));
		assertEquals("127.0.0.1", ShandaUtils.GetGameServerIP());
		assertEquals(0, ShandaUtils.GetIsFullScreenIME());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The status reads 1 for Wi-Fi, 2 for mobile and 0 with no active network.
		assertEquals(1, ShandaUtils.GetNetworkStatus());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, ShandaUtils.GetNetworkStatus());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, ShandaUtils.GetNetworkStatus());
	}

	@Test
	public void hardwareKeysGoToTheEngineOnceAsked() {
		// Before hardware key support is switched on, a key press reaches no engine call.
		app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(ShadowShandaUtils.calls.isEmpty());
		ShandaUtils.SupportHardwareKey(1);
		// Once support is on, the back key is consumed and forwarded with its key code, and it
		// does not close the activity.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("nativeSupportHardwareKey(" + KeyEvent.KEYCODE_BACK + ")", ShadowShandaUtils.calls.get(0));
		assertFalse(app.isFinishing());
	}

	@Test
	public void exitSavesTheChecksumAndEndsOnYesOnly() throws Exception {
		ShandaUtils.ExitGame();
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exit_game), message(dialog));
		// Clicking the button posts the dialog's work, so the looper is idled before the finishing
		// state is checked.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(app.isFinishing());
		ShandaUtils.ExitGame();
		settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Only the positive answer saves the checksum, and it does so before the activity
		// finishes.
		assertEquals("saveLocalChecksum()", ShadowShandaUtils.calls.get(0));
		assertTrue(app.isFinishing());
	}

	@Test
	public void autoPotionsAreKept() {
		ShandaUtils.setAutoHpSp(30, 55);
		// The values must survive a new activity; the static app reference then points to the
		// newest one.
		Application again = Robolectric.buildActivity(Application.class).setup().get();
		assertSame(again, ShandaUtils.app);
		assertEquals(30, ShandaUtils.getAutoHp());
		assertEquals(55, ShandaUtils.getAutoSp());
	}

	@Test
	public void aDetectedEmulatorEndsTheGameAfterTheNotice() throws Exception {
		// The notice alone leaves the game running, and only confirming it finishes the activity.
		ShandaUtils.DetectedGenyMotion();
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.detected_genymotion), message(dialog));
		assertFalse(app.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(app.isFinishing());
	}

	@Test
	public void cheatToolsAndRootAreFound() {
		assertFalse(ShandaUtils.CheckCheating());
		assertFalse(ShandaUtils.CheckRootingDevice());
		PackageInfo tool = new PackageInfo();
		tool.packageName = "cn.maocai.gamekiller";
		// Installing one listed package is enough to flip the cheat check to true; root detection
		// stays false under the test runtime.
		shadowOf(app.getPackageManager()).installPackage(tool);
		assertTrue(ShandaUtils.CheckCheating());
	}

	@Test
	public void pushShowsTheMessageAndCountsTheBadge() throws Exception {
		// Status 1 registers for push and yields a non-empty id; status 0 below clears it to an
		// empty string and refuses later deliveries.
		ShandaUtils.setGCMSTATUS(1);
		String id = ShandaUtils.GCMREGID();
		assertFalse(id.isEmpty());
		assertTrue(Push.deliver("guild war tonight"));
		settle();
		assertEquals("guild war tonight", message(ShadowAlertDialog.getLatestAlertDialog()));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The badge update is the most recent broadcast; the shown message is delivered as an
		// alert dialog.
		Intent badge = sent.get(sent.size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		// A single delivered message sets the badge count to 1, naming this package and the
		// activity class.
		assertEquals(1, badge.getIntExtra("badge_count", 0));
		assertEquals("com.tw.miletec", badge.getStringExtra("badge_count_package_name"));
		assertEquals(Application.class.getName(), badge.getStringExtra("badge_count_class_name"));
		ShandaUtils.setGCMSTATUS(0);
		assertEquals("", ShandaUtils.GCMREGID());
		assertFalse(Push.deliver("after unregister"));
	}
}
