// Stand-in for the store app's billing service. It knows the products of stubs/standin/products.csv
// that have a store title, keeps owned purchases in memory, and signs purchase data with its own
// key (publicKey() is what the store console would give the developer). It answers UNPAID: a
// purchase flow ends as cancelled. Only code among the tests may call setPaid(true).
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInStore implements IInAppBillingService {

    public static final String PRODUCTS = "stubs/standin/products.csv";
    private static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
    private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private static StandInStore sStore;
    private static Application sApplication;

    private final KeyPair mKeys;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<>();
    /** Owned purchase JSON by SKU. */
    private final Map<String, String> mOwned = new LinkedHashMap<>();
    private volatile boolean mPaid;
    private int mOrders;

    private StandInStore() throws IOException, GeneralSecurityException, JSONException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeys = generator.generateKeyPair();
        for (String line : Files.readAllLines(Paths.get(PRODUCTS), StandardCharsets.UTF_8)) {
            String[] f = line.split(",", -1);
            if (line.startsWith("#") || f.length < 7 || f[5].isEmpty()) {
                continue;
            }
            mCatalogue.put(f[0], new JSONObject().put("productId", f[0]).put("type", "inapp")
                    .put("title", f[5]).put("price", f[6]).put("description", f[5] + " for the game"));
        }
    }

    /** The store of the running app; a new app (a new device) starts a new store. */
    public static synchronized StandInStore get() {
        if (sStore == null || sApplication != ActivityThread.currentApplication()) {
            try {
                sApplication = ActivityThread.currentApplication();
                sStore = new StandInStore();
            } catch (IOException | GeneralSecurityException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return sStore;
    }

    /** Tests only: whether checkout pays. */
    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    public String publicKey() {
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * The store's purchase screen: answers the buy intent with the result data that the app's
     * onActivityResult gets. Unpaid, the user cancels.
     */
    public synchronized Intent checkout(Intent buyIntent) throws JSONException, GeneralSecurityException {
        Intent data = new Intent();
        if (!mPaid) {
            return data.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        String sku = buyIntent.getStringExtra("sku");
        String json = new JSONObject().put("orderId", "GPA." + (++mOrders))
                .put("packageName", buyIntent.getStringExtra("packageName")).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyIntent.getStringExtra("developerPayload"))
                .put("purchaseToken", UUID.randomUUID().toString()).toString();
        mOwned.put(sku, json);
        return data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", sign(json));
    }

    private String sign(String json) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(mKeys.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK for every API version and type, whereas the Play store's billing service
        // reports billing as unavailable for a version or type that it does not support.
        return OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // The type argument is ignored, so every known SKU comes back as an inapp item even when
        // subscriptions are asked for; the Play store lists only items of the asked type.
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku).toString());
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        int code = !mCatalogue.containsKey(sku) ? ITEM_UNAVAILABLE : mOwned.containsKey(sku) ? ITEM_ALREADY_OWNED : OK;
        bundle.putInt("RESPONSE_CODE", code);
        if (code == OK) {
            Intent intent = new Intent(ACTION_BUY).putExtra("packageName", packageName).putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(sApplication, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and the continuation token are ignored: every owned SKU comes back in one
        // answer with no INAPP_CONTINUATION_TOKEN, while the Play store lists only purchases of
        // the asked type and may split them over several calls.
        ArrayList<String> skus = new ArrayList<>(mOwned.keySet());
        ArrayList<String> data = new ArrayList<>(mOwned.values());
        ArrayList<String> signatures = new ArrayList<>();
        try {
            for (String json : data) {
                signatures.add(sign(json));
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> owned : mOwned.entrySet()) {
            if (owned.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                mOwned.remove(owned.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
