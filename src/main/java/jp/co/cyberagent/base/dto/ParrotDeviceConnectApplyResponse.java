package jp.co.cyberagent.base.dto;

/**
 * This device joined to the connection of the key: the connection's user, with a token for this device.
 */
public class ParrotDeviceConnectApplyResponse extends Loggable {
    public String connectKey;
    public String deviceName;
    public ParrotUser user;
}
