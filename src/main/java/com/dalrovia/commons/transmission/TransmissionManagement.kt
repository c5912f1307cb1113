package com.dalrovia.commons.transmission

interface TransmissionManagement {

    /**
     * Sends whatever is scheduled, now, in the background.
     */
    fun send()
}
