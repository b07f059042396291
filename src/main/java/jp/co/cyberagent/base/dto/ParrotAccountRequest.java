package jp.co.cyberagent.base.dto;

/**
 * The request of the account calls: the user (token or name), the code or link key, and the fields that some links add.
 */
public class ParrotAccountRequest extends Loggable {
    public final ParrotUser user = new ParrotUser();
    public String code;
    public String password;
    public String deviceName;
    public Boolean flag;
}
