package jp.co.cyberagent.base.bridge.dto;

/**
 * The error JSON that Bridge hands the game: the answering domain, the HTTP status as code, and
 * the message.
 */
public class BridgeException {
    public String domain;
    public int code;
    public String message;
}
