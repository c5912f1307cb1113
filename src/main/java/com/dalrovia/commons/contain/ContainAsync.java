/*
 * Asks whether a key is present without returning the answer: the Boolean result arrives through
 * the OnObtain callback instead.
 */
package com.dalrovia.commons.contain;

import com.dalrovia.commons.obtain.OnObtain;

public interface ContainAsync<K> {

    void contains(K key, OnObtain<Boolean> callback);
}
