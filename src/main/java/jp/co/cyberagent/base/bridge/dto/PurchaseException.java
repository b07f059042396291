package jp.co.cyberagent.base.bridge.dto;

/**
 * The error JSON of a purchase that was paid but not finished: it names the purchase by its tid
 * and the store's purchase data.
 */
public class PurchaseException extends BridgeException {
    public String tid;
    public String purchaseData;
}
