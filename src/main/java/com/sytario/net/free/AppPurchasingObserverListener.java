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
     * @param userChanged
     *          Whether the user differs from the one stored before.
     */
    public void onGetUserIdResponseSuccessful(String userId, boolean userChanged);

    /**
     * Called when a purchase request has been answered with a successful purchase.
     *
     * @param userId
     *          The user ID associated with this purchase request.
     * @param sku
     *          The SKU bought.
     * @param purchaseToken
     *          The purchase token of the receipt.
     */
    public void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken);

    /**
     * Called when a purchase request has been answered for a user that
     * already owns the item.
     * 
     * @param userId
     *          The user ID associated with this purchase request.
     * @param sku
     *          The SKU the user already owns.
     */
    public void onPurchaseResponseAlreadyEntitled(String userId, String sku);

    /**
     * Called for each receipt a purchase updates request has answered with.
     *
     * @param userId
     *          The user ID associated with this request.
     * @param sku
     *          The SKU the user owns.
     * @param purchaseToken
     *          The purchase token of the receipt.
     */
    public void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken);

    /**
     * Called when a purchase updates request reports a revoked item.
     *
     * @param userId
     *          The user ID associated with this request.
     * @param revokedSku
     *          The SKU taken back from the user.
     */
    public void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku);

}
