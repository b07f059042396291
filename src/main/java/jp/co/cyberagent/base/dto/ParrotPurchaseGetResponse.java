package jp.co.cyberagent.base.dto;

/**
 * The server's status of a transaction (see ParrotPurchaseStatus).
 */
public class ParrotPurchaseGetResponse extends Loggable {
    public String status;
}
