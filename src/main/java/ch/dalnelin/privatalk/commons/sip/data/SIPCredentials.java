/*
 * Holds a SIP id and password as a bean whose no-argument constructor and setters let
 * SIPCredentials$$Parcelable rebuild it from a parcel; both fields start as null.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class SIPCredentials {

    private String sipId = null;
    private String sipPassword = null;

    public SIPCredentials() { }

    public SIPCredentials(String sipId, String sipPassword) {
        this.sipId = sipId;
        this.sipPassword = sipPassword;
    }

    public String getSipId() {
        return sipId;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public void setSipId(String sipId) {
        this.sipId = sipId;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }
}
