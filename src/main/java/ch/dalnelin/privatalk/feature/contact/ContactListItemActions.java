/*
 * Receives the contact of a long-pressed row in ContactListAdapter.
 */
package ch.dalnelin.privatalk.feature.contact;

import ch.dalnelin.privatalk.commons.data.contact.Contact;

public interface ContactListItemActions {

    void onLongClick(Contact contact);
}
