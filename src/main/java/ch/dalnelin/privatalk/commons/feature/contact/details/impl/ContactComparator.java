/*
 * Orders contacts by one field chosen through setCriteria, and negates the result when setOrder
 * selects DESC; both settings are mutable fields read on every compare call. Name criteria break
 * ties with the other name part, presence breaks ties with last name, and email and user id have
 * no tie-break.
 */
package ch.dalnelin.privatalk.commons.feature.contact.details.impl;

import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.util.Util;

import java.util.Comparator;

public class ContactComparator implements Comparator<Contact> {

	public enum Criteria {

		FIRST_NAME,
		LAST_NAME,
		EMAIL,
		PRESENCE,
		USER_ID
	}

	public enum Order {

		ASC,
		DESC
	}

	/**
	 * Until setCriteria is called, contacts sort by last name, then by first name.
	 */
	private Criteria criteria = Criteria.LAST_NAME;

	private Order order = Order.ASC;

	@Override
	public int compare(Contact one, Contact two) {

		int result = 0;

		switch (criteria) {

			case FIRST_NAME:

				// When either first name is null, result stays 0, so the last-name step below
				// decides on its own.
				if (one.getFirstName() != null && two.getFirstName() != null) {

					result = one.getFirstName().compareTo(two.getFirstName());
				}

				if (result == 0 && one.getLastName() != null && two.getLastName() != null) {

					result = one.getLastName().compareTo(two.getLastName());
				}

				break;
			case EMAIL:

				if (one.getEmail() != null && two.getEmail() != null) {

					result = one.getEmail().compareTo(two.getEmail());
				}

				break;
			case PRESENCE:

				result = Util.compareActivityTypes(one.getPresence(), two.getPresence());

				if (result == 0 && one.getLastName() != null && two.getLastName() != null) {

					result = one.getLastName().compareTo(two.getLastName());
				}

				break;
			case USER_ID:

				if (one.getUsername() != null && two.getUsername() != null) {

					result = one.getUsername().compareTo(two.getUsername());
				}

				break;
			case LAST_NAME:

				if (one.getLastName() != null && two.getLastName() != null) {

					result = one.getLastName().compareTo(two.getLastName());
				}

				if (result == 0 && one.getFirstName() != null && two.getFirstName() != null) {

					result = one.getFirstName().compareTo(two.getFirstName());
				}

				break;
			default:

				if (one.getId() != null) {

					result = one.getId().compareTo(two.getId());
				}

				break;
		}

		// DESC flips the sign: "Adams" against "Brown" gives -1 ascending and 1 descending, which
		// puts Brown first.
		return order == Order.DESC ? result * -1 : result;
	}

	public void setCriteria(Criteria criteria) {

		this.criteria = criteria;
	}

	public void setOrder(Order order) {

		this.order = order;
	}
}
