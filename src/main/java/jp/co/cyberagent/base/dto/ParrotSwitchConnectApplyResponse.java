package jp.co.cyberagent.base.dto;

/**
 * This device switched to the user of its connection, with a new token.
 */
public class ParrotSwitchConnectApplyResponse extends Loggable {
    public String connectKey;
    public ParrotUser user;
}
