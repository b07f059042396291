package jp.co.cyberagent.base.dto;

/**
 * A Parrot user: its id, its name, and the token that this device holds for it.
 */
public class ParrotUser extends Loggable {
    public String id;
    public String name;
    public String token;
}
