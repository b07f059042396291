/*
 * Receives the result of the code request that SsoLoginHandler sends with the derived token. On
 * success it hides the loading indicator and loads the page URL built from the returned
 * hand_stamp. An empty hand_stamp, or a failed request, shows the SSO error instead, which also
 * falls back to normal login.
 */
package com.solvoria.android.sdk.common;

import android.text.TextUtils;

import com.solvoria.android.sdk.common.dto.SsocodeResponse;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.util.AmLog;

class SsoCodeListener implements AsyncResponseListener<SsocodeResponse> {

    final SsoLoginHandler owner;

    SsoCodeListener(SsoLoginHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(SsocodeResponse result, Response response) {
        onCodeResponse(result, response);
    }

    public void onCodeResponse(SsocodeResponse result, Response response) {
        owner.fragment.hideLoading();
        // The hand_stamp reaches the log only through mask, so any non-empty value shows as ***.
        AmLog.d(SsoLoginHandler.TAG, "sso/_code hand_stamp = %s", SsoLoginHandler.mask(result.hand_stamp));
        if (TextUtils.isEmpty(result.hand_stamp)) {
            owner.showSsoError();
            return;
        }
        owner.fragment.loadUrl(SsoUrls.getHandStampUrl(result.hand_stamp));
    }

    @Override
    public void onFailure(HttpRequestException e) {
        owner.fragment.hideLoading();
        AmLog.d(SsoLoginHandler.TAG, "sso/_code failure. ", e);
        owner.showSsoError();
    }

}
