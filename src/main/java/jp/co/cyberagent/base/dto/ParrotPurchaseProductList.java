package jp.co.cyberagent.base.dto;

/**
 * The product list request.
 */
public class ParrotPurchaseProductList extends Loggable {
    public final ParrotUserToken user = new ParrotUserToken();
}
