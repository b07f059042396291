/*
 * Declares the Parrot server's calls as a Retrofit interface. Each method is a POST: {app} in the
 * path comes from the app id, the X-Parrot-Device header names this device, and the @Body object
 * becomes the request body. A Call runs only when the caller executes or enqueues it. Account,
 * device, link and connect calls share ParrotAccountRequest, while purchase calls take their own
 * request types.
 */
package jp.co.cyberagent.base.parrot;

import jp.co.cyberagent.base.api.ApiAsync;
import jp.co.cyberagent.base.dto.ParrotAccountRequest;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectAddResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotDeviceConnectCreateResponse;
import jp.co.cyberagent.base.dto.ParrotMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseCharge;
import jp.co.cyberagent.base.dto.ParrotPurchaseGet;
import jp.co.cyberagent.base.dto.ParrotPurchaseGetResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseProductList;
import jp.co.cyberagent.base.dto.ParrotPurchaseProductListResponse;
import jp.co.cyberagent.base.dto.ParrotPurchaseRegister;
import jp.co.cyberagent.base.dto.ParrotPurchaseTransactionId;
import jp.co.cyberagent.base.dto.ParrotSwitchConnectApplyResponse;
import jp.co.cyberagent.base.dto.ParrotTokenResult;
import jp.co.cyberagent.base.dto.ParrotUser;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The Parrot server's calls. Each names the app and this device; link calls name the kind of
 * link: "ameba", "google", "googleplay" or "account".
 */
public interface ParrotApi {

    String DEVICE = "X-Parrot-Device";

    /**
     * The calls at the server address of the running Parrot.
     */
    static ParrotApi call() {
        // The server URL is read from Parrot.to() each time call() runs, so the result points at
        // the address that is current at that moment.
        return ApiAsync.create(ParrotApi.class, Parrot.to().getServerUrl());
    }

    /**
     * Retrofit fills {app} with appId, so userCreate("x", ...) posts to parrot/x/users/create; the
     * answered ParrotUser carries the token this device then holds.
     */
    @POST("parrot/{app}/users/create")
    Call<ParrotUser> userCreate(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    /**
     * Answers a ParrotTokenResult, whose isValid tells whether the token sent in dto.user holds.
     */
    @POST("parrot/{app}/users/check")
    Call<ParrotTokenResult> userCheck(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    @POST("parrot/{app}/users/reset")
    Call<ParrotUser> userReset(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    @POST("parrot/{app}/users/get")
    Call<ParrotUser> userGet(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    /**
     * A Call<Void> reads no body, so success or the HTTP error is all the caller learns; the same
     * holds for the link create/check/remove, connect check/remove and charge calls.
     */
    @POST("parrot/{app}/devices/register")
    Call<Void> deviceRegister(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    /**
     * The answered code is what migrationApply sends in dto.code on another device to take the
     * user over.
     */
    @POST("parrot/{app}/migrations/create")
    Call<ParrotMigrationCreateResponse> migrationCreate(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    @POST("parrot/{app}/migrations/apply")
    Call<ParrotUser> migrationApply(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    /**
     * kind is a second path segment, so linkCreate(app, device, "google", dto) posts to
     * parrot/{app}/links/google/create; all four link calls fill it the same way.
     */
    @POST("parrot/{app}/links/{kind}/create")
    Call<Void> linkCreate(@Path("app") String appId, @Header(DEVICE) String device, @Path("kind") String kind, @Body ParrotAccountRequest dto);

    @POST("parrot/{app}/links/{kind}/apply")
    Call<ParrotUser> linkApply(@Path("app") String appId, @Header(DEVICE) String device, @Path("kind") String kind, @Body ParrotAccountRequest dto);

    @POST("parrot/{app}/links/{kind}/check")
    Call<Void> linkCheck(@Path("app") String appId, @Header(DEVICE) String device, @Path("kind") String kind, @Body ParrotAccountRequest dto);

    @POST("parrot/{app}/links/{kind}/remove")
    Call<Void> linkRemove(@Path("app") String appId, @Header(DEVICE) String device, @Path("kind") String kind, @Body ParrotAccountRequest dto);

    /**
     * Connect calls group devices under one connect key: create makes the key, apply joins this
     * device and answers a user with a token for it, and switch moves this device to the
     * connection's user with a new token.
     */
    @POST("parrot/{app}/connects/create")
    Call<ParrotDeviceConnectCreateResponse> connectCreate(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    @POST("parrot/{app}/connects/add")
    Call<ParrotDeviceConnectAddResponse> connectAdd(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    @POST("parrot/{app}/connects/check")
    Call<Void> connectCheck(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    @POST("parrot/{app}/connects/check_key")
    Call<Void> connectCheckKey(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    @POST("parrot/{app}/connects/apply")
    Call<ParrotDeviceConnectApplyResponse> connectApply(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    @POST("parrot/{app}/connects/remove")
    Call<Void> connectRemove(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    @POST("parrot/{app}/connects/switch")
    Call<ParrotSwitchConnectApplyResponse> connectSwitch(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotAccountRequest dto);

    /**
     * The answer is a map from product id to price and amounts, read straight into
     * ParrotPurchaseProductListResponse.
     */
    @POST("parrot/{app}/products/list")
    Call<ParrotPurchaseProductListResponse> productsList(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotPurchaseProductList dto);

    /**
     * Registering comes before the store flow; the tid answered here is what
     * ParrotIABilling.launchPurchaseFlow takes as developer payload and what the charge later
     * names.
     */
    @POST("parrot/{app}/purchases/register")
    Call<ParrotPurchaseTransactionId> purchaseRegister(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotPurchaseRegister dto);

    /**
     * The status comes as a plain string; ParrotPurchaseStatus.of maps it without regard to case
     * and gives null for one it does not know.
     */
    @POST("parrot/{app}/purchases/get")
    Call<ParrotPurchaseGetResponse> purchaseGet(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotPurchaseGet dto);

    /**
     * Sends the store's purchase data and signature with the tid and the client IP, and reads no
     * body.
     */
    @POST("parrot/{app}/purchases/charge")
    Call<Void> purchaseCharge(@Path("app") String appId, @Header(DEVICE) String device, @Body ParrotPurchaseCharge dto);
}
