/*
 * Asynchronous keyed read delivering a value of caller-chosen type through OnObtain.
 */
package com.dalrovia.commons.direction;

import com.dalrovia.commons.obtain.OnObtain;

public interface PullAsync<K> {

    <T> void pull(K key, OnObtain<T> callback);
}
