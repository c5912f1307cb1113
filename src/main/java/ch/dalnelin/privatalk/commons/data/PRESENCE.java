/*
 * Maps presence states to the integer codes 0 to 4, and get turns a code back into a state.
 */
package ch.dalnelin.privatalk.commons.data;

public enum PRESENCE {

    Online(0),
    Offline(1),
    Busy(2),
    Away(3),
    Other(4)
    ;

    private final int presence;

    /**
     * Linear search over the values; an unknown code falls back to Offline, so get(7) returns
     * Offline.
     */
    public static PRESENCE get(int value) {

        for (PRESENCE presence : PRESENCE.values()) {

            if (presence.getPresence() == value) {

                return presence;
            }
        }

        return Offline;
    }

    PRESENCE(int presence) {

        this.presence = presence;
    }

    public int getPresence() {

        return presence;
    }
}
