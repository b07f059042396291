package jp.co.cyberagent.base.dto;

/**
 * Charges a registered purchase with the store's purchase data and signature.
 */
public class ParrotPurchaseCharge extends Loggable {
    public final ParrotUserToken user = new ParrotUserToken();
    public final Purchase purchase = new Purchase();
    public final Log log = new Log();

    /**
     * The store's purchase and the tid that it carries.
     */
    public static class Purchase {
        public String purchaseData;
        public String signature;
        public String tid;
    }

    /**
     * Client facts logged with the charge.
     */
    public static class Log {
        public final Common common = new Common();

        /**
         * The client's address.
         */
        public static class Common {
            public String client_ip;
        }
    }
}
