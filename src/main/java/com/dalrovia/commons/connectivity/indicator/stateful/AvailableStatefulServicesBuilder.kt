/*
 * Gathers service tests from the added sets and, when asked, runs each test against the active
 * network's capabilities. The result is a map from service name to boolean, in the order the
 * services were added.
 */
package com.dalrovia.commons.connectivity.indicator.stateful

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.dalrovia.commons.connectivity.indicator.AvailableServiceSet
import com.dalrovia.commons.logging.Console

/**
 * Collects service sets and reads, for each service, whether the active network offers it.
 */
class AvailableStatefulServicesBuilder(private val origin: String) {

    /**
     * A name added again by a later set replaces the earlier test but keeps its first position in
     * the order.
     */
    private val services = LinkedHashMap<String, (NetworkCapabilities) -> Boolean>()

    private var debug = false

    fun addServicesSet(set: AvailableServiceSet): AvailableStatefulServicesBuilder {

        services.putAll(set.services)

        return this
    }

    fun setDebug(debug: Boolean): AvailableStatefulServicesBuilder {

        this.debug = debug

        return this
    }

    /**
     * Service name to availability, in the order the services were added.
     */
    fun obtainStates(context: Context): Map<String, Boolean> {

        val manager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = manager?.activeNetwork?.let { manager.getNetworkCapabilities(it) }

        // With no connectivity service, no active network or no capabilities, every service reads
        // false and no test runs.
        val states = services.mapValues { (_, test) -> capabilities != null && test(capabilities) }

        if (debug) {

            Console.log("Connectivity indicator :: %s :: States = %s", origin, states)
        }

        return states
    }
}
