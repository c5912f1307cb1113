/*
 * Callback for open results that declares nothing beyond what it inherits from OnObtain.
 */
package com.dalrovia.commons.opening;

import com.dalrovia.commons.obtain.OnObtain;

public interface OnOpen<T> extends OnObtain<T> {
}
