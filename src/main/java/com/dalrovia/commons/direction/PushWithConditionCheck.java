package com.dalrovia.commons.direction;

import com.dalrovia.commons.obtain.Obtain;
import com.dalrovia.commons.obtain.OnObtain;

/**
 * The value is pushed only when the condition, read at push time, gives true.
 */
public interface PushWithConditionCheck<K> {

    <T> void push(K key, T value, Obtain<Boolean> condition, OnObtain<Boolean> callback);
}
