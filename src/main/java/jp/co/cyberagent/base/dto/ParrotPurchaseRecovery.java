/*
 * Wraps a Purchase for recovery, pulling its developer payload out as tid and its signature
 * alongside it.
 */
package jp.co.cyberagent.base.dto;

import jp.co.cyberagent.base.parrot.util.Purchase;

@SuppressWarnings("WeakerAccess")
public class ParrotPurchaseRecovery {

	public final Purchase purchaseData;
	public final String tid;
	public final String signature;

	public ParrotPurchaseRecovery(Purchase purchaseData) {
		this.purchaseData = purchaseData;
		// tid is the purchase's developer payload string, taken as is with no parsing.
		this.tid = purchaseData.getDeveloperPayload();
		this.signature = purchaseData.getSignature();
	}
}
