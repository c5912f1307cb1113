/*
 * Pairs a contact id with a presence string and converts that string to a PRESENCE value through
 * SIPUtil on each call to getPresenceActivityType. Bean accessors let the Parcelable wrapper copy
 * both fields.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.util.SIPUtil;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class PresenceNotification {

    private long contactId = 0L;
    private String presence = null;

    public PresenceNotification() {

    }

    public PresenceNotification(long contactId, final String presence) {
        this.contactId = contactId;
        this.presence = presence;
    }

    public long getContactId() {
        return contactId;
    }

    public String getPresence() {
        return presence;
    }

    /**
     * Nothing is cached, so a later setPresence changes the next result.
     */
    public PRESENCE getPresenceActivityType() {
        return SIPUtil.presenceActivityTypeFromString(presence);
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }
}
