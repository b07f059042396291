package jp.co.cyberagent.base.dto;

/**
 * A migration code that another device applies to take over the user.
 */
public class ParrotMigrationCreateResponse extends Loggable {
    public String code;
}
