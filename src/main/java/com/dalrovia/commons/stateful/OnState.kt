/*
 * Receives a State of T or a bare change notice, each with an optional Class tag.
 */
package com.dalrovia.commons.stateful

interface OnState<T> {

    fun onState(state: State<T>, description: Class<*>? = null)

    fun onStateChanged(description: Class<*>? = null)
}
