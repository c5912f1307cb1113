/*
 * Classifies linphone chat messages by the custom SIP headers they carry, and converts presence
 * between the PRESENCE enum and lowercase strings. The checks follow three patterns: one named
 * header is present, at least one header from a Const list has a value, or every header in a Const
 * list has a value. Some checks test only for null, so a header with an empty value still counts,
 * while others use TextUtils.isEmpty, where an empty value counts as missing. The class keeps no
 * state, and callers decide which checks to run and in what order.
 */
package ch.dalnelin.privatalk.commons.util;

import android.text.TextUtils;

import ch.dalnelin.privatalk.commons.data.PRESENCE;

import org.linphone.core.ChatMessage;

public final class SIPUtil {

    private SIPUtil() {
    }

    /**
     * True whenever the header exists, even with an empty value, because only null is tested.
     */
    public static boolean isChatExtendedNotification(ChatMessage message) {

        return message.getCustomHeader("X_PT-ChatExtend") != null;
    }

    /**
     * Stops at the first listed header with a non-empty value; if the list is empty, or every
     * header is missing or empty, the result is false.
     */
    public static boolean isChatReduceNotification(ChatMessage message) {

        boolean result = false;

        for (String header : Const.CHAT_REDUCE_HEADERS) {

            String data = message.getCustomHeader(header);

            if (!TextUtils.isEmpty(data)) {

                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Every listed header must have a non-empty value, and the first missing or empty one ends the
     * loop with false; an empty header list would give true because the loop never runs.
     */
    public static boolean isChatRenameNotification(ChatMessage message) {

        boolean result = true;

        for (String header : Const.CHAT_RENAME_NOTIFICATION_HEADERS) {

            String data = message.getCustomHeader(header);

            if (TextUtils.isEmpty(data)) {

                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Uses the same all-headers rule, so a message missing any one composing header is not a
     * composing notification.
     */
    public static boolean isComposingNotification(ChatMessage message) {

        boolean result = true;

        for (String header : Const.COMPOSING_NOTIFICATION_HEADERS) {

            String data = message.getCustomHeader(header);

            if (TextUtils.isEmpty(data)) {

                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Counts the listed headers that exist at all (null test only) and requires exactly one of
     * them, which must be X-PT-AddContact; for example, X-PT-AddContact plus one other listed
     * header gives a count of 2 and returns false.
     */
    public static boolean isContactAcceptResponseNotification(ChatMessage message) {

        int headers = 0;
        boolean result = false;

        for (String header : Const.CONTACT_ACTION_NOTIFICATION_HEADERS) {

            String data = message.getCustomHeader(header);

            if (data != null) {

                headers++;

                if ("X-PT-AddContact".equals(header)) {

                    result = true;
                }
            }
        }

        return headers == 1 && result;
    }

    /**
     * Any listed header that exists, even empty, is enough. Every message that passes
     * isContactAcceptResponseNotification also passes here, because that check needs
     * X-PT-AddContact to be one of these headers.
     */
    public static boolean isContactActionNotification(ChatMessage message) {

        boolean result = false;

        for (String header : Const.CONTACT_ACTION_NOTIFICATION_HEADERS) {

            String data = message.getCustomHeader(header);

            if (data != null) {

                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Uses the all-headers rule over the declined-response header list.
     */
    public static boolean isContactDeclineResponseNotification(ChatMessage message) {

        boolean result = true;

        for (String header : Const.MESSAGE_CONTACT_DECLINED_RESPONSE_HEADERS) {

            String data = message.getCustomHeader(header);

            if (TextUtils.isEmpty(data)) {

                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Tests for presence only, so an empty X-PT-Presence value still returns true.
     */
    public static boolean isContactPresenceNotification(ChatMessage message) {

        return message.getCustomHeader("X-PT-Presence") != null;
    }

    /**
     * Uses the all-headers rule over the contact-request header list.
     */
    public static boolean isContactRequestNotification(ChatMessage message) {

        boolean result = true;

        for (String header : Const.MESSAGE_CONTACT_REQUEST_HEADERS) {

            String data = message.getCustomHeader(header);

            if (TextUtils.isEmpty(data)) {

                result = false;
                break;
            }
        }

        return result;
    }

    public static boolean isDeleteChatsNotification(ChatMessage message) {

        boolean result = true;

        for (String header : Const.CHAT_DELETE_NOTIFICATION_HEADERS) {

            String data = message.getCustomHeader(header);

            if (TextUtils.isEmpty(data)) {

                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Matches only messages with no text body (getText is null), and then requires every
     * file-share header to have a non-empty value; a message with text fails before any header is
     * read.
     */
    public static boolean isFileShareNotification(ChatMessage message) {

        boolean result = message.getText() == null;

        if (result) {

            for (String header : Const.FILE_SHARE_NOTIFICATION_HEADERS) {

                String data = message.getCustomHeader(header);

                if (TextUtils.isEmpty(data)) {

                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    public static boolean isLogoutNotification(ChatMessage message) {

        boolean result = true;

        for (String header : Const.MESSAGE_LOGOUT_HEADERS) {

            String data = message.getCustomHeader(header);

            if (TextUtils.isEmpty(data)) {

                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Tests only for null, as the other single-header checks do.
     */
    public static boolean isMessageCallParticipantsNotification(ChatMessage message) {

        return message.getCustomHeader("X_PT-CallParticipants") != null;
    }

    public static boolean isMessageDeleteNotification(ChatMessage message) {

        boolean result = true;

        for (String header : Const.MESSAGE_DELETE_NOTIFICATION_HEADERS) {

            String data = message.getCustomHeader(header);

            if (TextUtils.isEmpty(data)) {

                result = false;
                break;
            }
        }

        return result;
    }

    public static boolean isMessageLifeTimeChangeNotification(ChatMessage message) {

        boolean result = true;

        for (String header : Const.MESSAGE_LIFETIME_NOTIFICATION_HEADERS) {

            String data = message.getCustomHeader(header);

            if (TextUtils.isEmpty(data)) {

                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Uses the all-headers rule; this check does not depend on the message text.
     */
    public static boolean isMessageNotification(ChatMessage message) {

        boolean result = true;

        for (String header : Const.MESSAGE_NOTIFICATION_HEADERS) {

            String data = message.getCustomHeader(header);

            if (TextUtils.isEmpty(data)) {

                result = false;
                break;
            }
        }

        return result;
    }

    public static boolean isMessageReadNotification(ChatMessage message) {

        boolean result = true;

        for (String header : Const.MESSAGE_READ_NOTIFICATION_HEADERS) {

            String data = message.getCustomHeader(header);

            if (TextUtils.isEmpty(data)) {

                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Matching ignores case, so "ONLINE" gives Online; null, empty and unknown strings such as
     * "dnd" all give Offline.
     */
    public static PRESENCE presenceActivityTypeFromString(String presence) {

        PRESENCE result;

        if (!TextUtils.isEmpty(presence)) {

            switch (presence.toLowerCase()) {

                case "online":

                    result = PRESENCE.Online;
                    break;

                case "busy":

                    result = PRESENCE.Busy;
                    break;

                case "away":

                    result = PRESENCE.Away;
                    break;

                default:

                    result = PRESENCE.Offline;
            }

        } else {

            result = PRESENCE.Offline;
        }

        return result;
    }

    public static String presenceStringFromActivityType(PRESENCE presence) {

        String result;

        // A null argument throws NullPointerException from the enum switch; every constant other
        // than Online, Busy and Away maps to "offline", so these strings parse back to the same
        // value through presenceActivityTypeFromString.
        switch (presence) {

            case Online:

                result = "online";
                break;

            case Busy:

                result = "busy";
                break;

            case Away:

                result = "away";
                break;

            default:

                result = "offline";
        }

        return result;
    }
}
