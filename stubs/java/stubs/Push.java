package stubs;

import java.util.UUID;

/**
 * Stand-in for the push service (can't be had here): registering gives a new id, and deliver()
 * hands a message to the registered app as a received push would.
 */
public class Push {
	public interface Listener {
		void onMessage(String message);
	}

	private static Listener listener;

	public static String register(Listener l) {
		listener = l;
		return UUID.randomUUID().toString();
	}

	public static void unregister() {
		listener = null;
	}

	/** false when no app is registered. */
	public static boolean deliver(String message) {
		if (listener == null)
			return false;
		listener.onMessage(message);
		return true;
	}
}
