package com.dalrovia.commons.data.access

import com.dalrovia.commons.management.DataManagement
import com.dalrovia.commons.obtain.Obtain

/**
 * Reads a collection out of a manager's data; linked managers are those whose changes also
 * concern that collection.
 */
abstract class DataAccess<T, out M>(

    private val managerAccess: Obtain<@UnsafeVariance M>,

    private val linkedManagers: Obtain<List<Obtain<DataManagement<*>>>>? = null
) {

    abstract fun obtain(): Collection<T>

    fun getManagerAccess(): Obtain<@UnsafeVariance M> = managerAccess

    fun getLinkedManagers(): Obtain<List<Obtain<DataManagement<*>>>>? = linkedManagers
}
