package com.dalrovia.commons.management

/**
 * Outcome of pushing a manager's data: whether it was stored, and who pushed it.
 */
data class DataPushResult(val success: Boolean, val pushFrom: String?)
