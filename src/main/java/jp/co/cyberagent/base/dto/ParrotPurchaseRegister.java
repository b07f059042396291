package jp.co.cyberagent.base.dto;

/**
 * Registers a purchase before the store flow; the server answers its tid.
 */
public class ParrotPurchaseRegister extends Loggable {
    public final ParrotUserToken user = new ParrotUserToken();
    public final Purchase purchase = new Purchase();

    /**
     * The product to buy and what the purchase is for.
     */
    public static class Purchase {
        public String productId;
        public String description;
    }
}
