/*
 * Connects the app's in-app store billing (ParrotIABilling) with a server-side purchase record
 * reached through ParrotApi. Products listed by the server are matched with store SKU details and
 * cached in mParrotProductMap. A purchase registers on the server to get a transaction id, which
 * goes to the store flow as developer payload; consumption then charges the server with the store
 * receipt before consuming in the store. Calls depend on order: onStart creates the billing
 * object, setup must finish, and getProducts must fill the cache before purchase or consume.
 * Outcomes and errors are sent as system logs through Mine.
 */
package jp.co.cyberagent.base.parrot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.Mine;
import jp.co.cyberagent.base.ParrotBase;
import jp.co.cyberagent.base.ParrotException;
import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.AsyncFilter;
import jp.co.cyberagent.base.async.BiFilter;
import jp.co.cyberagent.base.async.Filter;
import jp.co.cyberagent.base.async.Tuple2;
import jp.co.cyberagent.base.dto.ParrotProduct;
import jp.co.cyberagent.base.dto.ParrotPurchaseCharge;
import jp.co.cyberagent.base.dto.ParrotPurchaseGet;
import jp.co.cyberagent.base.dto.ParrotPurchaseGetResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseProduct;
import jp.co.cyberagent.base.dto.ParrotPurchaseProductList;
import jp.co.cyberagent.base.dto.ParrotPurchaseProductListResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseRecovery;
import jp.co.cyberagent.base.dto.ParrotPurchaseRegister;
import jp.co.cyberagent.base.dto.ParrotPurchaseTransactionId;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.parrot.util.Inventory;
import jp.co.cyberagent.base.parrot.util.Purchase;
import jp.co.cyberagent.base.parrot.util.SkuDetails;
import jp.co.cyberagent.base.util.BLog;

/**
 * Plugin obtained through create or to; the public async methods return rejected Asyncs for failed
 * preconditions rather than throwing.
 */
public class Parrot extends ParrotBase {
    private static final String TAG = Parrot.class.getSimpleName();

    /**
     * Cache keyed by productId, holding only products known to both the server and the store. Only
     * the last stage of getProducts writes it. purchase and purchaseGame reject when it is empty,
     * and consume and consumeGame look up the purchase SKU in it.
     */
    private final Map<String, ParrotProduct> mParrotProductMap;

    /**
     * Stays null until onStart runs. Only setup, setupGame and destroy check for null, so the
     * other billing methods must not be called before start.
     */
    private ParrotIABilling mBilling;
    private Mine mMine;

    protected Parrot(String appId) {
        // The three constructors differ only in the dev-mode and sandbox flags passed up; each
        // starts with an empty product cache.
        super(appId, null, false, false);
        mParrotProductMap = new HashMap<>();
    }

    protected Parrot(String appId, boolean isDevMode) {
        super(appId, null, isDevMode, false);
        mParrotProductMap = new HashMap<>();
    }

    protected Parrot(String appId, boolean isDevMode, boolean isSandbox) {
        super(appId, null, isDevMode, isSandbox);
        mParrotProductMap = new HashMap<>();
    }

    @NonNull
    public static Parrot create(String appId) {
        return new Parrot(appId);
    }

    @NonNull
    public static Parrot create(@NonNull String appId, boolean isDevMode) {
        return new Parrot(appId, isDevMode);
    }

    @NonNull
    public static Parrot create(@NonNull String appId, boolean isDevMode, boolean isSandbox) {
        return new Parrot(appId, isDevMode, isSandbox);
    }

    @NonNull
    public static Parrot to() {
        // Returns the instance registered with the plugin system, so it only works once a Parrot
        // created through create has been registered.
        return getPlugin(Parrot.class);
    }

    @NonNull
    @Override
    protected Async<Void, AsyncException> onStart(Context context, Base base) {
        // Builds the billing object and takes the Mine plugin used for system logs before the base
        // start completes.
        mBilling = ParrotIABilling.create();
        mMine = Mine.to();
        return super.onStart(context, base);
    }

    /**
     * Checks that billing exists before checking arguments, so an unstarted plugin reports
     * billing.object.empty even with bad arguments. After the store setup resolves, the setup
     * result is discarded and recoverPurchase runs, so the returned Boolean comes from recovery.
     */
    public Async<Boolean, ApiException> setup(final Activity activity,
                                              final String signature) {
        if (mBilling == null) {
            return rejectOnBillingObjectEmpty();
        }

        if (activity == null || TextUtils.isEmpty(signature)) {
            return rejectOnEmptyRequiredArgument();
        }

        return mBilling.setup(activity, signature).then(
                new AsyncFilter<Boolean, Boolean, ApiException>() {
                    @Override
                    public Async<Boolean, ApiException> filter(Boolean input) {
                        // Recovery needs a user token; without one the whole setup rejects even
                        // though the store setup succeeded.
                        return recoverPurchase();
                    }
                });
    }

    /**
     * Same checks and store setup as setup, but ends with recoverGamePurchase, which lists pending
     * purchases without charging or consuming them.
     */
    public Async<List<ParrotPurchaseRecovery>, ApiException> setupGame(final Activity activity,
                                                                       final String signature) {
        if (mBilling == null) {
            return rejectOnBillingObjectEmpty();
        }

        if (activity == null || TextUtils.isEmpty(signature)) {
            return rejectOnEmptyRequiredArgument();
        }

        return mBilling.setup(activity, signature).then(
                new AsyncFilter<Boolean, List<ParrotPurchaseRecovery>, ApiException>() {
                    @Override
                    public Async<List<ParrotPurchaseRecovery>, ApiException> filter(Boolean input) {
                        return recoverGamePurchase();
                    }
                });
    }

    @NonNull
    private <T> Async<T, ApiException> rejectOnEmptyRequiredArgument() {
        // Local argument failures are reported as HTTP 400 ApiExceptions so callers handle them
        // like server errors.
        return Async.reject(new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "required.argument.empty", "localhost"));
    }

    @NonNull
    private <T> Async<T, ApiException> rejectOnBillingObjectEmpty() {
        return Async.reject(new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "billing.object.empty", "localhost"));
    }

    public Async<List<ParrotProduct>, ApiException> getGameProducts() {
        // Game code lists products the same way as the standard flow.
        return getProducts();
    }

    /**
     * Four chained stages: fetch a fresh user token, ask the server for its product list, query
     * the store inventory for those ids, then merge both into sorted ParrotProducts.
     */
    public Async<List<ParrotProduct>, ApiException> getProducts() {
        // Dereferences mBilling directly, so it must not be called before onStart.
        if (!mBilling.isSetup()) {
            return rejectOnSetupIncomplete();
        }

        // Carries the server product map from the third stage to the last, because the last stage
        // only receives the Inventory.
        final Map<String, ParrotPurchaseProduct> parrotItemMap = new HashMap<>();

        return getFreshUserToken().then(
                new AsyncFilter<ParrotUserToken, ParrotPurchaseProductListResponse, ApiException>() {
                    @Override
                    public Async<ParrotPurchaseProductListResponse, ApiException> filter(
                            ParrotUserToken input) {
                        ParrotPurchaseProductList dto = new ParrotPurchaseProductList();
                        dto.user.token = input.token;

                        return ApiAsync.when(
                                ParrotApi.call()
                                        .productsList(getAppId(), getDevice(), dto));
                    }
                }).then(
                new Filter<ParrotPurchaseProductListResponse, Map<String, ParrotPurchaseProduct>>() {
                    @Override
                    public Map<String, ParrotPurchaseProduct> filter(
                            ParrotPurchaseProductListResponse input) {
                        BLog.d(TAG, "ParrotApi#productsList result=%s", input);

                        // Exposes the response map read-only for the next stage.
                        return Collections.unmodifiableMap(input);
                    }
                }).then(
                new AsyncFilter<Map<String, ParrotPurchaseProduct>, Inventory, ApiException>() {
                    @Override
                    public Async<Inventory, ApiException> filter(
                            Map<String, ParrotPurchaseProduct> input) {
                        // A server list that is null or empty rejects with response.body.empty
                        // before the store is queried, and the cache keeps its previous contents.
                        if (input == null || input.isEmpty()) {
                            return Async.reject(
                                    new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "response.body.empty", "localhost"));
                        }

                        parrotItemMap.clear();
                        parrotItemMap.putAll(input);

                        // Asks the store for details of exactly the server's product ids.
                        return mBilling.queryInventory(
                                new ArrayList<>(input.keySet()));
                    }
                }).then(
                new Filter<Inventory, List<ParrotProduct>>() {
                    @Override
                    public List<ParrotProduct> filter(Inventory inventory) {
                        // Products that have no store SKU details are dropped here.
                        Map<String, ParrotProduct> productMap = convertProductMap(parrotItemMap,
                                inventory);
                        // Cleared and refilled only when the chain reaches this stage, so a failed
                        // call leaves the earlier cache in place.
                        mParrotProductMap.clear();
                        mParrotProductMap.putAll(productMap);

                        List<ParrotProduct> products = new ArrayList<>(mParrotProductMap.values());
                        // HashMap order is unspecified, so results are sorted by productId
                        // ascending; for example ids "b", "a", "c" come back as a, b, c.
                        Collections.sort(products, new Comparator<ParrotProduct>() {
                            @Override
                            public int compare(ParrotProduct lhs, ParrotProduct rhs) {
                                return lhs.productId.compareTo(rhs.productId);
                            }
                        });

                        return products;
                    }
                });
    }

    /**
     * Finds pending store purchases and settles each one according to its server status.
     * Per-purchase results are discarded, and the chain resolves true once all of them finish.
     */
    public Async<Boolean, ApiException> recoverPurchase() {
        // Checks the token before the billing setup, so a missing token takes priority in the
        // error reported.
        if (!isUserTokenCreated()) {
            return rejectOnEmptyUserToken();
        }

        if (!mBilling.isSetup()) {
            return rejectOnSetupIncomplete();
        }

        return getFreshUserToken().then(
                new AsyncFilter<ParrotUserToken, Tuple2<ParrotUserToken, List<Purchase>>,
                        ApiException>() {
                    @Override
                    public Async<Tuple2<ParrotUserToken, List<Purchase>>,
                            ApiException> filter(ParrotUserToken input) {
                        // Pairs the fresh token with the pending purchase list so the next stage
                        // can pass both to recoverConsumption.
                        return Async.join(
                                input,
                                listPendingPurchases());
                    }
                }).then(
                new AsyncFilter<Tuple2<ParrotUserToken, List<Purchase>>, List<Boolean>,
                        ApiException>() {
                    @Override
                    public Async<List<Boolean>, ApiException> filter(
                            Tuple2<ParrotUserToken, List<Purchase>> input) {
                        List<Async<Boolean, ApiException>> requests = new ArrayList<>();

                        // One recovery request per pending purchase, each run as its own Async and
                        // combined with Async.all.
                        for (final Purchase purchase : input.value2) {
                            requests.add(recoverConsumption(purchase, input.value1));
                        }

                        return Async.all(requests);
                    }
                }).then(
                new AsyncFilter<List<Boolean>, Boolean, ApiException>() {
                    @Override
                    public Async<Boolean, ApiException> filter(List<Boolean> input) {
                        // Maps the per-purchase results to a single true.
                        return Async.resolve(true);
                    }
                });
    }

    /**
     * Wraps each pending purchase in a ParrotPurchaseRecovery and hands the list to the caller,
     * with no server status check and no consumption. The setup check comes only from getProducts
     * inside listPendingPurchases.
     */
    public Async<List<ParrotPurchaseRecovery>, ApiException> recoverGamePurchase() {
        return listPendingPurchases().then(
                new AsyncFilter<List<Purchase>, List<ParrotPurchaseRecovery>, ApiException>() {
                    @Override
                    public Async<List<ParrotPurchaseRecovery>, ApiException> filter(
                            List<Purchase> input) {
                        List<Async<ParrotPurchaseRecovery, ApiException>> jobs = new ArrayList<>();

                        for (Purchase purchase : input) {
                            // Each entry is already resolved, so Async.all only gathers them into
                            // a list in input order.
                            jobs.add(Async.resolve(new ParrotPurchaseRecovery(purchase)));
                        }

                        return Async.all(jobs);
                    }
                });
    }

    /**
     * Settles one pending purchase. It reads the server status by the transaction id stored as
     * developer payload, then either does a full consume or only the store consumption, and logs
     * the outcome.
     */
    private Async<Boolean, ApiException> recoverConsumption(final Purchase purchase,
                                                            ParrotUserToken token) {
        ParrotPurchaseGet dto = new ParrotPurchaseGet();
        // The developer payload holds the tid that purchase passed to launchPurchaseFlow, which
        // ties the store purchase to the server record.
        dto.purchase.tid = purchase.getDeveloperPayload();
        dto.user.token = token.token;

        return ApiAsync.when(
                ParrotApi.call()
                        .purchaseGet(
                                getAppId(),
                                getDevice(),
                                dto))
                .then(new BiFilter<ParrotPurchaseGetResponse, ApiException,
                        Async<ParrotPurchaseStatus, ApiException>>() {
                    @Override
                    public Async<ParrotPurchaseStatus, ApiException> filter(
                            ParrotPurchaseGetResponse input, ApiException exception) {
                        // A client error from the status lookup is treated as CHARGED, so the
                        // purchase still goes on to store consumption instead of staying stuck.
                        // Any other error rejects the recovery.
                        if (exception != null) {
                            if (exception.isClientError()) {
                                return Async.resolve(ParrotPurchaseStatus.CHARGED);
                            } else {
                                return Async.reject(exception);
                            }
                        }

                        // A status string that ParrotPurchaseStatus.of does not recognize rejects
                        // with HTTP 500 invalid.parrot.purchase.status.
                        ParrotPurchaseStatus status = ParrotPurchaseStatus.of(input.status);
                        if (status != null) {
                            return Async.resolve(status);
                        } else {
                            return Async.reject(
                                    new ApiException(HttpURLConnection.HTTP_INTERNAL_ERROR, "invalid.parrot.purchase.status",
                                            "localhost"));
                        }
                    }
                })
                .then(new AsyncFilter<ParrotPurchaseStatus, Boolean, ApiException>() {
                    @Override
                    public Async<Boolean, ApiException> filter(ParrotPurchaseStatus input) {
                        // INITIATED means the server has not yet recorded the charge, so consume
                        // runs both the server charge and the store consumption. CHARGED needs
                        // only the store consumption. Every other status rejects as
                        // billing.transaction.inconsistent.
                        switch (input) {
                            case INITIATED:
                                BLog.v(TAG,
                                        "Recovery start - consume parrot purchase: %s",
                                        purchase);
                                return consume(purchase);
                            case CHARGED:
                                BLog.v(TAG,
                                        "Recovery start - consume billing purchase: %s",
                                        purchase);
                                return mBilling.consume(purchase);
                            default:
                                BLog.w(TAG, "Unprocessable state: %s", input);
                                return Async.reject(
                                        new ApiException(HttpURLConnection.HTTP_INTERNAL_ERROR, "billing.transaction.inconsistent",
                                                "localhost"));
                        }
                    }
                })
                .then(
                        new BiFilter<Boolean, ApiException, Async<Boolean, ApiException>>() {
                            @Override
                            public Async<Boolean, ApiException> filter(Boolean input,
                                                                       ApiException error) {

                                // Receives either the consume result or the error. A non-null
                                // result is logged as cab_purchase_recover with the order id;
                                // otherwise the error is logged and passed on.
                                Map<String, Object> contents = new HashMap<>();
                                if (input != null) {
                                    // Success logging
                                    contents.put("orderId", purchase.getOrderId());

                                    mMine.addSysLog()
                                            .actionType("cab_purchase_recover")
                                            .contents(contents)
                                            .applicationId(getAppId())
                                            .userToken(getUserToken())
                                            .build()
                                            .request()
                                            .done();

                                    return Async.resolve(input);
                                }
                                logError("cab_purchase_recover", error);
                                return Async.reject(error);
                            }
                        });
    }

    /**
     * Lists store purchases that the app still holds for known products. It refreshes the product
     * list through getProducts first, so it needs the same setup and rewrites the cache.
     */
    private Async<List<Purchase>, ApiException> listPendingPurchases() {
        return getProducts()
                .then(
                        new AsyncFilter<List<ParrotProduct>,
                                Tuple2<List<ParrotProduct>, Inventory>, ApiException>() {
                            @Override
                            public Async<Tuple2<List<ParrotProduct>, Inventory>,
                                    ApiException> filter(List<ParrotProduct> input) {
                                // Queries the whole inventory without a SKU list and pairs it with
                                // the product list for the filtering stage.
                                return Async.join(input, mBilling.queryInventory());
                            }
                        })
                .then(
                        new Filter<Tuple2<List<ParrotProduct>, Inventory>, List<Purchase>>() {
                            @Override
                            public List<Purchase> filter(Tuple2<List<ParrotProduct>,
                                    Inventory> input) {
                                List<ParrotProduct> products = input.value1;
                                Inventory inventory = input.value2;

                                List<Purchase> pendings = new ArrayList<>();
                                // Keeps only purchases whose SKU is a listed product; for example,
                                // with products [a, b] and owned purchases for b and c, the result
                                // is [b].
                                for (ParrotProduct product : products) {
                                    Purchase purchase = inventory.getPurchase(product.productId);
                                    if (purchase != null) {
                                        pendings.add(purchase);
                                    }
                                }

                                return pendings;
                            }
                        });
    }

    /**
     * Builds ParrotProducts for entries that have both a server record and store SKU details; for
     * example, server {a, b} with details only for a gives {a}.
     */
    private Map<String, ParrotProduct> convertProductMap(
            Map<String, ParrotPurchaseProduct> serverProductMap, Inventory inventory) {
        Map<String, ParrotProduct> productMap = new HashMap<>();

        for (Map.Entry<String, ParrotPurchaseProduct> entry : serverProductMap.entrySet()) {
            String productId = entry.getKey();
            ParrotPurchaseProduct product = entry.getValue();
            SkuDetails skuDetails = inventory.getSkuDetails(productId);
            if (skuDetails != null) {
                productMap.put(productId, new ParrotProduct(productId, product, skuDetails));
            }
        }

        return productMap;
    }

    public Async<Purchase, ApiException> purchaseGame(
            final Activity activity,
            final String productId,
            final String description) {
        // Goes through the full purchase flow, including server registration and the description
        // check.
        return purchase(activity, productId, description);
    }

    /**
     * Runs the store flow directly with testTid as developer payload, with no server registration
     * and no description check. The token, setup and product-cache checks still apply.
     */
    public Async<Purchase, ApiException> purchaseGame(
            final Activity activity,
            final String productId,
            final String description,
            String testTid) {
        if (!isUserTokenCreated()) {
            return rejectOnEmptyUserToken();
        }

        if (!mBilling.isSetup()) {
            return rejectOnSetupIncomplete();
        }

        if (mParrotProductMap.isEmpty()) {
            return rejectOnEmptyProduct();
        }

        // On success, the purchase is logged with the same fields as purchase.
        return mBilling.launchPurchaseFlow(activity, productId, testTid)
                .then(
                        new BiFilter<Purchase, ApiException, Async<Purchase, ApiException>>() {
                            @Override
                            public Async<Purchase, ApiException> filter(Purchase input,
                                                                        ApiException error) {
                                if (input != null) {
                                    // Success logging
                                    Map<String, Object> contents = new HashMap<>();
                                    contents.put("orderId", input.getOrderId());
                                    contents.put("packageName", input.getPackageName());
                                    contents.put("sku", input.getSku());
                                    contents.put("purchaseTime", input.getPurchaseTime());
                                    contents.put("purchaseState", input.getPurchaseState());
                                    contents.put("developerPayload", input.getDeveloperPayload());
                                    contents.put("token", input.getToken());

                                    mMine.addSysLog()
                                            .actionType("cab_google_play_purchase")
                                            .contents(contents)
                                            .applicationId(getAppId())
                                            .userToken(getUserToken())
                                            .build()
                                            .request()
                                            .done();

                                    return Async.resolve(input);
                                }
                                logError("cab_google_play_purchase", error);
                                return Async.reject(error);
                            }
                        });
    }

    /**
     * Registers the purchase on the server to get a transaction id, launches the store purchase
     * flow with that id, and logs the outcome. The returned Purchase still needs consume to finish
     * it.
     */
    public Async<Purchase, ApiException> purchase(final Activity activity, final String productId,
                                                  final String description) {
        // Checks run in order (user token, billing setup, product cache, description), and the
        // first failure decides the rejection.
        if (!isUserTokenCreated()) {
            return rejectOnEmptyUserToken();
        }

        if (!mBilling.isSetup()) {
            return rejectOnSetupIncomplete();
        }

        if (mParrotProductMap.isEmpty()) {
            // The cache must be filled by getProducts first, although productId itself is not
            // checked against it here.
            return rejectOnEmptyProduct();
        }

        if (TextUtils.isEmpty(description)) {
            return Async.reject(
                    new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "billing.description.empty", "localhost"));
        }

        return getFreshUserToken().then(
                new AsyncFilter<ParrotUserToken, ParrotPurchaseTransactionId, ApiException>() {
                    @Override
                    public Async<ParrotPurchaseTransactionId, ApiException> filter(
                            ParrotUserToken input) {

                        ParrotPurchaseRegister dto = new ParrotPurchaseRegister();
                        dto.purchase.productId = productId;
                        dto.purchase.description = description;
                        dto.user.token = input.token;

                        return ApiAsync.when(ParrotApi.call()
                                .purchaseRegister(
                                        getAppId(),
                                        getDevice(),
                                        dto));
                    }
                }).then(
                new AsyncFilter<ParrotPurchaseTransactionId, Purchase, ApiException>() {
                    @Override
                    public Async<Purchase, ApiException> filter(
                            ParrotPurchaseTransactionId input) {

                        // The server tid becomes the developer payload, which consume and
                        // recoverConsumption later read back to find the server record.
                        return mBilling.launchPurchaseFlow(activity, productId, input.tid);
                    }
                }).then(
                new BiFilter<Purchase, ApiException, Async<Purchase, ApiException>>() {
                    @Override
                    public Async<Purchase, ApiException> filter(Purchase input,
                                                                ApiException error) {
                        // Receives either the store Purchase or the error from any earlier stage.
                        // Success logs the receipt fields as cab_google_play_purchase; failure
                        // logs the error and keeps the rejection.
                        if (input != null) {
                            // Success logging
                            Map<String, Object> contents = new HashMap<>();
                            contents.put("orderId", input.getOrderId());
                            contents.put("packageName", input.getPackageName());
                            contents.put("sku", input.getSku());
                            contents.put("purchaseTime", input.getPurchaseTime());
                            contents.put("purchaseState", input.getPurchaseState());
                            contents.put("developerPayload", input.getDeveloperPayload());
                            contents.put("token", input.getToken());

                            mMine.addSysLog()
                                    .actionType("cab_google_play_purchase")
                                    .contents(contents)
                                    .applicationId(getAppId())
                                    .userToken(getUserToken())
                                    .build()
                                    .request()
                                    .done();

                            return Async.resolve(input);
                        }
                        logError("cab_google_play_purchase", error);
                        return Async.reject(error);
                    }
                });
    }

    /**
     * Sends the store receipt to the server as a charge, then consumes the purchase in the store
     * and logs the result. A server client error still allows store consumption, but other server
     * errors stop before it.
     */
    public Async<Boolean, ApiException> consume(final Purchase purchase) {
        BLog.d(TAG, "Consuming purchase info=%s", purchase);

        // A null purchase, a null SKU or a SKU missing from the cache all reject as
        // billing.product.empty, so getProducts must have filled the cache for this SKU.
        if (purchase == null || purchase.getSku() == null) {
            return rejectOnEmptyProduct();
        }

        ParrotProduct product = mParrotProductMap.get(purchase.getSku());
        if (product == null) {
            return rejectOnEmptyProduct();
        }
        return getFreshUserToken().then(
                new AsyncFilter<ParrotUserToken, Void, ApiException>() {
                    @Override
                    public Async<Void, ApiException> filter(ParrotUserToken input) {
                        ParrotPurchaseCharge dto = new ParrotPurchaseCharge();
                        dto.user.token = input.token;
                        // Sends the raw purchase JSON and its signature with the tid so the server
                        // can match the receipt to the registered purchase.
                        dto.purchase.purchaseData = purchase.getOriginalJson();
                        dto.purchase.signature = purchase.getSignature();
                        dto.purchase.tid = purchase.getDeveloperPayload();
                        dto.log.common.client_ip = Util.getIpAddress(true);

                        BLog.v(TAG, "ParrotPurchaseCharge dto=%s", dto);

                        return ApiAsync.when(
                                ParrotApi.call()
                                        .purchaseCharge(getAppId(), getDevice(), dto));
                    }
                }).then(
                new BiFilter<Void, ApiException, Async<Boolean, ApiException>>() {
                    @Override
                    public Async<Boolean, ApiException> filter(Void input, ApiException error) {
                        // Receives either the charge result or the error.
                        if (error != null) {
                            BLog.w(TAG,
                                    "Parrot purchase failed: { status: %s, code: %s, message:%s }",
                                    error.getStatus(),
                                    error.getCode(),
                                    error.getMessage());

                            // Client errors still lead to store consumption. Other errors stop
                            // before it, leaving the store purchase unconsumed so a later recovery
                            // may pick it up.
                            if (error.isClientError()) {
                                BLog.i(TAG,
                                        "Proceed to google play consumption while parrot purchase erred");
                                return mBilling.consume(purchase);
                            }
                            return Async.reject(error);
                        }

                        return mBilling.consume(purchase);
                    }
                }).then(
                new BiFilter<Boolean, ApiException, Async<Boolean, ApiException>>() {
                    @Override
                    public Async<Boolean, ApiException> filter(Boolean input, ApiException error) {
                        // A non-null store result is logged as cab_google_play_consumption with
                        // the order id and the consumed flag; otherwise the error is logged and
                        // the rejection kept.
                        if (input != null) {
                            // Success logging
                            Map<String, Object> contents = new HashMap<>();
                            contents.put("orderId", purchase.getOrderId());
                            contents.put("consumed", input);

                            mMine.addSysLog()
                                    .actionType("cab_google_play_consumption")
                                    .contents(contents)
                                    .applicationId(getAppId())
                                    .userToken(getUserToken())
                                    .build()
                                    .request()
                                    .done();

                            return Async.resolve(input);
                        }
                        logError("cab_google_play_consumption", error);
                        return Async.reject(error);
                    }
                });
    }

    /**
     * Same precondition checks as consume, but only consumes in the store, with no server charge.
     */
    public Async<Boolean, ApiException> consumeGame(final Purchase purchase) {
        BLog.d(TAG, "Consuming purchase info=%s", purchase);

        if (purchase == null || purchase.getSku() == null) {
            return rejectOnEmptyProduct();
        }

        ParrotProduct product = mParrotProductMap.get(purchase.getSku());
        if (product == null) {
            return rejectOnEmptyProduct();
        }

        return mBilling.consume(purchase).then(
                new BiFilter<Boolean, ApiException, Async<Boolean, ApiException>>() {
                    @Override
                    public Async<Boolean, ApiException> filter(Boolean input, ApiException error) {
                        if (input != null) {
                            // Success logging
                            Map<String, Object> contents = new HashMap<>();
                            contents.put("orderId", purchase.getOrderId());
                            contents.put("consumed", input);

                            mMine.addSysLog()
                                    .actionType("cab_google_play_consumption")
                                    .contents(contents)
                                    .applicationId(getAppId())
                                    .userToken(getUserToken())
                                    .build()
                                    .request()
                                    .done();

                            return Async.resolve(input);
                        }
                        logError("cab_google_play_consumption", error);
                        return Async.reject(error);
                    }
                });
    }

    /**
     * Sends one system log under the given action whose contents hold a nested error map of
     * status, code and domain id. The detail field is added only for ParrotException, and error
     * must be non-null.
     */
    private void logError(String action, ApiException error) {
        Map<String, Object> contents = new HashMap<>();

        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("status", error.getStatus());
        errorMap.put("code", error.getCode());
        errorMap.put("domainId", error.getDomainId());
        if (error instanceof ParrotException) {
            errorMap.put("detail", ((ParrotException) error).getDetail());
        }
        contents.put("error", errorMap);

        mMine.addSysLog()
                .actionType(action)
                .contents(contents)
                .applicationId(getAppId())
                .userToken(getUserToken())
                .build()
                .request()
                .done();
    }

    /**
     * Game code routes activity results the same way as the standard flow.
     */
    public boolean handleGameActivityResult(int requestCode, int resultCode, Intent data) {
        return handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Forwards the activity result to the billing object, which reports whether it handled the
     * result. The results of the activity used to launch a purchase must reach here for the store
     * flow to complete.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mBilling.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null-checked so it is harmless if the plugin never started.
     */
    public void destroy() {
        if (mBilling != null) {
            mBilling.destroy();
        }
    }

    /**
     * Setup failures use HTTP 401, unlike the other local failures, which use 400.
     */
    private <T> Async<T, ApiException> rejectOnSetupIncomplete() {
        BLog.v(TAG, "Process rejected due to incomplete setup");

        return Async.reject(
                new ApiException(HttpURLConnection.HTTP_UNAUTHORIZED, "billing.setup.incomplete", "localhost"));
    }

    /**
     * This is the one local rejection that uses play.google.com rather than localhost as the third
     * argument.
     */
    private <T> Async<T, ApiException> rejectOnEmptyProduct() {
        BLog.v(TAG, "Process rejected due to empty product");

        return Async.reject(
                new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "billing.product.empty", "play.google.com"));
    }
}
