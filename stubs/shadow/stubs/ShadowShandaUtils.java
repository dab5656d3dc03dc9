package stubs;

import com.tw.ShandaUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game engine (not in this repo): answers ShandaUtils' native methods
 * under Robolectric, records each call as "name(arg, ...)" and prints it.
 */
@Implements(ShandaUtils.class)
public class ShadowShandaUtils {
	public static final List<String> calls = new ArrayList<String>();

	private static void record(String name, String... args) {
		String call = name + "(" + String.join(", ", args) + ")";
		calls.add(call);
		System.out.println("engine <- " + call);
	}

	@Implementation
	protected static void nativeGooglePlusLogin(String accountId, String autoToken) {
		record("nativeGooglePlusLogin", accountId, autoToken);
	}

	@Implementation
	protected static void nativeLoginFalse() {
		record("nativeLoginFalse");
	}

	@Implementation
	protected static void nativeLoginFail() {
		record("nativeLoginFail");
	}

	@Implementation
	protected static void nativeFacebookFriendsResult(String facebookIDs) {
		record("nativeFacebookFriendsResult", facebookIDs);
	}

	@Implementation
	protected static void nativeFacebookFriendsFeedResult(String result) {
		record("nativeFacebookFriendsFeedResult", result);
	}

	@Implementation
	protected static void nativeFacebookApprequestResult(String requestId, String result) {
		record("nativeFacebookApprequestResult", requestId, result);
	}

	@Implementation
	protected static void nativeGPlusLoginSuccess(String accountId) {
		record("nativeGPlusLoginSuccess", accountId);
	}

	@Implementation
	protected static void nativeGPlusIAPSuccess(String productId, String purchaseData) {
		record("nativeGPlusIAPSuccess", productId, purchaseData);
	}

	@Implementation
	protected static void nativeSendDeviceInfo(String androidId, String brand, String model) {
		record("nativeSendDeviceInfo", androidId, brand, model);
	}

	@Implementation
	protected static void nativeSupportHardwareKey(String key) {
		record("nativeSupportHardwareKey", key);
	}

	@Implementation
	protected static void nativeResultTerm(String key) {
		record("nativeResultTerm", key);
	}

	@Implementation
	protected static void saveLocalChecksum() {
		record("saveLocalChecksum");
	}

	@Implementation
	protected static void nativeFortumoIAPSuccess(String service, String billingId, String cuid) {
		record("nativeFortumoIAPSuccess", service, billingId, cuid);
	}
}
