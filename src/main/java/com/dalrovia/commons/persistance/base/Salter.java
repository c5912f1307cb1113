/*
 * Supplies a non-null salt string, the kind Encryption.encrypt takes as its salt argument.
 */
package com.dalrovia.commons.persistance.base;

import annotations.NotNull;

public interface Salter {

    @NotNull
    String getSalt();
}
