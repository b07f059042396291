package jp.co.cyberagent.base.dto;

/**
 * This device added again to the connection of its connect key.
 */
public class ParrotDeviceConnectAddResponse extends Loggable {
    public String connectKey;
    public String deviceName;
}
