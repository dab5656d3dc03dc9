/*
 * Robolectric tests for the sign-in, friends, sharing, purchase and tracking calls on the static
 * helper. Each test starts from stub services with no account and no friends, and from an empty
 * call record. A fresh activity is built each time. Results reach the engine as native calls that
 * the shadow records as strings, in order. Tests index into that record and call settle after any
 * action whose result is posted from a background thread.
 */
package com.tw.miletec;

import android.provider.Settings;

import com.tw.ShandaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Billing;
import stubs.Facebook;
import stubs.GoogleSignIn;
import stubs.ShadowShandaUtils;
import stubs.Tracking;

import static com.tw.miletec.ShellTest.settle;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {
	Application app;

	@Before
	public void start() {
		// The stubs keep static state across tests, so each one is reset; otherwise an account or
		// friend list from an earlier test would change these results.
		GoogleSignIn.setAccount(null);
		GoogleSignIn.setFailing(false);
		GoogleSignIn.signOut();
		GoogleSignIn.setFriends();
		Facebook.setUser(null);
		Facebook.setFriends();
		ShadowShandaUtils.calls.clear();
		app = Robolectric.buildActivity(Application.class).setup().get();
	}

	@Test
	public void googleSignInHandsTheAccountToTheEngine() {
		GoogleSignIn.setAccount("g-42");
		// The sign-in state reads 0 until a login succeeds and 1 after it; this test traces 0 → 1
		// → 0 across login and sign-out.
		assertEquals(0, ShandaUtils.GPlusIsLogin());
		ShandaUtils.GPlusLogin();
		assertEquals("nativeGPlusLoginSuccess(g-42)", ShadowShandaUtils.calls.get(0));
		assertEquals(1, ShandaUtils.GPlusIsLogin());
		ShandaUtils.googlePlusLongin();
		// The second recorded call carries both the account and the stub's current token.
		assertEquals("nativeGooglePlusLogin(g-42, " + GoogleSignIn.getToken() + ")", ShadowShandaUtils.calls.get(1));
		ShandaUtils.GPlusChangeAccount();
		assertEquals("nativeGPlusLoginSuccess(g-42)", ShadowShandaUtils.calls.get(2));
		ShandaUtils.GPlusSignout();
		assertEquals(0, ShandaUtils.GPlusIsLogin());
	}

	@Test
	public void aCancelledOrFailedSignInIsReported() {
		ShandaUtils.GPlusLogin();
		ShandaUtils.loadGoogleFriendList();
		GoogleSignIn.setAccount("g-42");
		GoogleSignIn.setFailing(true);
		ShandaUtils.googlePlusLongin();
		// Without an account, login and the friend-list load each report nativeLoginFalse; a
		// failing sign-in with an account reports nativeLoginFail instead.
		assertEquals("[nativeLoginFalse(), nativeLoginFalse(), nativeLoginFail()]", ShadowShandaUtils.calls.toString());
		assertEquals(0, ShandaUtils.GPlusIsLogin());
	}

	@Test
	public void googleFriendsAndSharingNeedTheSignedInPlayer() {
		GoogleSignIn.setAccount("g-42");
		GoogleSignIn.setFriends("g-7", "g-9");
		ShandaUtils.GPlusLogin();
		ShandaUtils.loadGoogleFriendList();
		// Index 1 because the login success is recorded first; the friend ids are joined with
		// commas and reported through the same result call that the Facebook path uses.
		assertEquals("nativeFacebookFriendsResult(g-7,g-9)", ShadowShandaUtils.calls.get(1));
		ShandaUtils.googleSharing();
		assertEquals(1, GoogleSignIn.getShared().size());
		ShandaUtils.googlePlusLogout();
		ShandaUtils.googleSharing();
		// Sharing after logout does not share and reports nativeLoginFalse as the third recorded
		// call.
		assertEquals("nativeLoginFalse()", ShadowShandaUtils.calls.get(2));
	}

	@Test
	public void facebookFriendsRequestsAndFeeds() throws Exception {
		assertEquals(0, ShandaUtils.FacebookSession());
		ShandaUtils.friends("me");
		// These calls finish on other threads, so settle must run before the record is read.
		settle();
		assertEquals("nativeLoginFalse()", ShadowShandaUtils.calls.get(0));

		Facebook.setUser("fb-1");
		Facebook.setFriends("fb-2", "fb-3");
		assertEquals(1, ShandaUtils.FacebookSession());
		ShandaUtils.friendslist("Prontera", "Knight");
		settle();
		assertEquals("nativeFacebookFriendsResult(fb-2,fb-3)", ShadowShandaUtils.calls.get(1));
		ShandaUtils.apprequest();
		settle();
		// Request and post ids carry a number that varies from run to run, so the test matches
		// them with patterns rather than comparing them.
		assertTrue(ShadowShandaUtils.calls.get(2).matches("nativeFacebookApprequestResult\\(request-\\d+, fb-2,fb-3\\)"));
		ShandaUtils.friendsfeed("fb-2", "Prontera", "Knight");
		settle();
		assertTrue(ShadowShandaUtils.calls.get(3).matches("nativeFacebookFriendsFeedResult\\(post-\\d+\\)"));
		assertTrue(Facebook.getPosts().get(Facebook.getPosts().size() - 1).matches("fb-2: .* Prontera Knight"));

		Facebook.setFriends();
		ShandaUtils.apprequest();
		settle();
		// An empty friend list still yields a result call, with an empty request id and an empty
		// recipient list.
		assertEquals("nothing to send without friends", "nativeFacebookApprequestResult(, )", ShadowShandaUtils.calls.get(4));
	}

	@Test
	public void aPaidPurchaseReachesTheEngine() throws Exception {
		Billing.pay("com.tw.miletec.gcoin300");
		ShandaUtils.GPlusDoProcessIAP("https://127.0.0.1/cb", 2, 300);
		// The processing flag turns 1 as soon as the purchase starts and stays 1 until the
		// background work has finished.
		assertEquals(1, ShandaUtils.GPlusIsProcessIAP());
		ShandaUtils.GPlusDoProcessIAP("https://127.0.0.1/cb", 2, 300);
		settle();
		assertEquals(0, ShandaUtils.GPlusIsProcessIAP());
		// Only one engine call is recorded, so the second purchase, made while the first was still
		// running, produced no result of its own.
		assertEquals("the second purchase was refused while the first ran", 1, ShadowShandaUtils.calls.size());
		assertTrue(ShadowShandaUtils.calls.get(0).matches(
				"nativeGPlusIAPSuccess\\(com.tw.miletec.gcoin300, \\{\"orderId\":\"[-0-9a-f]+\",\"productId\":\"com.tw.miletec.gcoin300\",.*\\)"));
	}

	@Test
	public void anUnpaidPurchaseHandsTheEngineNothing() throws Exception {
		// No product was paid for with the billing stub, so the purchase ends with the flag back
		// at 0 and nothing sent to the engine.
		ShandaUtils.GPlusDoProcessIAP("https://127.0.0.1/cb", 1, 100);
		settle();
		assertEquals(0, ShandaUtils.GPlusIsProcessIAP());
		assertTrue(ShadowShandaUtils.calls.isEmpty());
	}

	@Test
	public void theLaunchIsTracked() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		ShandaUtils.SendTraktum();
		// The last tracking report joins the package name and the secure device id with one space.
		assertEquals("com.tw.miletec a1b2", Tracking.getReports().get(Tracking.getReports().size() - 1));
	}
}
