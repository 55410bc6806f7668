package com.sytario.net.free;

/**
 * Callbacks for purchasing responses.
 */
public interface AppPurchasingObserverListener {
	
    /**
     * Called when a user ID request has been answered.
     *
     * @param userId
     *          The user ID string.
     * @param getUserIdRequestStatus
     *          Whether the request was successful.
     */
    public void onGetUserIdResponseSuccessful(String userId, boolean getUserIdRequestStatus);

    /**
     * Called when a purchase request has been answered.
     *
     * @param requestId
     *          The request ID for this interaction.
     * @param userId
     *          The user ID associated with this purchase request.
     * @param status
     *          The status of the purchase request.
     */
    public void onPurchaseResponseSuccess(String requestId, String userId, String status);

    /**
     * Called when a purchase request has been answered for a user that
     * already owns the item.
     * 
     * @param requestId
     *          The request ID for this interaction.
     * @param userId
     *          The user ID associated with this purchase request.
     */
    public void onPurchaseResponseAlreadyEntitled(String requestId, String userId);

    /**
     * Called when a purchase updates request has been answered.
     *
     * @param requestId
     *          The request ID for this interaction.
     * @param status
     *          The status of the request.
     */
    public void onPurchaseUpdatesResponseSuccess(String requestId, String status, String token);

    /**
     * Called when a purchase updates request reports a revoked item.
     *
     * @param requestId
     *          The request ID for this interaction.
     * @param userId
     *          The user ID associated with this request.
     */
    public void onPurchaseUpdatesResponseSuccessRevokedSku(String requestId, String userId);

}
