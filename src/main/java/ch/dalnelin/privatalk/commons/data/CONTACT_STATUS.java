/*
 * Lists contact states, each pairing a string resource for display with a lowercase wire string
 * used for lookup.
 */
package ch.dalnelin.privatalk.commons.data;

import android.content.Context;

import ch.dalnelin.privatalk.commons.R;

public enum CONTACT_STATUS {

    Unknown(R.string.contact_status_unknown, "unknown"),
    Pending(R.string.contact_status_pending, "pending"),
    Accepted(R.string.contact_status_accepted, "accepted"),
    Declined(R.string.contact_status_declined, "declined"),
    Requested(R.string.contact_status_requested, "requested"),
    ;

    private final String status;
    private final int statusResource;

    public String getStatus() {

        return status;
    }

    /**
     * Matches ignoring case and falls back to Unknown, so "ACCEPTED" gives Accepted and "blocked"
     * gives Unknown; a null argument throws NullPointerException.
     */
    public static CONTACT_STATUS getStatus(String s) {

        for (CONTACT_STATUS contactStatus : CONTACT_STATUS.values()) {

            if (contactStatus.getStatus().toLowerCase().equals(s.toLowerCase())) {

                return contactStatus;
            }
        }

        return Unknown;
    }

    CONTACT_STATUS(int statusResource, String status) {

        this.status = status;
        this.statusResource = statusResource;
    }

    /**
     * Resolves the label through the given context, so it follows that context's locale.
     */
    public String getStatusLocalized(Context context) {

        return context.getString(statusResource);
    }
}
