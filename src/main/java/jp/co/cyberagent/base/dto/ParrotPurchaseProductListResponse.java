package jp.co.cyberagent.base.dto;

import java.util.HashMap;

/**
 * The server's products by product id.
 */
public class ParrotPurchaseProductListResponse extends HashMap<String, ParrotPurchaseProduct> {
}
