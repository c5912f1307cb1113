/*
 * Logs a user in and prepares their local data. It fetches the user from the repository and
 * branches on the result. An inactive user goes straight to onUserInactive, and a result that is
 * not a User goes to onLoginFailed. For an active user, it resets cached managers that belong to
 * another username, then runs a blocking poll and adds its result to the user. Next it caches the
 * user and puts the contacts into the contacts cache. Chat storage waits on a latch until the
 * contacts have been cached or 60 seconds have passed, and only then are the chats stored. Storing
 * the chats fires the active or inactive callback and the contacts callback.
 */
package ch.dalnelin.privatalk.feature.login.access

import ch.dalnelin.privatalk.commons.data.ChatEntity
import ch.dalnelin.privatalk.commons.data.User
import ch.dalnelin.privatalk.commons.data.contact.Contact
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.data.manager.SekurMessagesManager
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsCacheSingletonImpl
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.message.MessagesLifetimeManager
import ch.dalnelin.privatalk.commons.rest.RestApi
import ch.dalnelin.privatalk.commons.rest.RestApiImpl
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback
import ch.dalnelin.privatalk.commons.util.NetworkUtil

import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.CountDownLatch
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.messaging.firebase.FirebaseConfigurationManager
import com.dalrovia.commons.obtain.OnObtain

import java.util.UUID
import java.util.concurrent.TimeUnit

class LoginAccess {

    companion object

    /**
     * The no-argument run forwards null, so an instance can be passed wherever a Runnable is
     * expected. Implementers only need to supply run(error).
     */
    interface LoginFailureCallback : Runnable {

        override fun run() {

            run(null)
        }

        fun run(error: Throwable? = null)
    }

    /**
     * Each outcome reaches its callbacks only from inside the repository callback, after the whole
     * flow has been submitted to Executor.MAIN.
     */
    fun login(

        username: String?,
        password: String?,
        onUserActive: Runnable,
        onUserInactive: Runnable,
        onLoginFailed: LoginFailureCallback,
        loginAttemptId: UUID?,
        contactsCallback: LoginAccessContactsCallback

    ) {

        Executor.MAIN.execute {

            // The offline state is sampled once, before the user request. The same value goes to
            // getUser and into the "from" tag used when chats are stored.
            val networkUnavailable = NetworkUtil.isOffline()

            UserRepositorySingletonImpl.INSTANCE.getUser(

                username,
                password,
                object : ApiCallback {

                    // A repository failure is logged and handed to onLoginFailed with its cause.
                    // No cache is touched.
                    override fun onFailure(error: Throwable) {

                        Console.error(error)
                        onLoginFailed.run(error)
                    }

                    override fun <RES> onSuccess(data: RES?) {

                        if (data is User) {

                            // An inactive user skips the resets, the poll and all caching.
                            if (data.isActive) {

                                // Cached data of a previously logged in user is dropped
                                try {

                                    // Each manager records in environment the username its data
                                    // was loaded for, and a mismatch resets it with reason
                                    // "login.userChange". A NullPointerException in this block is
                                    // dropped silently, and any other throwable is recorded. In
                                    // both cases the remaining resets are skipped, but login
                                    // carries on.
                                    if (data.username !=

                                        ContactsManager.obtain().environment) {

                                        ContactsManager.obtain().reset("login.userChange")
                                    }

                                    if (data.username != SekurDataManager.obtain().environment) {

                                        SekurDataManager.obtain().reset("login.userChange")
                                    }

                                    // The map is cleared if even one instance belonged to another
                                    // user. With instances for "alice" and "bob", logging in as
                                    // "alice" resets bob's instance and then removes both entries.
                                    var reset = false

                                    MessagesManager.INSTANCES.values.forEach {

                                        if (data.username != it.environment) {

                                            it.reset(markReason = "login.userChange")
                                            reset = true
                                        }
                                    }

                                    if (reset) MessagesManager.INSTANCES.clear()

                                    if (data.username != FirebaseConfigurationManager.environment) {

                                        FirebaseConfigurationManager.reset("login.userChange")
                                    }

                                    if (data.username != SekurMessagesManager.obtain().environment) {

                                        SekurMessagesManager.obtain().reset("login.userChange")
                                    }
                                }

                                catch (e: NullPointerException) {}

                                catch (e: Throwable) {

                                    recordException(e)
                                }

                                contactsCallback.user = data

                                // This is the start time for the elapsed-milliseconds log on both
                                // the success path and the error path.
                                var timeInSync = System.currentTimeMillis()

                                try {

                                    Console.log("%s %s", "Poll ::", "START")

                                    val api: RestApi = RestApiImpl.INSTANCE
                                    val sipUsername = data.sipUsername
                                    val messageLifeTime = data.messageLifeTime

                                    MessagesLifetimeManager.applyLifetime(messageLifeTime, false)

                                    Console.debug("API :: POLL")

                                    // The call runs synchronously and blocks this thread. If
                                    // sipUsername is null, the resulting NullPointerException is
                                    // an Exception, so the catch below logs it and login continues
                                    // without polled data.
                                    val response =

                                        api.poll(sipUsername!!, "").execute()

                                    Console.log("%s %s", "Poll ::", "Got response :: ${response.code()}")

                                    // A non-successful response is not treated as an error. The
                                    // user continues with whatever chats and contacts it already
                                    // holds.
                                    if (response.isSuccessful) {

                                        val polledData = response.body()

                                        Console.log("%s %s", "Poll ::", "Got data :: ${polledData != null}")

                                        polledData?.let {

                                            val stats = "Stats: Chats count = ${it.chats.size}, " +
                                                    "Contacts count = ${it.contacts.size}"

                                            Console.log("%s %s", "Poll ::", "Adding data to the User :: $stats")

                                            // The poll result is added before chats and contacts
                                            // are read from the user below, so those reads see
                                            // what add did with it.
                                            data.add(it)

                                            Console.log("%s %s", "Poll ::", "Data added to the User")
                                        }
                                    }

                                    val elapsed = System.currentTimeMillis() - timeInSync

                                    Console.log("%s %s", "Poll ::", "END :: polled in $elapsed ms")
                                }

                                catch (e: Exception) {

                                    val elapsed = System.currentTimeMillis() - timeInSync

                                    Console.error(
                                        "%s %s",
                                        "Poll ::",
                                        "ERROR :: failed in $elapsed ms with error: ${e.message}"
                                    )

                                    Console.error(e)
                                }

                                // The user is captured under its own name because the OnObtain
                                // callbacks below declare a parameter named data, which shadows
                                // the User inside them.
                                val user = data

                                val chats = data.chats

                                val contacts = data.contacts

                                // The user is cached before the contacts and chats are stored, and
                                // before any callback fires.
                                UserCacheSingletonImpl.INSTANCE.put(data)

                                try {

                                    // With a count of 1, the first countDown releases the waiting
                                    // chat storage. The contacts put counts it down on both
                                    // completion and failure, and so does exec's error block.
                                    val contactsCachePutLatch = CountDownLatch(
                                        count = 1,
                                        reason = "LoginAccess.login"
                                    )

                                    ContactsCacheSingletonImpl.INSTANCE.put(

                                        contacts,

                                        object : OnObtain<List<Contact>> {

                                            override fun onCompleted(data: List<Contact>) {

                                                contactsCachePutLatch.countDown()
                                            }

                                            override fun onFailure(error: Throwable) {

                                                Console.error(error)
                                                contactsCachePutLatch.countDown()
                                            }
                                        }
                                    )

                                    // The first block receives an error, releases the latch and
                                    // reports that error to contactsCallback wrapped in an
                                    // Exception. The second block does the waiting and the chat
                                    // storage.
                                    exec(

                                        {

                                            contactsCachePutLatch.countDown()
                                            contactsCallback.onFailure(Exception(it))
                                        },

                                        {

                                            // Chats are stored once contacts caching is done or timed out
                                            contactsCachePutLatch.await(
                                                60,
                                                TimeUnit.SECONDS
                                            )

                                            val waitingPlace = "LoginAccess :: putChatsWithMessagesSync ::"

                                            Console.log("RETURN :: %s START", waitingPlace)

                                            // The chats are stored with notify = true. Only when
                                            // this completes do the active or inactive callback
                                            // and contactsCallback.onSuccess run.
                                            getDataManager().putChatsWithMessagesFull(

                                                from = "LoginAccess.login(networkUnavailable=$networkUnavailable)",
                                                list = chats,
                                                notify = true,

                                                callback = object : OnObtain<Map<Long, ChatEntity>> {

                                                    override fun onCompleted(data: Map<Long, ChatEntity>) {

                                                        Console.log("RETURN :: %s PRE-END", waitingPlace)

                                                        // isActive is read again here, after the poll data
                                                        // has been added. The chosen callback runs through
                                                        // onUiThread, while contactsCallback.onSuccess below
                                                        // is called directly.
                                                        onUiThread {

                                                            if (user.isActive) {

                                                                onUserActive.run()
                                                            }

                                                            else {

                                                                onUserInactive.run()
                                                            }
                                                        }

                                                        contactsCallback.onSuccess(contacts)

                                                        Console.log("RETURN :: %s END", waitingPlace)
                                                    }

                                                    // If storing the chats fails, neither onUserActive
                                                    // nor onUserInactive is called. Only
                                                    // contactsCallback learns of the error.
                                                    override fun onFailure(error: Throwable) {

                                                        contactsCallback.onFailure(error)
                                                    }
                                                }
                                            )

                                        }
                                    )

                                }

                                catch (e: Exception) {

                                    // Errors raised while setting up the contacts put or exec go
                                    // to contactsCallback, not to onLoginFailed.
                                    contactsCallback.onFailure(e)
                                }

                            }

                            else {

                                onUiThread {

                                    onUserInactive.run()
                                }
                            }
                        }

                        else {

                            // A successful call whose payload is not a User counts as a failed
                            // login with a null error, reaching run(error) through the no-argument
                            // run.
                            onLoginFailed.run()
                        }
                    }
                },

                loginAttemptId,
                networkUnavailable
            )
        }
    }

    /**
     * The manager is obtained afresh on every call, through the same accessor the user-change
     * reset above uses.
     */
    private fun getDataManager() = SekurDataManager.obtain()
}
