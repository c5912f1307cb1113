/*
 * Binds the generic response error checker to account lists, for the account search results.
 */
package ch.dalnelin.privatalk.commons.feature.profile.impl;

import ch.dalnelin.privatalk.commons.data.Account;
import ch.dalnelin.privatalk.commons.rest.ResponseErrorManager;

import java.util.List;

public class AccountListErrorManager 
        extends ResponseErrorManager<List<Account>> {
}
