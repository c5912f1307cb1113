/*
 * Lets the user pick one contact from the device address book and returns its name, one phone
 * number or one email, and its photo URI as the activity result. Loading runs in two loader
 * stages: first either the phone table or the email table is read into a map keyed by display
 * name, then the contacts table is read, and only names found in that map become PhonebookContact
 * entries. The REQUIRE_PHONE extra from the launching intent sets the mode for the whole run:
 * which map is built, which map is checked, and which field the pick callback returns. The list is
 * filtered live from a SearchView, and picking a contact with several values first shows a chooser
 * dialog.
 */
package ch.dalnelin.privatalk.activity

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import ch.dalnelin.privatalk.R
import ch.dalnelin.privatalk.commons.util.Const
import ch.dalnelin.privatalk.feature.PickFromAddressBookCallback
import ch.dalnelin.privatalk.feature.chat.PickFromAddressBookAdapter
import ch.dalnelin.privatalk.util.PhoneNumberValidationUtil
import ch.dalnelin.privatalk.util.PhonebookUtil
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.onUI
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.phonebook.PhonebookContact
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList

/**
 * Implements LoaderCallbacks so that all three queries arrive at onCreateLoader and
 * onLoadFinished, which tell them apart only by loader id.
 */
class PickFromAddressBookActivity : SekurActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    companion object {

        /**
         * Intent extra key. Its value is passed to the per-country phone validation and is also
         * formatted into the no-contacts message.
         */
        const val REQUIRED_COUNTRY_TAG = "REQUIRED_COUNTRY"

        /**
         * Intent extra key. True selects phone mode; an absent key or false selects email mode.
         */
        const val REQUIRE_PHONE_TAG = "REQUIRE_PHONE"

        /**
         * Loader ids. The id decides which query onCreateLoader builds and which parsing branch
         * onLoadFinished runs.
         */
        private const val PHONEBOOK_QUERY = 0

        private const val PHONE_QUERY = 1

        private const val EMAIL_QUERY = 2
    }

    private var progress: View? = null

    private var itemsContainer: View? = null

    private var requiredCountryName: String? = null

    private var phoneNumberRequired = false

    private var adapter: PickFromAddressBookAdapter? = null

    /**
     * Maps a display name to its numbers after stripping to digits and '+', country-checking and
     * deduplicating them; the whole map is replaced when PHONE_QUERY finishes.
     */
    private var phoneMap = HashMap<String, ArrayList<String>>()

    /**
     * Maps a display name to its email addresses, with duplicates kept; the whole map is replaced
     * when EMAIL_QUERY finishes.
     */
    private var emailMap = HashMap<String, ArrayList<String>>()

    /**
     * Runs from the OK button of showError and closes the activity on the UI thread, used when
     * there is nothing left to pick.
     */
    private val negative = Runnable {

        onUI {

            finish()
        }
    }

    /**
     * Called by the adapter with the tapped contact. Taps that arrive once the activity is
     * finishing are ignored.
     */
    private val callback: PickFromAddressBookCallback = PickFromAddressBookCallback { contact ->

        if (!isFinishing) {

            closeKeyboard()

            // Checks the number at index i for a country code first, then for full validity.
            // Either failure shows a dialog and keeps the list open; success returns the number
            // with an empty email.
            val pos: (Int) -> Unit = { i ->

                if (!PhoneNumberValidationUtil.containCountryCode(contact?.phone?.get(i))) {

                    showErrorAndStay(R.string.error_phone_empty_country)

                } else {

                    if (PhoneNumberValidationUtil.isValidPhoneNumber(contact?.phone?.get(i))) {

                        addContact(contact?.name, "", contact?.phone?.get(i), contact?.avatar)

                    } else {

                        showErrorAndStay(R.string.error_phone_empty_invalid)
                    }
                }
            }

            // Returns the email at index i with an empty phone, without validating it.
            val eos: (Int) -> Unit = { i ->

                addContact(contact?.name, contact?.email?.get(i), "", contact?.avatar)
            }

            if (phoneNumberRequired) {

                val count = contact?.phone?.size ?: 0

                // A single number is used without asking. With two or more, the dialog lists them
                // in list order, so the tapped index is passed straight to pos.
                if (count > 1) {

                    AlertDialog.Builder(this@PickFromAddressBookActivity, R.style.AppTheme_AlertDialogMaterialLight)
                        .setTitle(R.string.lbl_phone_choose)
                        .setItems(contact?.phone?.toTypedArray()) { _, which -> pos(which) }
                        .setCancelable(true)
                        .create()
                        .show()

                } else {

                    pos(0)
                }

            } else {

                val count = contact?.email?.size ?: 0

                // Same choice as in phone mode, applied to the email list.
                if (count > 1) {

                    AlertDialog.Builder(this@PickFromAddressBookActivity, R.style.AppTheme_AlertDialogMaterialLight)
                        .setTitle(R.string.lbl_email_choose)
                        .setItems(contact?.email?.toTypedArray()) { _, which -> eos(which) }
                        .setCancelable(true)
                        .create()
                        .show()

                } else {

                    eos(0)
                }
            }
        }
    }

    override fun getToolbarId() = R.id.toolbar

    override fun mainView() = findViewById<View>(R.id.llMain)

    /**
     * Sets RESULT_CANCELED so the caller can tell a back press from a pick. The isFinishing guard
     * stops a repeated back press from running this again.
     */
    override fun onBack() {

        if (!isFinishing) {

            setResult(Activity.RESULT_CANCELED)

            super.onBack()
        }
    }

    /**
     * Shows the spinner and hides the list until setPhonebookData swaps them. The mode extras are
     * read before loading starts because loadPhonebookContacts branches on phoneNumberRequired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pick_from_address_book)

        setupActionBar()

        progress = findViewById(R.id.loadingContactProgress)
        itemsContainer = findViewById(R.id.viContactAddressBook)

        progress?.visibility = View.VISIBLE
        itemsContainer?.visibility = View.INVISIBLE

        requiredCountryName = intent.extras?.getString(REQUIRED_COUNTRY_TAG, "")
        // A missing extras bundle and a missing key both give false, which means email mode.
        phoneNumberRequired = intent.extras?.getBoolean(REQUIRE_PHONE_TAG, false) == true

        loadPhonebookContacts()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {

        return when (id) {

            // Sorted by the display name column, so the final list appears alphabetical. The two
            // data queries below are unsorted because they only fill maps.
            PHONEBOOK_QUERY -> CursorLoader(
                this,
                Contacts.CONTENT_URI,
                PhonebookUtil.getDetailsProjection(),
                null,
                null,
                Phone.DISPLAY_NAME,
            )

            PHONE_QUERY -> CursorLoader(
                this,
                Phone.CONTENT_URI,
                PhonebookUtil.getNumberProjection(),
                null,
                null,
                null,
            )

            EMAIL_QUERY -> CursorLoader(
                this,
                Email.CONTENT_URI,
                PhonebookUtil.getEmailProjection(),
                null,
                null,
                null,
            )

            else -> CursorLoader(
                this,
                Contacts.CONTENT_URI,
                null,
                null,
                null,
                null
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.address_book, menu)

        return true
    }

    override fun onDestroy() {

        // Dismisses any open dialog before teardown.
        dismissDialog()

        super.onDestroy()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) = Unit

    /**
     * Stage one (PHONE_QUERY or EMAIL_QUERY) fills its map and then starts PHONEBOOK_QUERY. Stage
     * two joins the contacts table against that map by name and hands the result to
     * setPhonebookData.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {

        when (loader.id) {

            PHONEBOOK_QUERY -> {

                if (data != null) {

                    val contacts = LinkedList<PhonebookContact>()

                    while (!data.isClosed && data.moveToNext()) {

                        val name = data.getString(data.getColumnIndex(Contacts.DISPLAY_NAME))
                        val photoUri = data.getString(data.getColumnIndex(Contacts.PHOTO_URI))

                        // Rows without a display name are skipped.
                        if (name != null) {

                            // Check for phone
                            val phoneCondition = (phoneNumberRequired && phoneMap.containsKey(name))

                            // Check for email
                            val emailCondition = (!phoneNumberRequired && emailMap.containsKey(name))

                            // The join is by exact display name. A contact with no entry in the
                            // map for the current mode is left out, and contacts that share a name
                            // get the same list of values.
                            if (phoneCondition || emailCondition) {

                                // Add phone
                                val phones = ArrayList<String>()

                                if (phoneCondition) {

                                    phoneMap[name]?.let { phones.addAll(it) }
                                }

                                // Add email
                                val emails = ArrayList<String>()

                                if (emailCondition) {

                                    emailMap[name]?.let { emails.addAll(it) }
                                }

                                // Stays null when the contact has no photo; addContact then omits
                                // the photo extra.
                                val uri: Uri? = photoUri?.let { Uri.parse(it) }

                                try {

                                    // Add contact to list
                                    contacts.add(PhonebookContact(name, emails, phones, uri))

                                } catch (e: Exception) {

                                    Console.error(e)
                                }
                            }
                        }
                    }

                    data.close()

                    setPhonebookData(contacts)
                }
            }

            PHONE_QUERY -> {

                val map = HashMap<String, ArrayList<String>>()

                if (data != null) {

                    while (!data.isClosed && data.moveToNext()) {

                        val name = data.getString(data.getColumnIndex(Phone.DISPLAY_NAME))
                        val phone = data.getString(data.getColumnIndex(Phone.NUMBER))
                        // Keeps only digits and '+', so "+41 (44) 123-45-67" becomes
                        // "+41441234567". A null or empty number becomes "".
                        val result = if (TextUtils.isEmpty(phone)) "" else phone.replace("[^0-9+]".toRegex(), "")

                        // Numbers that fail the country check are dropped. A contact left with no
                        // valid number has no map entry and so does not appear in the list.
                        if (PhoneNumberValidationUtil.isValidPhoneNumberByCountry(result, requiredCountryName)) {

                            if (map.containsKey(name)) {

                                // Stores each normalized number once per name, even when the
                                // contact lists it several times.
                                if (!map[name]!!.contains(result)) {

                                    map[name]!!.add(result)
                                }

                            } else {

                                map[name] = ArrayList(listOf(result))
                            }
                        }
                    }
                    data.close()

                    // The map is replaced only when a cursor was delivered; otherwise the previous
                    // map, empty at first, is used for the join.
                    phoneMap = map
                }

                // Stage two starts even when no cursor was delivered, so the spinner is still
                // replaced by a list or an error.
                LoaderManager.getInstance(this).initLoader(PHONEBOOK_QUERY, null, this)
            }

            EMAIL_QUERY -> {

                val map = HashMap<String, ArrayList<String>>()

                if (data != null) {

                    while (!data.isClosed && data.moveToNext()) {

                        val name = data.getString(data.getColumnIndex(Contacts.DISPLAY_NAME))
                        val email = data.getString(data.getColumnIndex(Email.DATA))

                        // Unlike numbers, emails are neither filtered nor deduplicated.
                        if (map.containsKey(name)) {

                            map[name]!!.add(email)

                        } else {

                            map[name] = ArrayList(listOf(email))
                        }
                    }

                    data.close()

                    emailMap = map
                }

                LoaderManager.getInstance(this).initLoader(PHONEBOOK_QUERY, null, this)
            }
        }

        // Removes the finished loader so each query is processed once. The PHONEBOOK_QUERY loader
        // started above has a different id and keeps running.
        LoaderManager.getInstance(this).destroyLoader(loader.id)
    }

    /**
     * Returns the pick as extras with RESULT_OK and closes the activity. The field that does not
     * apply is passed as "" rather than left out.
     */
    private fun addContact(name: String?, email: String?, phone: String?, avatar: Uri?) {

        val intent = Intent()

        intent.putExtra(Const.EXTRA_NAME, name)
        intent.putExtra(Const.EXTRA_EMAIL, email)
        intent.putExtra(Const.EXTRA_PHONE, phone)
        avatar?.let { intent.putExtra(Const.EXTRA_PHOTO, it.toString()) }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {

        android.R.id.home -> {

            onBack()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Takes only messageId from its arguments. It always builds a non-cancelable alert whose OK
     * button finishes the activity. It returns null because the dialog is built later on the UI
     * executor.
     */
    override fun showError(
        messageId: Int,
        titleId: Int?,
        positiveAction: Runnable?,
        negativeAction: Runnable?,
        iconId: Int?
    ): AlertDialog? {

        if (isFinishing) {

            return null
        }

        Executor.UI.execute {

            dialog = (

                dialogBuilder()!!.setMessage(messageId)
                    .setPositiveButton(android.R.string.ok) { _, _ -> negative.run() }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .create()
            )

            showDialog()
        }

        return null
    }

    /**
     * Called on every change to the search text. When no adapter exists yet, for example because
     * no contacts were found, it only logs.
     */
    fun filterContactList(filterValue: String?) {

        adapter?.let {

            Console.log("Filtering contacts: %s", filterValue)

            it.applyFilter(filterValue)

        } ?: Console.error("Filtering contacts, NO ADAPTER: %s", filterValue)
    }

    private fun loadPhonebookContacts() {

        if (phoneNumberRequired) {

            LoaderManager.getInstance(this).initLoader(PHONE_QUERY, null, this)

        } else {

            LoaderManager.getInstance(this).initLoader(EMAIL_QUERY, null, this)
        }
    }

    /**
     * Always swaps the spinner for the list container. With no contacts it shows an error that
     * closes the activity on OK; otherwise it builds the adapter and wires the search box.
     */
    private fun setPhonebookData(contacts: List<PhonebookContact>?) {

        if (!isFinishing) {

            runOnUiThread {

                progress?.visibility = View.GONE
                itemsContainer?.visibility = View.VISIBLE
            }
        }

        if (contacts?.isNotEmpty() == true) {

            runOnUiThread {

                adapter = PickFromAddressBookAdapter(this, contacts, callback).also {

                    // In email mode the adapter is told to filter by email.
                    it.setFilteredByEmail(!phoneNumberRequired)
                }

                val listView = findViewById<ListView>(R.id.listView)

                // Checked again inside the posted block, because the activity may have started
                // finishing between posting and running.
                if (!isFinishing) {

                    listView.adapter = adapter

                    val filterView = findViewById<SearchView>(R.id.filterView)

                    filterView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                        // Submitting does nothing extra, since the list is already filtered on
                        // each text change.
                        override fun onQueryTextSubmit(filterValue: String?): Boolean {

                            return true
                        }

                        override fun onQueryTextChange(filterValue: String?): Boolean {

                            filterContactList(filterValue)

                            return true
                        }
                    })
                }
            }

        } else {

            val message = getString(R.string.error_no_contacts)
            // Puts requiredCountryName into the message's format placeholder.
            val countryName = String.format(message, requiredCountryName)

            showError(countryName)
        }
    }

    private fun setupActionBar() {

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val actionBar = supportActionBar

        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setTitle(R.string.title_activity_pick_from_address_book)
    }

    /**
     * Does nothing when finishing or when no dialog was built; otherwise it posts show() to the UI
     * thread.
     */
    private fun showDialog() {

        if (!isFinishing && dialog != null) {

            runOnUiThread {

                dialog?.show()
            }
        }
    }

    /**
     * Its OK button only dismisses the dialog, so the user stays on the list and can pick another
     * contact or number. If dialogBuilder returns null, dialog stays null and showDialog does
     * nothing.
     */
    private fun showErrorAndStay(messageId: Int) {

        runOnUiThread {

            dialog = (

                dialogBuilder()

                    ?.setMessage(messageId)
                    ?.setPositiveButton(android.R.string.ok) { _, _ -> dismissDialog() }
                    ?.setIcon(android.R.drawable.ic_dialog_alert)
                    ?.setCancelable(false)
                    ?.create()
            )

            showDialog()
        }
    }
}
