/*
 * Immutable pair of a PriceInfo and its Google Play purchase data, stored as given with no null
 * checks, so either getter can return null.
 */
package io.landaria.player.Activities;

import io.landaria.player.Apis.models.PriceInfo;
import io.landaria.player.Helpers.GooglePlayPurchaseChecker;

public final class PurchaseState {

    private final PriceInfo model;

    private final GooglePlayPurchaseChecker.PurchaseData purchaseChecker;

    public PurchaseState(PriceInfo model, GooglePlayPurchaseChecker.PurchaseData purchaseChecker) {
        this.model = model;
        this.purchaseChecker = purchaseChecker;
    }

    public final PriceInfo getModel() {
        return this.model;
    }

    public final GooglePlayPurchaseChecker.PurchaseData getPurchaseChecker() {
        return this.purchaseChecker;
    }
}
