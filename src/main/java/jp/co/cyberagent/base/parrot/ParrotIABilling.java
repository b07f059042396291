/*
 * Wraps the store's in-app billing service behind Async results. setup must run first: it parses
 * the public key and binds the service, and the other calls use the bound service and the stored
 * key. Queries and consumes run one after another on a single background thread. The purchase flow
 * runs on the activity's main thread and ends only when the app passes its activity results to
 * handleActivityResult. Every purchase the store reports is checked against the key before it is
 * handed on, and destroy unbinds the service.
 */
package jp.co.cyberagent.base.parrot;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.parrot.util.Inventory;
import jp.co.cyberagent.base.parrot.util.Purchase;
import jp.co.cyberagent.base.parrot.util.SkuDetails;
import jp.co.cyberagent.base.util.BLog;

/**
 * The store's in-app billing (version 3) for one-time products: binds the store's service, asks it
 * off the main thread, and checks every purchase against the app's public key (the signature
 * given to setup). Its errors use the domain "play.google.com".
 */
public class ParrotIABilling {

    private static final String TAG = ParrotIABilling.class.getSimpleName();

    /**
     * handleActivityResult takes only results with this request code, the one that
     * launchPurchaseFlow starts the store screen with.
     */
    public static final int REQUEST_CODE = 10001;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String DOMAIN = "play.google.com";
    /**
     * Store response codes: 0 is success and 1 is a cancel by the user; responseError turns any
     * other code into a 500.
     */
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;

    /** Store calls block, so they run here in turn. */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private Context mContext;
    /**
     * Volatile because the service callbacks write it on the main thread while queries and
     * consumes read it on the executor thread; non-null means the service is bound and supports
     * billing.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mConnection;
    private PublicKey mPublicKey;
    /**
     * The one purchase waiting for the store screen's result; it is set only once the buy intent
     * is in hand, and handleActivityResult clears it when it takes it.
     */
    private Async<Purchase, ApiException> mPurchaseFlow;

    private ParrotIABilling() {
    }

    public static ParrotIABilling create() {
        return new ParrotIABilling();
    }

    /**
     * Binds the store's billing service; resolves true once in-app billing is supported. An
     * unreadable public key rejects at once.
     */
    public Async<Boolean, ApiException> setup(Activity activity, String signature) {
        final Async<Boolean, ApiException> async = new Async<>();
        try {
            // The key is parsed on every call, even when already set up, so a later setup with
            // another signature replaces the key that verify uses; bad Base64 or a bad key both
            // reject with a 400.
            mPublicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signature, Base64.DEFAULT)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return Async.reject(new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "billing.public.key.invalid", DOMAIN));
        }
        // Once bound, setup does not bind again and resolves true at once.
        if (isSetup()) {
            return Async.resolve(true);
        }
        mContext = activity.getApplicationContext();
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // The service is kept only when it supports version 3 in-app items; otherwise,
                    // or if the check throws, it is dropped and setup rejects with 503.
                    if (service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP) == RESPONSE_OK) {
                        mService = service;
                        async.onResult(true, null);
                        return;
                    }
                } catch (RemoteException e) {
                    BLog.w(TAG, "billing service: %s", e);
                }
                async.onResult(null, new ApiException(HttpURLConnection.HTTP_UNAVAILABLE, "billing.unavailable", DOMAIN));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing it makes isSetup false, so the next setup binds again.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // When bindService refuses, no callback will come, so setup rejects here and clears the
        // connection so that destroy does not unbind it.
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            mConnection = null;
            async.onResult(null, new ApiException(HttpURLConnection.HTTP_UNAVAILABLE, "billing.unavailable", DOMAIN));
        }
        return async;
    }

    public boolean isSetup() {
        return mService != null;
    }

    /**
     * The owned purchases and the store's details of the given products.
     */
    public Async<Inventory, ApiException> queryInventory(final List<String> skus) {
        final Async<Inventory, ApiException> async = new Async<>();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Inventory inventory = new Inventory();
                    String packageName = mContext.getPackageName();
                    // Before setup has bound the service, mService is null; the throw is caught
                    // below as billing.query.failed.
                    Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
                    checkResponse(owned.getInt("RESPONSE_CODE"));
                    List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The data and signature lists match by index; a purchase whose signature
                    // fails is skipped with a warning rather than failing the query.
                    for (int i = 0; i < data.size(); i++) {
                        if (verify(data.get(i), signatures.get(i))) {
                            inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                        } else {
                            BLog.w(TAG, "purchase with a wrong signature skipped: %s", data.get(i));
                        }
                    }
                    // Details are asked for only for a non-empty list, so null or empty gives the
                    // owned purchases alone; the list is copied because a Bundle takes an
                    // ArrayList.
                    if (skus != null && !skus.isEmpty()) {
                        Bundle query = new Bundle();
                        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
                        Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                        checkResponse(details.getInt("RESPONSE_CODE"));
                        for (String json : details.getStringArrayList("DETAILS_LIST")) {
                            inventory.addSkuDetails(new SkuDetails(json));
                        }
                    }
                    async.onResult(inventory, null);
                } catch (ApiException e) {
                    async.onResult(null, e);
                } catch (RemoteException | JSONException | RuntimeException e) {
                    async.onResult(null, new ApiException(HttpURLConnection.HTTP_INTERNAL_ERROR, "billing.query.failed", DOMAIN, String.valueOf(e)));
                }
            }
        });
        return async;
    }

    /**
     * The owned purchases only.
     */
    public Async<Inventory, ApiException> queryInventory() {
        return queryInventory(null);
    }

    /**
     * Opens the store's purchase screen for the product with the tid as developer payload. The
     * purchase resolves when the activity's result reaches handleActivityResult.
     */
    public Async<Purchase, ApiException> launchPurchaseFlow(final Activity activity, final String sku, final String tid) {
        final Async<Purchase, ApiException> async = new Async<>();
        // Runs on the activity's main thread, where the store screen is started; the Async is
        // returned before this runs.
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, tid);
                    checkResponse(buy.getInt("RESPONSE_CODE"));
                    PendingIntent intent = buy.getParcelable("BUY_INTENT");
                    // Set just before the screen starts, so a buy intent refused by checkResponse
                    // leaves no flow behind; a later launch replaces any flow still held.
                    mPurchaseFlow = async;
                    activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
                } catch (ApiException e) {
                    async.onResult(null, e);
                } catch (RemoteException | IntentSender.SendIntentException | RuntimeException e) {
                    mPurchaseFlow = null;
                    async.onResult(null, new ApiException(HttpURLConnection.HTTP_INTERNAL_ERROR, "billing.launch.failed", DOMAIN, String.valueOf(e)));
                }
            }
        });
        return async;
    }

    /**
     * Ends the running purchase flow with the store's answer. False when the result is not the
     * purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or no flow waiting, is left to the caller, so an app can pass
        // every activity result through here.
        if (requestCode != REQUEST_CODE || mPurchaseFlow == null) {
            return false;
        }
        Async<Purchase, ApiException> flow = mPurchaseFlow;
        // The flow is taken before it is answered, so a repeated result for the same request
        // returns false.
        mPurchaseFlow = null;
        // No data counts as a cancel, and a missing RESPONSE_CODE extra counts as 0. For example,
        // code 1 gives 400 billing.user.canceled, RESULT_OK with code 5 gives 500
        // billing.response.5, and a non-OK result with code 0 gives billing.response.0.
        int response = data == null ? RESPONSE_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            flow.onResult(null, responseError(response));
            return true;
        }
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        try {
            // An empty or unverified purchase is a 400; a JSONException from the Purchase
            // constructor, for data that does not parse, is a 500.
            if (TextUtils.isEmpty(json) || !verify(json, signature)) {
                flow.onResult(null, new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "billing.signature.invalid", DOMAIN));
            } else {
                flow.onResult(new Purchase(ITEM_TYPE_INAPP, json, signature), null);
            }
        } catch (JSONException e) {
            flow.onResult(null, new ApiException(HttpURLConnection.HTTP_INTERNAL_ERROR, "billing.purchase.invalid", DOMAIN));
        }
        return true;
    }

    public Async<Boolean, ApiException> consume(final Purchase purchase) {
        final Async<Boolean, ApiException> async = new Async<>();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The purchase's token names what to consume; a non-zero answer rejects
                    // through responseError, and a missing service throws and becomes
                    // billing.consume.failed.
                    checkResponse(mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken()));
                    async.onResult(true, null);
                } catch (ApiException e) {
                    async.onResult(null, e);
                } catch (RemoteException | RuntimeException e) {
                    async.onResult(null, new ApiException(HttpURLConnection.HTTP_INTERNAL_ERROR, "billing.consume.failed", DOMAIN, String.valueOf(e)));
                }
            }
        });
        return async;
    }

    public void destroy() {
        // Unbinds only a connection that bindService accepted, then clears the service so that
        // isSetup is false and setup would bind again.
        if (mConnection != null) {
            mContext.unbindService(mConnection);
            mConnection = null;
        }
        mService = null;
    }

    private static void checkResponse(int response) throws ApiException {
        if (response != RESPONSE_OK) {
            throw responseError(response);
        }
    }

    /**
     * A cancel by the user is a 400, any other failed response a 500.
     */
    private static ApiException responseError(int response) {
        // For example, 1 gives a 400 named billing.user.canceled and 6 a 500 named
        // billing.response.6, so the store's code stays readable in the error.
        return new ApiException(response == RESPONSE_USER_CANCELED ? HttpURLConnection.HTTP_BAD_REQUEST : HttpURLConnection.HTTP_INTERNAL_ERROR,
                response == RESPONSE_USER_CANCELED ? "billing.user.canceled" : "billing.response." + response, DOMAIN);
    }

    /**
     * Checks a SHA1withRSA signature over the UTF-8 bytes of the JSON with the key from setup; an
     * empty or non-Base64 signature, or no key yet, gives false rather than an exception.
     */
    private boolean verify(String json, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(mPublicKey);
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            return !TextUtils.isEmpty(signature) && verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
