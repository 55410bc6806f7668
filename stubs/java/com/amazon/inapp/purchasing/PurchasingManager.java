// Stand-in for the app store's in-app purchasing SDK: the store itself. It answers the registered
// observer on the main thread, for one fixed local user, and unpaid: a purchase request fails
// unless a test's own call to entitle(sku) has paid for that SKU. A paid SKU is bought by its next
// purchase request, and later ones answer ALREADY_ENTITLED. revoke(sku) takes it back; the
// purchase updates answer then lists it as revoked.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PurchasingManager {

	public static final String USER_ID = "local-user";

	private static BasePurchasingObserver observer;
	private static final Set<String> paidSkus = new HashSet<String>();
	private static final Map<String, Receipt> receipts = new HashMap<String, Receipt>();
	private static final Set<String> revokedSkus = new HashSet<String>();

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static String initiateGetUserIdRequest() {
		String requestId = UUID.randomUUID().toString();
		final GetUserIdResponse response = new GetUserIdResponse(GetUserIdResponse.Status.SUCCESSFUL, USER_ID);
		post(() -> observer.onGetUserIdResponse(response));
		return requestId;
	}

	// The app reads no item data, so this request gets no answer.
	public static String initiateItemDataRequest(Set<String> skus) {
		return UUID.randomUUID().toString();
	}

	public static String initiatePurchaseRequest(String sku) {
		String requestId = UUID.randomUUID().toString();
		PurchaseResponse.Status status;
		Receipt receipt = receipts.get(sku);
		if (receipt != null) {
			status = PurchaseResponse.Status.ALREADY_ENTITLED;
		} else if (paidSkus.remove(sku)) {
			receipt = new Receipt(sku, UUID.randomUUID().toString());
			receipts.put(sku, receipt);
			revokedSkus.remove(sku);
			status = PurchaseResponse.Status.SUCCESSFUL;
		} else {
			status = PurchaseResponse.Status.FAILED;
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, USER_ID, status, receipt);
		post(() -> observer.onPurchaseResponse(response));
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest() {
		String requestId = UUID.randomUUID().toString();
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(USER_ID,
				PurchaseUpdatesResponse.Status.SUCCESSFUL,
				new HashSet<Receipt>(receipts.values()), new HashSet<String>(revokedSkus));
		post(() -> observer.onPurchaseUpdatesResponse(response));
		return requestId;
	}

	// Test's call: the user pays for this SKU, so its next purchase request succeeds.
	public static void entitle(String sku) {
		paidSkus.add(sku);
	}

	// Test's call: the store takes this SKU back from the user.
	public static void revoke(String sku) {
		paidSkus.remove(sku);
		receipts.remove(sku);
		revokedSkus.add(sku);
	}

	// Answers on the main thread, to the observer registered by then.
	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (observer != null)
				answer.run();
		});
	}
}
