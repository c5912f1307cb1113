package com.dalrovia.commons.connectivity.indicator

import android.net.NetworkCapabilities

private val transports = intArrayOf(

    NetworkCapabilities.TRANSPORT_WIFI,
    NetworkCapabilities.TRANSPORT_CELLULAR,
    NetworkCapabilities.TRANSPORT_ETHERNET,
    NetworkCapabilities.TRANSPORT_VPN
)

/**
 * Named sets of services, each with the test that tells from the active network's capabilities
 * whether the service is available.
 */
enum class AvailableServiceSet(val services: Map<String, (NetworkCapabilities) -> Boolean>) {

    DEFAULT(mapOf("Network" to { capabilities -> transports.any { capabilities.hasTransport(it) } }))
}
