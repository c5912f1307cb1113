/*
 * Asynchronous deletion of one K, answered with a Boolean through OnObtain.
 */
package com.dalrovia.commons.destruction.delete;

import com.dalrovia.commons.obtain.OnObtain;

public interface DeletionAsync<K> {

    void delete(K what, OnObtain<Boolean> callback);
}
