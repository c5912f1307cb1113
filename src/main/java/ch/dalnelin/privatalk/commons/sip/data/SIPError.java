/*
 * Carries one SIPErrorCode as a bean; the empty constructor and setCode let SIPError$$Parcelable
 * rebuild it, and code may be null.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class SIPError {

    private SIPErrorCode code;

    public SIPError() { }

    public SIPError(SIPErrorCode code) {
        this.code = code;
    }

    public SIPErrorCode getCode() {
        return code;
    }

    public void setCode(SIPErrorCode code) {
        this.code = code;
    }
}
