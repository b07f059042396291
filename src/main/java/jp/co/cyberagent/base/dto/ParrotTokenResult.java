package jp.co.cyberagent.base.dto;

/**
 * The server's check of a user token.
 */
public class ParrotTokenResult extends Loggable {
    public boolean isValid;
}
