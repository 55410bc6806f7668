/*
 * Bridges an in-app purchasing store and the app: the store's callbacks arrive here, their results
 * are written to the app's preferences through PurchaseDataStorage, and only then is the listener
 * told. A successful user-id answer stores the user and asks for purchase updates, which mark each
 * owned SKU fulfilled or revoked. A purchase answer moves its request from sent to received and
 * fulfilled, marks it fulfilled, or deletes it. PurchaseData is a read-only snapshot of one
 * answered request.
 */
package com.sytario.net.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashSet;
import java.util.Set;

/**
 * The store's observer: keeps the purchases in PurchaseDataStorage and turns the store's answers
 * into AppPurchasingObserverListener calls.
 */
public class AppPurchasingObserver extends BasePurchasingObserver {

	final String LOG_TAG = "myLogs";

	private PurchaseDataStorage purchaseDataStorage;
	/**
	 * Must be set through setListener before the store answers, because each successful callback
	 * calls it without a null check.
	 */
	private AppPurchasingObserverListener listener;

	public AppPurchasingObserver(Activity activity, PurchaseDataStorage purchaseDataStorage) {
		super(activity);
		this.purchaseDataStorage = purchaseDataStorage;
	}

	public void setListener(AppPurchasingObserverListener listener) {
		this.listener = listener;
	}

	// Tells the listener who the user is and whether it changed, then asks what the user holds.
	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		Log.v(LOG_TAG, "onGetUserIdResponse: " + response.getStatus());
		if (response.getStatus() != GetUserIdResponse.Status.SUCCESSFUL)
			return;

		String userId = response.getUserId();
		// On the first call nothing is stored under "user", so this reports a change.
		boolean userChanged = purchaseDataStorage.setCurrentUser(userId);
		listener.onGetUserIdResponseSuccessful(userId, userChanged);
		PurchasingManager.initiatePurchaseUpdatesRequest();
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		Log.v(LOG_TAG, "onPurchaseResponse: " + response.getStatus());
		String requestId = response.getRequestId();
		String userId = response.getUserId();

		if (response.getStatus() == PurchaseResponse.Status.SUCCESSFUL) {
			Receipt receipt = response.getReceipt();
			String sku = receipt.getSku();
			String purchaseToken = receipt.getPurchaseToken();
			// Stores the token's SKU before setPurchaseTokenFulfilled runs below, which reads
			// "tokenSku/<token>" to also mark that SKU fulfilled.
			purchaseDataStorage.savePurchaseData(requestId, purchaseToken, sku);
			listener.onPurchaseResponseSuccess(userId, sku, purchaseToken);
			// Runs after the listener returns, so the token and request are marked fulfilled only
			// once the listener has handled the purchase.
			purchaseDataStorage.setPurchaseTokenFulfilled(purchaseToken);
			purchaseDataStorage.setRequestStateFulfilled(requestId);
		} else if (response.getStatus() == PurchaseResponse.Status.ALREADY_ENTITLED) {
			// No token is saved here, so getPurchaseData returns null for this request even though
			// it is fulfilled.
			purchaseDataStorage.setRequestStateFulfilled(requestId);
			listener.onPurchaseResponseAlreadyEntitled(userId, response.getReceipt().getSku());
		} else {
			// Any other status drops the request's state key, so getAllRequestIds stops listing it
			// and isRequestStateSent turns false.
			purchaseDataStorage.removeRequest(requestId);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Log.v(LOG_TAG, "onPurchaseUpdatesResponse: " + response.getStatus());
		if (response.getStatus() != PurchaseUpdatesResponse.Status.SUCCESSFUL)
			return;

		String userId = response.getUserId();
		for (Receipt receipt : response.getReceipts()) {
			purchaseDataStorage.setSKUFulfilled(receipt.getSku());
			listener.onPurchaseUpdatesResponseSuccess(userId, receipt.getSku(), receipt.getPurchaseToken());
		}
		// Revocations are written after the receipts and use the same "sku/<sku>" key, so a SKU in
		// both lists ends up revoked.
		for (String revokedSku : response.getRevokedSkus()) {
			purchaseDataStorage.setSKURevoked(revokedSku);
			listener.onPurchaseUpdatesResponseSuccessRevokedSku(userId, revokedSku);
		}
	}

	/**
	 * Purchase requests and their answers in the app's preferences.
	 */
	public static class PurchaseDataStorage {

		private static final String PREFS_NAME = "purchases";
		private static final String KEY_USER = "user";
		private static final String REQUEST_SENT = "sent";
		private static final String REQUEST_RECEIVED = "received";
		private static final String REQUEST_FULFILLED = "fulfilled";
		/**
		 * Same text as REQUEST_FULFILLED, but it lives under "sku/" keys rather than "request/"
		 * keys, so the two never collide.
		 */
		private static final String SKU_FULFILLED = "fulfilled";
		private static final String SKU_REVOKED = "revoked";

		private SharedPreferences prefs;

		public PurchaseDataStorage(Activity activity) {
			prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}

		private String key(String kind, String name) {
			// Joins kind and name with "/": key("request", "abc") gives "request/abc".
			return kind + "/" + name;
		}

		// Stores the user the store answered for; true when it is not the one stored before.
		boolean setCurrentUser(String userId) {
			boolean userChanged = !userId.equals(prefs.getString(KEY_USER, null));
			prefs.edit().putString(KEY_USER, userId).commit();
			return userChanged;
		}

		public void newPurchaseData(String requestId) {
			// A request's state under "request/<id>" runs sent, then received, then fulfilled, or
			// is removed.
			prefs.edit().putString(key("request", requestId), REQUEST_SENT).commit();
		}

		public Set<String> getAllRequestIds() {
			// The prefix is "request/", so "requestToken/…" keys are excluded: their sixth
			// character is "T", not "/". For "request/abc", substring keeps "abc".
			String prefix = key("request", "");
			Set<String> requestIds = new HashSet<String>();
			for (String k : prefs.getAll().keySet()) {
				if (k.startsWith(prefix))
					requestIds.add(k.substring(prefix.length()));
			}
			return requestIds;
		}

		// Null until a successful answer has brought the request's token.
		public PurchaseData getPurchaseData(String requestId) {
			String purchaseToken = prefs.getString(key("requestToken", requestId), null);
			if (purchaseToken == null)
				return null;
			// The SKU and fulfilled flag are keyed by the token, not the request. A missing flag
			// reads as false.
			return new PurchaseData(purchaseToken, prefs.getString(key("tokenSku", purchaseToken), null),
					prefs.getBoolean(key("tokenFulfilled", purchaseToken), false));
		}

		void savePurchaseData(String requestId, String purchaseToken, String sku) {
			prefs.edit()
				.putString(key("request", requestId), REQUEST_RECEIVED)
				.putString(key("requestToken", requestId), purchaseToken)
				.putString(key("tokenSku", purchaseToken), sku)
				.commit();
		}

		public boolean isRequestStateSent(String requestId) {
			// True only between newPurchaseData and the store's answer; after any answer the state
			// is received, fulfilled or gone.
			return REQUEST_SENT.equals(prefs.getString(key("request", requestId), null));
		}

		public void setRequestStateFulfilled(String requestId) {
			prefs.edit().putString(key("request", requestId), REQUEST_FULFILLED).commit();
		}

		void removeRequest(String requestId) {
			prefs.edit().remove(key("request", requestId)).commit();
		}

		// The token is fulfilled, and its SKU is one the user holds.
		public void setPurchaseTokenFulfilled(String purchaseToken) {
			prefs.edit().putBoolean(key("tokenFulfilled", purchaseToken), true).commit();
			String sku = prefs.getString(key("tokenSku", purchaseToken), null);
			if (sku != null)
				setSKUFulfilled(sku);
		}

		void setSKUFulfilled(String sku) {
			prefs.edit().putString(key("sku", sku), SKU_FULFILLED).commit();
		}

		void setSKURevoked(String sku) {
			prefs.edit().putString(key("sku", sku), SKU_REVOKED).commit();
		}

		// A SKU bought before is fulfilled again unless the store has revoked it since.
		public boolean shouldFulfillSKU(String sku) {
			// A SKU never recorded reads as null, which is not "revoked", so it also gives true.
			return !SKU_REVOKED.equals(prefs.getString(key("sku", sku), null));
		}
	}

	/**
	 * Holds values read at getPurchaseData time; later changes to the preferences don't reach it.
	 */
	public static class PurchaseData {

		private String purchaseToken;
		private String sku;
		private boolean purchaseTokenFulfilled;

		PurchaseData(String purchaseToken, String sku, boolean purchaseTokenFulfilled) {
			this.purchaseToken = purchaseToken;
			this.sku = sku;
			this.purchaseTokenFulfilled = purchaseTokenFulfilled;
		}

		public String getPurchaseToken() {
			return purchaseToken;
		}

		public String getSKU() {
			return sku;
		}

		public boolean isPurchaseTokenFulfilled() {
			return purchaseTokenFulfilled;
		}
	}
}
