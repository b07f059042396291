/*
 * Immutable view of one purchasable product, built by merging amounts from a ParrotPurchaseProduct
 * with the store listing's price text, title and description from SkuDetails. Both arguments must
 * be non-null, because the constructor reads from each.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.parrot.util.SkuDetails;

public final class ParrotProduct extends Loggable {
    public final String productId;
    public final int paidAmount;
    public final int earnedAmount;
    public final int additionalAmount;
    public final int price;
    public final int priceJPY;
    public final String priceString;
    public final String title;
    public final String description;

    public ParrotProduct(String productId, ParrotPurchaseProduct product, SkuDetails details) {
        this.productId = productId;
        paidAmount = product.paidAmount;
        earnedAmount = product.earnedAmount;
        additionalAmount = product.additionalAmount;
        // price is filled from priceJPY, so price and priceJPY always hold the same number.
        price = product.priceJPY;
        priceJPY = product.priceJPY;
        priceString = details.getPrice();
        title = details.getTitle();
        description = details.getDescription();
    }
}
