package jp.co.cyberagent.base.dto;

/**
 * The user token that each Parrot request carries as its "user".
 */
public class ParrotUserToken extends Loggable {
    public String token;
}
