package stubs;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for store billing (the store can't be had here). Every purchase comes back unpaid;
 * only a test's own call to pay() lets the next purchase of that product go through.
 */
public class Billing {
	private static final Set<String> paid = new HashSet<String>();

	public static void pay(String productId) {
		paid.add(productId);
	}

	/** The purchase data of a paid purchase, or null: unpaid. */
	public static String purchase(String productId, String payload) {
		if (!paid.remove(productId))
			return null;
		return "{\"orderId\":\"" + UUID.randomUUID() + "\",\"productId\":\"" + productId
				+ "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"developerPayload\":\"" + payload + "\"}";
	}
}
