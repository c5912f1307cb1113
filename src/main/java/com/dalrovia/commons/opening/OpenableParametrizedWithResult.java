/*
 * An open action taking a possibly null parameter of type P and returning its T directly.
 */
package com.dalrovia.commons.opening;

import annotations.Nullable;

public interface OpenableParametrizedWithResult<P, T> {

    T open(@Nullable P parameter);
}
