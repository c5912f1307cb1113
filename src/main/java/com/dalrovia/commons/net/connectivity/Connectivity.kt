/*
 * Answers whether the network should be treated as unavailable, with true meaning unavailable.
 */
package com.dalrovia.commons.net.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.dalrovia.commons.logging.Console

import java.net.InetSocketAddress
import java.net.Socket

/**
 * The network counts as available when the active network runs over a known transport; with
 * checkHost the host must also accept a connection on port 443 within timeoutMillis.
 */
open class Connectivity @JvmOverloads constructor(

    private val host: String,
    private val checkHost: Boolean,
    private val timeoutMillis: Int? = null

) {

    /**
     * A network running only over other transports counts as unavailable.
     */
    private val transports = intArrayOf(

        NetworkCapabilities.TRANSPORT_WIFI,
        NetworkCapabilities.TRANSPORT_CELLULAR,
        NetworkCapabilities.TRANSPORT_ETHERNET,
        NetworkCapabilities.TRANSPORT_VPN
    )

    fun isNetworkUnavailable(context: Context): Boolean {

        // A missing service, active network or capabilities each count as unavailable.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val network = manager.activeNetwork ?: return true
        val capabilities = manager.getNetworkCapabilities(network) ?: return true

        if (transports.none { capabilities.hasTransport(it) }) {

            return true
        }

        // With checkHost false the host is never contacted.
        return checkHost && !isHostReachable()
    }

    /**
     * Blocks for up to the timeout, 3000 ms when none is given; on the main thread Android rejects
     * the connect, and the catch reports that as unreachable.
     */
    private fun isHostReachable(): Boolean {

        return try {

            Socket().use { it.connect(InetSocketAddress(host, 443), timeoutMillis ?: 3000) }

            true

        } catch (e: Exception) {

            Console.warning("Connectivity :: Host '%s' not reachable: %s", host, e.message)

            false
        }
    }
}
