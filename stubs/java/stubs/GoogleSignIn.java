package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google sign-in (Google Play services can't be had here). Nobody signs in until a
 * test's own call sets the account that the account chooser would give; with none, sign-in is
 * cancelled.
 */
public class GoogleSignIn {
	private static String account;
	private static boolean failing;
	private static boolean signedIn;
	private static String token;
	private static final List<String> friends = new ArrayList<String>();
	private static final List<String> shared = new ArrayList<String>();

	public static void setAccount(String id) {
		account = id;
	}

	public static void setFailing(boolean fail) {
		failing = fail;
	}

	public static void setFriends(String... ids) {
		friends.clear();
		for (String id : ids)
			friends.add(id);
	}

	/** The account signed in, or null when the player cancels; an error throws. */
	public static String signIn() {
		if (failing)
			throw new IllegalStateException("sign-in failed");
		signedIn = account != null;
		token = signedIn ? UUID.randomUUID().toString() : null;
		return signedIn ? account : null;
	}

	public static void signOut() {
		signedIn = false;
		token = null;
	}

	public static boolean isSignedIn() {
		return signedIn;
	}

	public static String getAccount() {
		return signedIn ? account : null;
	}

	public static String getToken() {
		return token;
	}

	public static List<String> getFriends() {
		return signedIn ? friends : new ArrayList<String>();
	}

	/** Posts the text for the signed-in player; false when nobody is signed in. */
	public static boolean share(String text) {
		if (signedIn)
			shared.add(text);
		return signedIn;
	}

	public static List<String> getShared() {
		return shared;
	}
}
