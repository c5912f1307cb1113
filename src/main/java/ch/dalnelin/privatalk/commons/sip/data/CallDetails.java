/*
 * Holds a notification text and a list of other-party SIP strings. It can be parcelled two ways:
 * directly as an Android Parcelable through CREATOR and writeToParcel, or through Parceler's bean
 * serialization via its getters and setters. The direct format is notificationText followed by the
 * string list, and the protected constructor reads them back in that order.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcelable;

import java.util.List;

import org.parceler.Parcel;
import org.parceler.ParcelProperty;

@Parcel(Parcel.Serialization.BEAN)
public class CallDetails implements Parcelable {

    public static final Creator<CallDetails> CREATOR = new Creator<CallDetails>() {
        @Override
        public CallDetails createFromParcel(android.os.Parcel in) {
            return new CallDetails(in);
        }

        @Override
        public CallDetails[] newArray(int size) {
            return new CallDetails[size];
        }
    };

    private String notificationText;
    private List<String> otherPartySIPs;

    public CallDetails() {

        this.notificationText = null;
        this.otherPartySIPs = null;
    }

    /**
     * Keeps the given list reference rather than a copy, so later changes to that list show up
     * here; getOtherPartySIPs returns the same reference.
     */
    public CallDetails(String notificationText, List<String> otherPartySIPs) {

        this.notificationText = notificationText;
        this.otherPartySIPs = otherPartySIPs;
    }

    protected CallDetails(android.os.Parcel in) {
        this.notificationText = in.readString();
        this.otherPartySIPs = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public List<String> getOtherPartySIPs() {
        return otherPartySIPs;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    /**
     * Maps this singular-named setter onto the otherPartySIPs property, so Parceler pairs it with
     * getOtherPartySIPs.
     */
    @ParcelProperty("otherPartySIPs")
    public void setOtherPartySIP(List<String> otherPartySIPs) {
        this.otherPartySIPs = otherPartySIPs;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(this.notificationText);
        dest.writeStringList(otherPartySIPs);
    }
}
