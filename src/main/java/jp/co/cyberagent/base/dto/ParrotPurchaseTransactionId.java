package jp.co.cyberagent.base.dto;

/**
 * The transaction id (tid) that the server gives a registered purchase.
 */
public class ParrotPurchaseTransactionId extends Loggable {
    public String tid;
}
