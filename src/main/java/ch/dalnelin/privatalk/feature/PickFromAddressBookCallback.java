/*
 * Receives the contact the user picked from the phone's address book.
 */
package ch.dalnelin.privatalk.feature;

import com.dalrovia.commons.phonebook.PhonebookContact;

public interface PickFromAddressBookCallback {

    void onContactPicked(PhonebookContact contact);
}
