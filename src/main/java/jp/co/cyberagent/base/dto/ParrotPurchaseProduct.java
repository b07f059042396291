package jp.co.cyberagent.base.dto;

/**
 * A product as the Parrot server sells it: the price in yen and the amounts that it gives.
 */
public class ParrotPurchaseProduct extends Loggable {
    public int paidAmount;
    public int earnedAmount;
    public int additionalAmount;
    public int priceJPY;
}
