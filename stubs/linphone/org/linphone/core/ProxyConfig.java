// Stand-in for the linphone SDK's ProxyConfig; its registration state is driven by Core.iterate().
package org.linphone.core;

public final class ProxyConfig {

    private Address identityAddress;
    private String serverAddr;
    /**
     * Route, AVPF mode and quality-reporting settings are only stored, never read, so unlike the
     * SDK they steer no SIP requests or RTCP reports.
     */
    private String route;
    private int expires = 3600;
    private boolean registerEnabled;
    private AVPFMode avpfMode;
    private boolean qualityReporting;
    private String qualityReportingCollector;
    private int qualityReportingInterval;

    RegistrationState state = RegistrationState.None;
    long nextRegisterAt;

    ProxyConfig() {
    }

    Address identity() {

        return identityAddress;
    }

    boolean registerEnabled() {

        return registerEnabled;
    }

    public void setIdentityAddress(Address identityAddress) {

        this.identityAddress = identityAddress;
    }

    public void setServerAddr(String serverAddr) {

        this.serverAddr = serverAddr;
    }

    public void setRoute(String route) {

        this.route = route;
    }

    public void setExpires(int expires) {

        this.expires = expires;
    }

    public void enableRegister(boolean enable) {

        registerEnabled = enable;
    }

    public void setAvpfMode(AVPFMode mode) {

        avpfMode = mode;
    }

    public void enableQualityReporting(boolean enable) {

        qualityReporting = enable;
    }

    public void setQualityReportingCollector(String collector) {

        qualityReportingCollector = collector;
    }

    public void setQualityReportingInterval(int interval) {

        qualityReportingInterval = interval;
    }

    @Override
    public String toString() {

        return identityAddress + " via " + serverAddr + " (" + state + ", expires " + expires + ")";
    }
}
