/*
 * Supplies column projections for contact queries: photo URI and display name for contacts, number
 * and name for phone rows, and address and name for email rows. Each call returns a new array, so
 * callers may change it.
 */
package ch.dalnelin.privatalk.util;

import android.provider.ContactsContract;

public class PhonebookUtil {

    public static final int LOAD_CONTACT_DETAILS = 0;
    public static final int LOAD_CONTACT_PHONES = 1;
    public static final int LOAD_CONTACT_EMAILS = 2;

    public static String[] getDetailsProjection() {

        return new String[]{ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.DISPLAY_NAME};
    }

    public static String[] getNumberProjection() {

        return new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
    }

    public static String[] getEmailProjection() {

        return new String[]{ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.Contacts.DISPLAY_NAME};
    }
}
