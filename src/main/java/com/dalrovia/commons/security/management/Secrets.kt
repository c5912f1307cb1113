package com.dalrovia.commons.security.management

import com.google.gson.annotations.SerializedName

/**
 * Named secret values. Only their sealed (encrypted) form is serialized; the map is opened on
 * first read and sealed again on every assignment.
 */
class Secrets {

    @SerializedName("sealed")
    private var sealed: String? = null

    @Transient
    private var opened: MutableMap<String, String>? = null

    var secrets: MutableMap<String, String>

        get() = opened ?: (sealed?.let { SecretsManager.open(it) } ?: mutableMapOf()).also { opened = it }

        set(value) {

            opened = value
            sealed = SecretsManager.seal(value)
        }
}
