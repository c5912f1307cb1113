/*
 * Implements ContactsManagement by forwarding each call to the Contacts store, which is fetched
 * through ContactsManager.Companion.obtain().obtain() anew on every call; the class keeps no state
 * beyond a log tag. Lookups log any error and then return null or false. Methods that take an
 * ApiCallback or OnObtain pass a thrown error to that callback's onFailure instead. getContacts
 * turns the store's OnObtain result into ApiCallback calls, while put(Contact) and
 * updateBlockStatus report nothing back and only log failures.
 */
package ch.dalnelin.privatalk.commons.feature.contact.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager;
import ch.dalnelin.privatalk.commons.data.storage.data.DataCollection;
import ch.dalnelin.privatalk.commons.data.storage.entities.Contacts;
import ch.dalnelin.privatalk.commons.feature.contact.ContactsManagement;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

import java.util.List;

public class ContactsCacheImpl implements ContactsManagement {

	private final String tag = "ContactsCache :: Impl ::";

	@Override
	public boolean contactWithAccountIdExists(long id) {

		// A failure also yields false, so a store error looks the same as an unknown account id.
		boolean result = false;

		try {

			Contact contact = ContactsManager.Companion.obtain().obtain()
								.getContactByAccountId(id);

			result = contact != null;

		} catch (Throwable t) {

			Console.error(t);
		}

		return result;
	}

	@Override
	public void deleteContact(long id, ApiCallback callback) {

		try {

			Contacts cm = ContactsManager.Companion.obtain().obtain();
			cm.delete(id, callback, "deleteContact", true);

		} catch (Throwable oops) {

			// Errors raised while fetching the store or starting the delete reach the caller
			// through the callback rather than as an exception.
			callback.onFailure(oops);
		}
	}

	@Override
	public Contact getContact(long id) {

		Contact result = null;

		try {

			// Only this lookup reads through the DataCollection type and checks the store for
			// null; a null store returns null, the same as for an unknown id.
			DataCollection<Contact> bm = ContactsManager.Companion.obtain().obtain();
			if (bm != null) {

				result = bm.getById(id);
			}

		} catch (Throwable t) {

			Console.error(t);
		}

		return result;
	}

	@Override
	public Contact getContact(String sip) {

		Contact result = null;

		try {

			Contacts cm = ContactsManager.Companion.obtain().obtain();
			result = cm.getContactBySip(sip);

		} catch (Throwable t) {

			Console.error(t);
		}

		return result;
	}

	@Override
	public Contact getContactByAccountId(long id) {

		Contact result = null;

		try {

			Contacts cm = ContactsManager.Companion.obtain().obtain();
			result = cm.getContactByAccountId(id);

		} catch (Throwable t) {

			Console.error(t);
		}

		return result;
	}

	@Override
	public void getContacts(boolean refresh, @Nullable String search, @NonNull ApiCallback callback) {

		try {

			Contacts cm = ContactsManager.Companion.obtain().obtain();
			cm.getAll(refresh, search, new OnObtain<List<Contact>>() {

				@Override
				public void onCompleted(List<Contact> data) {

					String message = tag + " Getting cached data :: size %d";
					Console.log(message, data.size());

					callback.onSuccess(data);
				}

				@Override
				public void onFailure(@NonNull Throwable error) {

					// The store's Throwable is wrapped in a new Exception here, while the outer
					// catch below passes its throwable on unwrapped.
					callback.onFailure(new Exception(error));
				}
			});

		} catch (Throwable e) {

			callback.onFailure(e);
		}
	}

	@Override
	public boolean isEmpty() {

		try {

			Contacts cm = ContactsManager.Companion.obtain().obtain();

			return cm.count() == 0;

		} catch (Exception e) {

			Console.error(e);

			// A failed count reports the store as empty. Only Exception is caught here, so an
			// Error propagates, unlike the Throwable catches elsewhere.
			return true;
		}
	}

	@Override
	public void put(Contact contact) {

		// This log runs outside the try, so a null contact throws here instead of being logged by
		// the catch below.
		Console.debug("Replacing cached contact %d with fresh copy.", contact.getId());

		try {

			Contacts cm = ContactsManager.Companion.obtain().obtain();
			cm.insert(contact, "put", true);

		} catch (Throwable e) {

			Console.error(e);
		}
	}

	@Override
	public void put(List<Contact> data, OnObtain<List<Contact>> output) {

		final String suffix = " :: CACHING ::";
		final String message = "Get contacts";

		try {

			Contacts cm = ContactsManager.Companion.obtain().obtain();
			// The store reports completion through output itself, and the label it receives is
			// "Get contacts :: CACHING ::".
			cm.populate(data, true, output, message + suffix);

		} catch (Throwable e) {

			output.onFailure(e);
		}
	}

	@Override
	public void updateBlockStatus(long id, boolean block, String sip) {

		try {

			Contacts cm = ContactsManager.Companion.obtain().obtain();
			// Nothing reports success here, and a failure is only logged.
			cm.updateBlockStatus(id, block, sip, true);

		} catch (Throwable oops) {

			Console.error(oops);
		}
	}

	@Override
	public void updatePresence(long id, String presence, ApiCallback callback) {

		try {

			Contacts cm = ContactsManager.Companion.obtain().obtain();
			cm.updateContactPresence(id, presence, true, callback);

		} catch (Throwable oops) {

			callback.onFailure(oops);
		}
	}
}
