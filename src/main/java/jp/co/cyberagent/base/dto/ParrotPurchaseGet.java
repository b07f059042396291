package jp.co.cyberagent.base.dto;

/**
 * The transaction status request.
 */
public class ParrotPurchaseGet extends Loggable {
    public final ParrotUserToken user = new ParrotUserToken();
    public final Purchase purchase = new Purchase();

    /**
     * The transaction asked for.
     */
    public static class Purchase {
        public String tid;
    }
}
