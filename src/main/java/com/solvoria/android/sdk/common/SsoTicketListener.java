/*
 * After a user change is detected, loads the SSO user choice page once a ticket arrives, without
 * using the ticket's value.
 */
package com.solvoria.android.sdk.common;

class SsoTicketListener implements SsoManager.TicketCallback {

    final SsoLoginHandler owner;

    SsoTicketListener(SsoLoginHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onTicket(String ticket) {
        owner.fragment.loadUrl(SsoUrls.getSsoUserChoiceUrl());
    }

    @Override
    public void onError(Exception e) {
    }

}
