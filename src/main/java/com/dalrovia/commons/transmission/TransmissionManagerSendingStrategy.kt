package com.dalrovia.commons.transmission

interface TransmissionManagerSendingStrategy<T> {

    /**
     * Sends one item, blocking until done. True when it was sent.
     */
    fun executeSending(data: T): Boolean

    fun isReady(): Boolean
}
