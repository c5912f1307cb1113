package com.dalrovia.commons.messaging.firebase

import com.dalrovia.commons.data.Storage
import com.dalrovia.commons.logging.Console

/**
 * The last push token and the environment (user) it was received for, kept in Storage.
 */
object FirebaseConfigurationManager {

    private const val TOKEN = "FirebaseConfigurationManager.token"

    private const val ENVIRONMENT = "FirebaseConfigurationManager.environment"

    /**
     * Empty while no token is stored.
     */
    val environment: String
        get() = Storage.get(ENVIRONMENT, "", "FirebaseConfigurationManager.environment")

    fun save(token: String, environment: String) {

        Storage.put(TOKEN, token)
        Storage.put(ENVIRONMENT, environment)
    }

    fun reset(reason: String) {

        Storage.delete(TOKEN)
        Storage.delete(ENVIRONMENT)

        Console.log("FirebaseConfigurationManager :: Reset :: From = '%s'", reason)
    }
}
