/*
 * Reads the phone's address book through ContactsContract and keeps what the server said about
 * it. load() reads every phone number, normalised and one entry per number, and keeps the last
 * read as an index for nameFor and photoFor. refresh() asks the server which numbers are
 * registered, stores the answer with its time and emits Events.CONTACTS; registered() and
 * checkedAt() read that store back. syncToServer() sends the names and numbers. The default
 * account makes the server calls.
 */
package ir.zentelin.app.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Events
import ir.zentelin.app.data.Store

/** The address book and its registered numbers. */
object Contacts {

    /** The last list load() read, by phone; null until the first read. */
    @Volatile private var index: Map<String, Contact>? = null

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether the contacts permission is held. */
    fun granted(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /**
     * Every phone number of the address book, sorted by name. A number that appears in several
     * entries, or in several spellings, is kept once, with the first entry's name. Without the
     * permission the list is empty.
     */
    fun load(context: Context): List<Contact> {
        if (!granted(context)) return emptyList()
        val byPhone = LinkedHashMap<String, Contact>()
        context.contentResolver.query(
            Phone.CONTENT_URI,
            arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI),
            null, null, "${Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                val phone = Phones.normalize(c.getString(1) ?: continue)
                if (phone.isEmpty() || phone in byPhone) continue
                val name = c.getString(0)?.trim().orEmpty().ifEmpty { phone }
                byPhone[phone] = Contact(name, phone, c.getString(2))
            }
        }
        index = byPhone
        return byPhone.values.toList()
    }

    /** The address-book name for [phone], or null when it has none; reads the book once if needed. */
    fun nameFor(context: Context, phone: String): String? =
        find(context, phone)?.takeIf { it.name != it.phone }?.name

    /** The photo URI of [phone]'s contact, or null. */
    fun photoFor(context: Context, phone: String): String? = find(context, phone)?.photo

    private fun find(context: Context, phone: String): Contact? {
        if (index == null && granted(context)) runCatching { load(context) }
        return index?.get(Phones.normalize(phone))
    }

    /** The registered numbers from the last check. */
    fun registered(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_REGISTERED, null)?.toSet() ?: emptySet()

    /** When the registered numbers were last checked; 0 if never. */
    fun checkedAt(context: Context): Long = prefs(context).getLong(KEY_CHECKED, 0L)

    /**
     * Asks the server which numbers of [list] are registered and stores the answer. With [verify]
     * every number is asked again; otherwise only numbers not already known to be registered are
     * asked, and known ones still in the list are kept. Without an account the stored set is
     * returned. Server errors are thrown to the caller.
     */
    fun refresh(context: Context, list: List<Contact>, verify: Boolean): Set<String> {
        val account = Store.account(context, Store.defaultPhone(context)) ?: return registered(context)
        val phones = list.map { it.phone }.distinct()
        val known = if (verify) emptySet() else registered(context).intersect(phones.toSet())
        val found = known + Api.client.registeredContacts(account, phones.filter { it !in known })
        prefs(context).edit()
            .putStringSet(KEY_REGISTERED, found)
            .putLong(KEY_CHECKED, System.currentTimeMillis())
            .apply()
        Events.emit(Events.CONTACTS)
        return found
    }

    /** Sends the names and numbers of [list] to the server under the default account. */
    fun syncToServer(context: Context, list: List<Contact>) {
        val account = Store.account(context, Store.defaultPhone(context)) ?: return
        Api.client.syncContacts(account, list.map { it.name to it.phone })
    }

    /** Forgets the stored check, the read list and the cached photos, as on sign-out. */
    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
        index = null
        Photos.clear()
    }

    private const val PREFS = "contacts"
    private const val KEY_REGISTERED = "registered"
    private const val KEY_CHECKED = "checked_at"
}
