/*
 * Starts hidden and, once attached, listens to the default network. Each network callback posts a
 * refresh to the UI executor. The refresh reruns the builder's tests and shows the names of the
 * services that fail. The callback is registered on attach and unregistered on detach, guarded by
 * the registered flag. Until services are set, the state map is empty and the view stays hidden.
 */
package com.dalrovia.commons.connectivity.indicator.view

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView

import com.dalrovia.commons.connectivity.indicator.stateful.AvailableStatefulServicesBuilder
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.logging.Console

/**
 * Shows a line while any watched service is unavailable and hides itself otherwise; with details
 * on, a tap lists every service and its state.
 */
class ConnectivityIndicator @JvmOverloads constructor(

    context: Context,
    attrs: AttributeSet? = null

) : AppCompatTextView(context, attrs) {

    private var origin = ""

    private var showDetails = false

    private var dialogStyle = 0

    private var services: AvailableStatefulServicesBuilder? = null

    private var registered = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) = post()

        override fun onLost(network: Network) = post()

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = post()

        // Network callbacks may arrive on another thread, so the view is only touched through
        // Executor.UI.
        private fun post() = Executor.UI.execute { refresh() }
    }

    init {

        visibility = View.GONE

        setOnClickListener { if (showDetails) showDetailsDialog() }
    }

    fun setOrigin(origin: String) {

        this.origin = origin
    }

    fun setShowDetails(showDetails: Boolean) {

        this.showDetails = showDetails
    }

    fun setDialogStyle(style: Int) {

        dialogStyle = style
    }

    fun setServices(services: AvailableStatefulServicesBuilder) {

        this.services = services

        // Refreshes at once, so the view shows the new services without waiting for a network
        // event.
        refresh()
    }

    override fun onAttachedToWindow() {

        super.onAttachedToWindow()

        try {

            context.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(networkCallback)
            // Set only after registration succeeds, so detach unregisters only a callback that was
            // actually registered.
            registered = true

        } catch (e: Exception) {

            Console.warning(e, "Connectivity indicator :: %s :: Not watching the network", origin)
        }

        // Refreshes on attach because the network may have changed while the view was detached.
        refresh()
    }

    override fun onDetachedFromWindow() {

        if (registered) {

            registered = false
            context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(networkCallback)
        }

        super.onDetachedFromWindow()
    }

    private fun states() = services?.obtainStates(context) ?: emptyMap()

    private fun refresh() {

        // For example, {Network=false} gives the unavailable set [Network] and the text "No
        // connection: Network". If every service is true, the set is empty and the view hides.
        val unavailable = states().filterValues { !it }.keys

        if (unavailable.isEmpty()) {

            visibility = View.GONE

        } else {

            text = "No connection: ${unavailable.joinToString()}"
            visibility = View.VISIBLE
        }
    }

    private fun showDetailsDialog() {

        val message = states().entries.joinToString("\n") {

            "${it.key}: ${if (it.value) "available" else "unavailable"}"
        }

        // A dialogStyle of 0 makes AlertDialog.Builder use the context's default dialog theme.
        AlertDialog.Builder(context, dialogStyle)
            .setTitle("Connectivity")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
