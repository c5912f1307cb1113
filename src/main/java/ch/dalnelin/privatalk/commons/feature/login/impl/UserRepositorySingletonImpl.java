/*
 * Enum singleton that forwards each UserRepository method unchanged to one UserRepositoryImpl,
 * created when the constant is initialised. That instance owns a single RestApiExecutor, so every
 * caller of INSTANCE shares that executor and its execution strategy.
 */
package ch.dalnelin.privatalk.commons.feature.login.impl;

import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.feature.login.UserRepository;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import java.util.UUID;

public enum UserRepositorySingletonImpl implements UserRepository {

    INSTANCE;

    /**
     * The field is final and set once in the enum constructor, so the delegate is never replaced.
     */
    private final UserRepositoryImpl repository;

    UserRepositorySingletonImpl() {

        this.repository = new UserRepositoryImpl();
    }

    @Override
    public void deleteUser(ApiCallback callback, UUID requestCode) {

        repository.deleteUser(callback, requestCode);
    }

    @Override
    public void getUser(String username, String password, ApiCallback callback, UUID requestCode, boolean offline) {

        repository.getUser(username, password, callback, requestCode, offline);
    }

    @Override
    public void deleteUser(boolean everywhere, ApiCallback callback, UUID requestCode) {

        repository.deleteUser(everywhere, callback, requestCode);
    }

    @Override
    public User getUser(boolean offline) {

        return repository.getUser(offline);
    }
}
