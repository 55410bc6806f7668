// Stand-in for the app store's in-app purchasing SDK: the answer to a purchase request. Its receipt
// is the new one (SUCCESSFUL), the one already held (ALREADY_ENTITLED), or null (FAILED).
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	public enum Status { SUCCESSFUL, FAILED, ALREADY_ENTITLED }

	private final String requestId;
	private final String userId;
	private final Status status;
	private final Receipt receipt;

	PurchaseResponse(String requestId, String userId, Status status, Receipt receipt) {
		this.requestId = requestId;
		this.userId = userId;
		this.status = status;
		this.receipt = receipt;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return userId;
	}

	public Status getStatus() {
		return status;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
