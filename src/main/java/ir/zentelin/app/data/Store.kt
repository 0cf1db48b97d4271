/*
 * Keeps each signed-in account's data on device: one private SharedPreferences file holds JSON
 * strings and flags under keys formed as name, underscore, phone (for example "inbox_0912"), and
 * avatars are JPEG files in filesDir. Every read or write goes through prefs(), which first runs
 * the one-time migration of an old unscoped session. Readers parse the JSON and re-sort by time,
 * while writers overwrite the whole list and then mostly emit an Events name ("account",
 * "profile", "logins", "calls", "inbox") so listeners can reload. The merge functions combine a
 * freshly fetched batch with the cache, keeping local read-state and the inbox paging flag
 * consistent.
 */
package ir.zentelin.app.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the app keeps on device: the signed-in accounts, login and call history,
 * the cached inbox with its paging cursor and read-state, and avatars. Lives in private
 * app storage.
 *
 * Sessions are kept per signed-in account, so several accounts on this device each keep
 * their own token, history and read-state.
 */
object Store {

    /**
     * One preferences file serves all accounts; per-account data is told apart only by the phone
     * suffix on each key.
     */
    private const val PREFS = "zentelin_store"

    /**
     * Runs migrate on every access, but after the first run it returns at once because of the
     * "migrated" flag.
     */
    private fun prefs(context: Context): SharedPreferences {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        migrate(context, p)
        return p
    }

    // --- generic per-account keys ----------------------------------------------------

    private fun key(name: String, phone: String?) = "${name}_${phone.orEmpty()}"

    /**
     * A missing key gives an empty list, and any parse failure also gives an empty list rather
     * than the entries read so far.
     */
    private fun <T> readList(
        context: Context,
        key: String,
        parse: (JSONObject) -> T,
    ): List<T> {
        val raw = prefs(context).getString(key, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { parse(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // --- accounts ---------------------------------------------------------------------

    /** All accounts signed in on this device, oldest first. */
    fun accounts(context: Context): List<Account> {
        val raw = prefs(context).getString("accounts", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { Account.from(arr.getJSONObject(it)) }.sortedBy { it.addedAt }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Replaces the whole stored account list; callers build the complete new list first.
     */
    private fun saveAccounts(context: Context, accounts: List<Account>) {
        val arr = JSONArray(accounts.map { it.toJson() })
        prefs(context).edit().putString("accounts", arr.toString()).apply()
    }

    /** The account for a phone number, or null. */
    fun account(context: Context, phone: String?): Account? =
        accounts(context).firstOrNull { it.phone == phone }

    fun hasAccount(context: Context, phone: String) = account(context, phone) != null

    fun signedIn(context: Context) = accounts(context).isNotEmpty()

    /** The account the app shows by default: the last one used, else the first signed in. */
    fun defaultPhone(context: Context): String? {
        val all = accounts(context)
        val last = prefs(context).getString("last_used", null)
        // A stale "last_used" (for example an account since removed) matches nothing, so the
        // oldest remaining account is used; with no accounts the result is null.
        return all.firstOrNull { it.phone == last }?.phone ?: all.firstOrNull()?.phone
    }

    fun setLastUsed(context: Context, phone: String) {
        prefs(context).edit().putString("last_used", phone).apply()
    }

    /** Stores a session for an account, adding it or replacing its stored token and name. */
    fun saveSession(context: Context, token: String, profile: Profile) {
        // Reusing the existing addedAt keeps a re-signed-in account in its old place in the
        // oldest-first order.
        val existing = account(context, profile.phone)
        val account = Account(
            phone = profile.phone,
            name = profile.name,
            token = token,
            addedAt = existing?.addedAt ?: System.currentTimeMillis(),
        )
        // Filtering out the same phone before appending means a phone never appears twice in the
        // list.
        val others = accounts(context).filter { it.phone != profile.phone }
        saveAccounts(context, others + account)
        Events.emit("account")
    }

    /**
     * Forgets one account and everything stored for it (history, inbox, cursor,
     * read-state, calls, avatar). Returns the number of accounts that remain.
     */
    fun removeAccount(context: Context, phone: String): Int {
        // The "last_used" key is left in place; defaultPhone copes with it pointing at a removed
        // account.
        val remaining = accounts(context).filter { it.phone != phone }
        saveAccounts(context, remaining)
        prefs(context).edit()
            .remove(key("logins", phone))
            .remove(key("inbox", phone))
            .remove(key("inbox_more", phone))
            .remove(key("cursor", phone))
            .remove(key("read_pending", phone))
            .remove(key("calls", phone))
            .apply()
        // Deleting an avatar that does not exist simply returns false, so removal works for
        // accounts without one.
        avatarFile(context, phone).delete()
        Events.emit("account")
        return remaining.size
    }

    // --- profile ---------------------------------------------------------------------

    fun profile(context: Context, phone: String? = defaultPhone(context)): Profile? {
        // The default phone is worked out when the call is made; a null or unknown phone yields
        // null.
        val account = account(context, phone) ?: return null
        return Profile(phone = account.phone, name = account.name)
    }

    fun saveName(context: Context, phone: String, name: String) {
        // An unknown phone leaves every account unchanged, but the list is still saved and
        // "profile" is still emitted.
        val accounts = accounts(context).map {
            if (it.phone == phone) it.copy(name = name) else it
        }
        saveAccounts(context, accounts)
        Events.emit("profile")
    }

    // --- avatar ----------------------------------------------------------------------

    fun avatarFile(context: Context, phone: String) = File(context.filesDir, "avatar_$phone.jpg")

    fun avatar(context: Context, phone: String): Bitmap? {
        val file = avatarFile(context, phone)
        // BitmapFactory returns null if the file exists but cannot be decoded, so callers must
        // handle null either way.
        return if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
    }

    fun saveAvatar(context: Context, phone: String, bitmap: Bitmap) {
        // Overwrites any earlier avatar for this phone, writing JPEG at quality 90.
        FileOutputStream(avatarFile(context, phone)).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        Events.emit("profile")
    }

    fun removeAvatar(context: Context, phone: String) {
        avatarFile(context, phone).delete()
        Events.emit("profile")
    }

    // --- logout - wipes everything ------------------------------------------------------

    fun clear(context: Context) {
        // The "migrated" flag is written back so the next prefs() call does not run the migration
        // over the emptied store.
        prefs(context).edit().clear().putBoolean("migrated", true).apply()
        // remove every stored avatar
        context.filesDir.listFiles { f -> f.name.startsWith("avatar") }?.forEach { it.delete() }
    }

    // --- login history ------------------------------------------------------------------

    fun logins(context: Context, phone: String): List<LoginEvent> =
        readList(context, key("logins", phone)) { LoginEvent.from(it) }
            .sortedByDescending { it.at }

    /** Login history across every signed-in account, newest first, tagged with its account. */
    fun allLogins(context: Context): List<Owned<LoginEvent>> =
        accounts(context).flatMap { account ->
            logins(context, account.phone).map { Owned(account, it) }
        }.sortedByDescending { it.item.at }

    /**
     * Items are stored in the given order; logins() re-sorts newest first on read.
     */
    fun saveLogins(context: Context, phone: String, items: List<LoginEvent>) {
        val arr = JSONArray(items.map { it.toJson() })
        prefs(context).edit().putString(key("logins", phone), arr.toString()).apply()
        Events.emit("logins")
    }

    fun addLogin(context: Context, phone: String, event: LoginEvent) {
        // The new event goes first and replaces any stored event with the same id.
        val updated = listOf(event) + logins(context, phone).filterNot { it.id == event.id }
        saveLogins(context, phone, updated)
    }

    // --- call history ---------------------------------------------------------------------

    private const val MAX_CALLS = 300

    fun calls(context: Context, phone: String): List<CallRecord> =
        readList(context, key("calls", phone)) { CallRecord.from(it) }
            .sortedByDescending { it.at }

    /** Call history across every signed-in account, newest first, tagged with its account. */
    fun allCalls(context: Context): List<Owned<CallRecord>> =
        accounts(context).flatMap { account ->
            calls(context, account.phone).map { Owned(account, it) }
        }.sortedByDescending { it.item.at }

    private fun saveCalls(context: Context, phone: String, records: List<CallRecord>) {
        // Sorting before take keeps the newest MAX_CALLS records: with 301 records the single
        // oldest one is dropped.
        val capped = records.sortedByDescending { it.at }.take(MAX_CALLS)
        val arr = JSONArray(capped.map { it.toJson() })
        prefs(context).edit().putString(key("calls", phone), arr.toString()).apply()
        Events.emit("calls")
    }

    /**
     * Locks on the Store object, so addCall and mergeCalls cannot interleave their
     * read-modify-write; the other writers here are not synchronized.
     */
    @Synchronized
    fun addCall(context: Context, phone: String, record: CallRecord) {
        // No call history is written for a phone that is not a signed-in account.
        if (!hasAccount(context, phone)) return
        val updated = listOf(record) + calls(context, phone).filterNot { it.id == record.id }
        saveCalls(context, phone, updated)
    }

    fun hasCall(context: Context, phone: String, id: String) =
        calls(context, phone).any { it.id == id }

    /**
     * Merges a freshly fetched batch of call records into the stored history.
     *
     * Fresh records replace stored ones with the same id. Stored records older than the
     * oldest record of the batch are dropped; with an empty batch everything is kept.
     * The history is only rewritten when it changes.
     */
    @Synchronized
    fun mergeCalls(context: Context, phone: String, fresh: List<CallRecord>) {
        val stored = calls(context, phone)
        val freshIds = fresh.map { it.id }.toSet()
        // With an empty batch the bound is 0L, so no stored record counts as older and all are
        // kept. Example: stored records at 100, 200 and 300, and fresh ones at 250 (new id) and
        // 300 (same id): the bound is 250, so 100 and 200 are dropped, 300 is replaced, and the
        // result is exactly the batch.
        val oldestFresh = fresh.minOfOrNull { it.at } ?: 0L
        // Keep only stored records within the batch's range that it doesn't replace.
        val older = stored.filterNot { freshIds.contains(it.id) || it.at < oldestFresh }
        val merged = (fresh + older).sortedByDescending { it.at }
        // List equality compares the records element by element, so an unchanged history causes no
        // write and no "calls" event.
        if (merged != stored) saveCalls(context, phone, merged)
    }

    // --- cached inbox ----------------------------------------------------------------------

    fun inbox(context: Context, phone: String): List<InboxItem> =
        readList(context, key("inbox", phone)) { InboxItem.from(it) }
            .sortedByDescending { it.at }

    /** Inbox items across every signed-in account, newest first, tagged with their account. */
    fun allInbox(context: Context): List<Owned<InboxItem>> =
        accounts(context).flatMap { account ->
            inbox(context, account.phone).map { Owned(account, it) }
        }.sortedByDescending { it.item.at }

    /**
     * Passing more as null leaves the stored paging flag as it was; the items are stored as given
     * and re-sorted by inbox().
     */
    fun saveInbox(context: Context, phone: String, items: List<InboxItem>, more: Boolean? = null) {
        val editor = prefs(context).edit()
            .putString(key("inbox", phone), JSONArray(items.map { it.toJson() }).toString())
        if (more != null) editor.putBoolean(key("inbox_more", phone), more)
        editor.apply()
        Events.emit("inbox")
    }

    /** Whether there is older inbox history on the server that the cache lacks. */
    fun inboxMore(context: Context, phone: String): Boolean =
        prefs(context).getBoolean(key("inbox_more", phone), false)

    /** Cursor for paging further back: the lowest numeric id, else the last item's id. */
    fun inboxBefore(context: Context, phone: String): String? {
        val items = inbox(context, phone)
        // Example: ids "17", "9" and "x" give "9"; if no id is numeric, the last item after the
        // newest-first sort (the oldest) is used, and an empty inbox gives null.
        return items.mapNotNull { it.id.toLongOrNull() }.minOrNull()?.toString()
            ?: items.lastOrNull()?.id
    }

    /** Appends an older page; more stays set only while the page added something new. */
    fun appendInbox(context: Context, phone: String, older: List<InboxItem>, more: Boolean) {
        val current = inbox(context, phone)
        val known = current.map { it.id }.toSet()
        val fresh = older.filterNot { it.id in known }
        // A page made only of already-known items clears the flag even if the server reported
        // more, which stops further paging.
        saveInbox(context, phone, current + fresh, more && fresh.isNotEmpty())
    }

    /** Adds a single item without wiping the rest. */
    fun addInbox(context: Context, phone: String, item: InboxItem) {
        // The item goes first and replaces any cached item with the same id.
        val updated = listOf(item) + inbox(context, phone).filterNot { it.id == item.id }
        saveInbox(context, phone, updated)
    }

    /** Adds several items at once. */
    fun addInbox(context: Context, phone: String, items: List<InboxItem>) {
        // Skipping an empty list avoids a pointless rewrite and "inbox" event.
        if (items.isEmpty()) return
        val incoming = items.map { it.id }.toSet()
        // Incoming items win over cached ones with the same id.
        val updated = items + inbox(context, phone).filterNot { it.id in incoming }
        saveInbox(context, phone, updated)
    }

    fun removeInbox(context: Context, phone: String, id: String) {
        val updated = inbox(context, phone).filterNot { it.id == id }
        saveInbox(context, phone, updated)
    }

    /**
     * Merges a freshly fetched batch of inbox items into the stored history. When the
     * server reports more, stored items older than the batch are kept.
     */
    fun mergeInbox(context: Context, phone: String, fresh: List<InboxItem>, more: Boolean) {
        val stored = inbox(context, phone)
        // A fetched list can lag behind what we have already marked read: never resurrect it.
        val readIds = stored.filter { it.read }.map { it.id }.toSet()
        // Read-state only moves one way here: a fetched item that is unread but was read locally
        // stays read, and a fetched read item is never made unread.
        val withRead = fresh.map { if (!it.read && it.id in readIds) it.copy(read = true) else it }
        val freshIds = withRead.map { it.id }.toSet()
        val oldestFresh = withRead.minOfOrNull { it.at }
        // When the server reports no more, older cached items are dropped and the cache becomes
        // exactly the batch; otherwise stored items older than the batch are kept.
        val older = if (more && oldestFresh != null) {
            stored.filter { it.at < oldestFresh && it.id !in freshIds }
        } else {
            emptyList()
        }
        val merged = withRead + older
        // With older items kept, more stays set only if it already was.
        val moreAfter = more && (older.isEmpty() || inboxMore(context, phone))
        // Writes only when the items or the flag actually change, so an identical fetch emits no
        // "inbox" event.
        if (merged != stored || moreAfter != inboxMore(context, phone)) {
            saveInbox(context, phone, merged, moreAfter)
        }
    }

    // --- inbox cursor ----------------------------------------------------------------------

    fun cursor(context: Context, phone: String): String? =
        prefs(context).getString(key("cursor", phone), null)

    fun saveCursor(context: Context, phone: String, cursor: String) {
        // Unlike the inbox writers, this emits no event.
        prefs(context).edit().putString(key("cursor", phone), cursor).apply()
    }

    // --- unread badge & read state --------------------------------------------------------

    /** Total unread across every account. */
    fun unreadCount(context: Context) =
        accounts(context).sumOf { account -> inbox(context, account.phone).count { !it.read } }

    fun markAllRead(context: Context) {
        // Mark every account's inbox read.
        for (account in accounts(context)) {
            // Reads each account's own inbox, so only accounts with unread items get a pending
            // timestamp and a rewrite.
            val items = inbox(context, account.phone)
            if (items.isEmpty()) continue
            if (items.any { !it.read }) {
                // Remember *when* we cleared this (see clearReadPending).
                prefs(context).edit().putLong(key("read_pending", account.phone), System.currentTimeMillis()).apply()
                saveInbox(context, account.phone, items.map { item -> item.copy(read = true) })
            }
        }
        // Called even when nothing was unread.
        ReadSync.later(context)
    }

    /** When read-marks for this account were last applied locally, or null if none are pending. */
    fun readPending(context: Context, phone: String): Long? {
        // The default of 0 and any value not above zero both mean nothing is pending.
        val at = prefs(context).getLong(key("read_pending", phone), 0L)
        return if (at <= 0L) null else at
    }

    /** Retires the mark, but only when [since] is still the one it carries. */
    fun clearReadPending(context: Context, phone: String, since: Long) {
        val current = readPending(context, phone) ?: return
        // Compare-and-clear: if markAllRead ran again after [since] was read, the newer timestamp
        // differs and is kept, so those newer read-marks stay pending.
        if (current == since) {
            prefs(context).edit().remove(key("read_pending", phone)).apply()
        }
    }

    // --- migration --------------------------------------------------------------------------

    /**
     * Folds an old single unscoped session into the per-account store.
     */
    private fun migrate(context: Context, p: SharedPreferences) {
        // Checked first so the legacy keys are only ever folded in once.
        if (p.getBoolean("migrated", false)) return
        val editor = p.edit().putBoolean("migrated", true)
        val token = p.getString("token", null)
        val phone = p.getString("phone", null)
        if (token != null && phone != null) {
            // A legacy session without a stored name gets an empty name.
            val account = Account(phone, p.getString("name", "") ?: "", token, System.currentTimeMillis())
            editor.putString("accounts", JSONArray(listOf(account.toJson())).toString())
            // Legacy login and inbox JSON are copied as-is under the account-scoped keys.
            p.getString("logins", null)?.let { editor.putString(key("logins", phone), it) }
            p.getString("inbox", null)?.let { editor.putString(key("inbox", phone), it) }
            val avatar = File(context.filesDir, "avatar.jpg").takeIf { it.exists() }
            // The legacy avatar is renamed to the account-scoped file name that avatarFile uses.
            avatar?.renameTo(File(context.filesDir, "avatar_$phone.jpg"))
        }
        // Drop the old unscoped keys - they aren't used any more.
        editor.remove("token").remove("phone").remove("name").remove("logins").remove("inbox")
        // commit writes synchronously, so the flag and the copied data are written to disk before
        // prefs() returns the store.
        editor.commit()
    }
}
