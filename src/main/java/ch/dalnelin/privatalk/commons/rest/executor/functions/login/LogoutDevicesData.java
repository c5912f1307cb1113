/*
 * Immutable holder for a device logout request: the sip, the device id and whether all devices are
 * meant, as read by LogoutDevicesApiExecutor.execute.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.login;

public class LogoutDevicesData {

    private final String sip;
    private final String deviceId;
    private final boolean allDevices;

    public LogoutDevicesData(String sip, String deviceId, boolean allDevices) {

        this.sip = sip;
        this.deviceId = deviceId;
        this.allDevices = allDevices;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSip() {
        return sip;
    }

    public boolean isAllDevices() {
        return allDevices;
    }
}
