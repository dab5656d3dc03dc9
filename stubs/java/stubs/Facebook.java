package stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK and Graph API (can't be had here). No session is open and the
 * player has no friends until a test's own call sets them; requests and posts are numbered in
 * the order they come.
 */
public class Facebook {
	private static String user;
	private static int lastId;
	private static final List<String> friends = new ArrayList<String>();
	private static final List<String> posts = new ArrayList<String>();

	public static void setUser(String id) {
		user = id;
	}

	public static void setFriends(String... ids) {
		friends.clear();
		for (String id : ids)
			friends.add(id);
	}

	public static boolean isOpen() {
		return user != null;
	}

	public static String getUser() {
		return user;
	}

	/** A new access token, or null with no session. */
	public static String refreshToken() {
		return user == null ? null : "token-" + (++lastId);
	}

	public static List<String> getFriends() {
		return user == null ? new ArrayList<String>() : friends;
	}

	/** Sends an app request to all friends: its id, or null with no session or no friends. */
	public static String appRequest(String message) {
		if (user == null || friends.isEmpty())
			return null;
		return "request-" + (++lastId);
	}

	/** Posts on the feed of `to`: the post id, or null with no session. */
	public static String post(String to, String message) {
		if (user == null)
			return null;
		posts.add(to + ": " + message);
		return "post-" + (++lastId);
	}

	public static List<String> getPosts() {
		return posts;
	}
}
