/*
 * Asynchronous reset taking one argument and answering a Boolean through OnObtain.
 */
package com.dalrovia.commons.destruction.reset;

import com.dalrovia.commons.obtain.OnObtain;

public interface ResettableParametrized<P> {

    void reset(P arg, OnObtain<Boolean> callback);
}
