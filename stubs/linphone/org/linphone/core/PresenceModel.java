// Stand-in for the linphone SDK's PresenceModel.
package org.linphone.core;

public final class PresenceModel {

    private PresenceBasicStatus basicStatus = PresenceBasicStatus.Open;
    private PresenceActivity.Type activity;
    private String description;

    /**
     * Always returns 0; the SDK returns -1 on failure.
     */
    public int setBasicStatus(PresenceBasicStatus status) {

        basicStatus = status;

        return 0;
    }

    public int setActivity(PresenceActivity.Type type, String description) {

        this.activity = type;
        this.description = description;

        return 0;
    }

    @Override
    public String toString() {

        return basicStatus + (activity != null ? "/" + activity : "")
                + (description != null ? " " + description : "");
    }
}
