package jp.co.cyberagent.base.parrot;

/**
 * The Parrot server's status of a purchase transaction.
 */
public enum ParrotPurchaseStatus {
    /** Registered; the server has not been charged. */
    INITIATED,
    /** Charged on the server; the store purchase may still need consuming. */
    CHARGED,
    /** Given up on the server. */
    CANCELED;

    /**
     * The status of the server's string in any case, or null for an unknown one.
     */
    public static ParrotPurchaseStatus of(String status) {
        for (ParrotPurchaseStatus value : values()) {
            if (value.name().equalsIgnoreCase(status)) {
                return value;
            }
        }
        return null;
    }
}
