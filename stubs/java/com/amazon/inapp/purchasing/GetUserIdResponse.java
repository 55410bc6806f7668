// Stand-in for the app store's in-app purchasing SDK: the answer to a user id request.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	public enum Status { SUCCESSFUL, FAILED }

	private final Status status;
	private final String userId;

	GetUserIdResponse(Status status, String userId) {
		this.status = status;
		this.userId = userId;
	}

	public Status getStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}
}
