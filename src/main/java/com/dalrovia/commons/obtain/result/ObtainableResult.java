/*
 * Generic base for obtain results that hands the wrapped value of type T to Wrapper.
 */
package com.dalrovia.commons.obtain.result;

import com.dalrovia.commons.data.wrapper.Wrapper;

public abstract class ObtainableResult<T> extends Wrapper<T> {

    public ObtainableResult(T data) {

        super(data);
    }
}
