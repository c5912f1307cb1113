/*
 * Builds a list of DataManagement suppliers: one Obtain for each MessagesManager currently in
 * INSTANCES, each returning that existing instance, followed by one for ContactsManager.
 */
package ch.dalnelin.privatalk.feature.chat

import ch.dalnelin.privatalk.commons.data.manager.ContactsManager
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager

import com.dalrovia.commons.extensions.prepack
import com.dalrovia.commons.management.DataManagement
import com.dalrovia.commons.obtain.Obtain

class LinkedManagersObtainer : Obtain<List<Obtain<DataManagement<*>>>> {

    override fun obtain(): List<Obtain<DataManagement<*>>> {

        return mutableListOf<Obtain<DataManagement<*>>>().apply {

            // toList copies the current INSTANCES values, so managers added later are not part of
            // this result.
            addAll(

                MessagesManager.INSTANCES.values.toList().prepack {

                    object : Obtain<DataManagement<*>> {

                        override fun obtain(): DataManagement<*> = it
                    }
                }
            )

            add(

                object : Obtain<DataManagement<*>> {

                    // ContactsManager.obtain runs only when this supplier is called, not when the
                    // list is built.
                    @Throws(InstantiationException::class)
                    override fun obtain(): DataManagement<*> = ContactsManager.obtain()
                }
            )
        }
    }
}
