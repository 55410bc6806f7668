// Stand-in for the app store's in-app purchasing SDK: the answer to a purchase updates request,
// with the receipts the user holds and the SKUs taken back from them.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

	public enum Status { SUCCESSFUL, FAILED }

	private final String userId;
	private final Status status;
	private final Set<Receipt> receipts;
	private final Set<String> revokedSkus;

	PurchaseUpdatesResponse(String userId, Status status, Set<Receipt> receipts, Set<String> revokedSkus) {
		this.userId = userId;
		this.status = status;
		this.receipts = receipts;
		this.revokedSkus = revokedSkus;
	}

	public String getUserId() {
		return userId;
	}

	public Status getStatus() {
		return status;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public Set<String> getRevokedSkus() {
		return revokedSkus;
	}
}
