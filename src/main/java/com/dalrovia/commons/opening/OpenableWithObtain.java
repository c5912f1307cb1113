/*
 * An open action whose parameter is an OnOpen callback, so the T reaches the caller through that
 * callback instead of a return value.
 */
package com.dalrovia.commons.opening;

public interface OpenableWithObtain<T> extends OpenableParametrized<OnOpen<T>> {
}
