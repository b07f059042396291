/*
 * Receives the ticket that SsoManager fetches when app SSO starts. A non-empty ticket is saved
 * through saveTicketAsync, and a TicketSaveListener continues the flow. An empty ticket drops to
 * browser SSO instead. On error the loading indicator is hidden; a SecurityException shows the
 * invalid-app dialog, and any other error shows the login error and fails the login with a
 * SolvoriaException that wraps the cause.
 */
package com.solvoria.android.sdk.common;

import android.text.TextUtils;

import com.solvoria.android.sdk.common.strings.DialogStrings;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.ErrorNotifier;

class SsoStartListener implements SsoManager.TicketCallback {

    final SsoLoginHandler owner;

    SsoStartListener(SsoLoginHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onTicket(String ticket) {
        AmLog.d(SsoLoginHandler.TAG, "startSsoLogin success. ticket : %s", SsoLoginHandler.mask(ticket));
        if (TextUtils.isEmpty(ticket)) {
            owner.fragment.hideLoading();
            // SSO_APPのチケットがとれないときはブラウザSSOでログインする
            owner.startBrowserSso();
        } else {
            owner.ticketFetcher.saveTicketAsync(ticket, new TicketSaveListener(this));
        }
    }

    @Override
    public void onError(Exception e) {
        owner.fragment.hideLoading();
        if (e instanceof SecurityException) {
            owner.fragment.showInvalidAppError();
        } else {
            ErrorNotifier.show(owner.context, DialogStrings.getLoginErrorMessage());
            owner.notifyError(new SolvoriaException("startSsoLogin failure.", e));
        }
    }

}
