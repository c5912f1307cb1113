/*
 * Holds one shared ContactsCacheImpl in the enum constant INSTANCE and forwards each
 * ContactsManagement method to it with the same arguments, returning its result unchanged. Null
 * and false results and callback failures therefore follow ContactsCacheImpl's handling exactly.
 * Because this is an enum, the JVM creates INSTANCE once, during thread-safe class initialization.
 */
package ch.dalnelin.privatalk.commons.feature.contact.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.feature.contact.ContactsManagement;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import com.dalrovia.commons.obtain.OnObtain;

import java.util.List;

public enum ContactsCacheSingletonImpl implements ContactsManagement {

	INSTANCE;

	/**
	 * Built once in the constructor and never replaced, since the field is final.
	 */
	private final ContactsCacheImpl contactsCache;

	ContactsCacheSingletonImpl() {

		contactsCache = new ContactsCacheImpl();
	}

	@Override
	public boolean contactWithAccountIdExists(long id) {

		// Pure delegation, as in every method below: this layer adds no checks or extra handling.
		return this.contactsCache.contactWithAccountIdExists(id);
	}

	@Override
	public void deleteContact(long id, ApiCallback callback) {

		this.contactsCache.deleteContact(id, callback);
	}

	@Override
	public Contact getContact(long id) {

		return this.contactsCache.getContact(id);
	}

	@Override
	public Contact getContact(String sip) {

		return this.contactsCache.getContact(sip);
	}

	@Override
	public Contact getContactByAccountId(long id) {

		return this.contactsCache.getContactByAccountId(id);
	}

	@Override
	public void getContacts(boolean refresh, @Nullable String search, @NonNull ApiCallback callback) {

		this.contactsCache.getContacts(refresh, search, callback);
	}

	@Override
	public boolean isEmpty() {

		return this.contactsCache.isEmpty();
	}

	@Override
	public void put(Contact contact) {

		this.contactsCache.put(contact);
	}

	@Override
	public void put(List<Contact> data, OnObtain<List<Contact>> output) {

		this.contactsCache.put(data, output);
	}

	@Override
	public void updateBlockStatus(long id, boolean block, String sip) {

		this.contactsCache.updateBlockStatus(id, block, sip);
	}

	@Override
	public void updatePresence(long id, String presence, ApiCallback callback) {

		this.contactsCache.updatePresence(id, presence, callback);
	}
}
