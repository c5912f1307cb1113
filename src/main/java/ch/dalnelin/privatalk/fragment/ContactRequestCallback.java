/*
 * Callback for accepting or rejecting a given Contact.
 */
package ch.dalnelin.privatalk.fragment;

import ch.dalnelin.privatalk.commons.data.contact.Contact;

public interface ContactRequestCallback {

    void acceptContact(Contact contact);

    void rejectContact(Contact contact);
}
