package jp.co.cyberagent.base.dto;

/**
 * A game purchase handed to the game: the purchase JSON, its tid and the store's signature.
 */
public class ParrotPurchaseDataSignature extends Loggable {
    public String purchaseData;
    public String tid;
    public String signature;
}
