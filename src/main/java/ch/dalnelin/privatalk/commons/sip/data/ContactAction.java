/*
 * Kinds of contact change signalled by custom headers on a SIP chat message, with UNKNOWN when
 * none of them is present.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import org.linphone.core.ChatMessage;

public enum ContactAction {

    UNKNOWN,
    ADDED,
    DELETED,
    BLOCKED,
    UNBLOCKED;

    /**
     * Only header presence is checked, and the first match wins in the order add, block, unblock,
     * delete. A message carrying both add and delete headers yields ADDED.
     */
    public static ContactAction fromMessage(ChatMessage message) {

        if (message.getCustomHeader("X-PT-AddContact") != null) {

            return ADDED;
        }

        if (message.getCustomHeader("X-PT-BlockContacts") != null) {

            return BLOCKED;
        }

        if (message.getCustomHeader("X-PT-UnblockContacts") != null) {

            return UNBLOCKED;
        }

        if (message.getCustomHeader("X-PT-DelContacts") != null) {

            return DELETED;
        }

        return UNKNOWN;
    }
}
