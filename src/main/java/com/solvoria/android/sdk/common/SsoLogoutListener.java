/*
 * Handles the response to the SSO logout request that SsoLoginHandler.handleSsoStarted issues. It
 * hides the loading indicator and then tries to open the returned URL in an external browser
 * through UrlAuthorizer. If the browser cannot be opened, or the request itself fails, it shows
 * the SSO error, which also falls back to normal login.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.dto.SsolgResponse;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.UrlAuthorizer;

class SsoLogoutListener implements AsyncResponseListener<SsolgResponse> {

    final SsoLoginHandler owner;

    SsoLogoutListener(SsoLoginHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(SsolgResponse result, Response response) {
        onLogoutResponse(result, response);
    }

    public void onLogoutResponse(SsolgResponse result, Response response) {
        owner.fragment.hideLoading();
        AmLog.d(SsoLoginHandler.TAG, "sso/_lg url = %s", result.url);
        if (!UrlAuthorizer.openBrowser(owner.context, result.url)) {
            owner.showSsoError();
        }
    }

    @Override
    public void onFailure(HttpRequestException e) {
        owner.fragment.hideLoading();
        AmLog.d(SsoLoginHandler.TAG, "sso/_lg failure. ", e);
        owner.showSsoError();
    }

}
