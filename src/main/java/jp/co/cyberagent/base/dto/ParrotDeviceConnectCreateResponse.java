package jp.co.cyberagent.base.dto;

/**
 * A device connection made under the connect key, with this device's name.
 */
public class ParrotDeviceConnectCreateResponse extends Loggable {
    public String connectKey;
    public String deviceName;
}
