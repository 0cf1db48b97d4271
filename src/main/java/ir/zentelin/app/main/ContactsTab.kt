/*
 * Shows the phone's address book as one list that splits contacts into those whose numbers are in
 * the registered set, who get call buttons, and everyone else, who gets an invite button; when
 * contacts can't be read it shows a permission prompt instead. A few fields hold all state: the
 * contacts read off the main thread, the registered phone set, and the search query. build() turns
 * them into a flat list of Item rows and notifies the adapter, which turns each Item into a
 * recycled row view. load() reads the address book and may call refresh(), which asks which
 * numbers are registered; tab events, the permission result and pull-to-refresh feed into these
 * same two paths.
 */
package ir.zentelin.app.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import ir.zentelin.app.R
import ir.zentelin.app.call.CallActivity
import ir.zentelin.app.call.CallManager
import ir.zentelin.app.contacts.Contact
import ir.zentelin.app.contacts.Contacts
import ir.zentelin.app.contacts.Phones
import ir.zentelin.app.contacts.Photos
import ir.zentelin.app.data.Async
import ir.zentelin.app.lock.AppLock
import ir.zentelin.app.ui.AvatarView
import ir.zentelin.app.ui.FButton
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.PullRefresh
import ir.zentelin.app.ui.SearchPill
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.asName
import ir.zentelin.app.ui.button
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.frame
import ir.zentelin.app.ui.hairline
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.ringIcon
import ir.zentelin.app.ui.rounded
import ir.zentelin.app.ui.row
import ir.zentelin.app.util.Fa
import kotlin.math.max

/** مخاطبانی که فینگت دارند تماس می‌گیرند؛ بقیه دعوت می‌شوند. */
class ContactsTab(override val activity: MainActivity) : Tab(activity) {

    /**
     * Each kind maps to one adapter view type. Person carries whether its number is in the
     * registered set and whether it is the last row of its group, which hides its divider.
     */
    private sealed class Item {
        class Person(val contact: Contact, val onZentelin: Boolean, val last: Boolean) : Item()
        class Header(val title: String, val count: Int, val first: Boolean) : Item()
        class Note(val text: String) : Item()
        object Permission : Item()
        object NoResult : Item()
    }

    /**
     * loaded separates "not read yet" from "read and empty": while it is false and permission is
     * held, build() adds no rows. loading stops a second load() from starting while one is still
     * running.
     */
    private var loaded = false
    private var loading = false
    private var contacts: List<Contact> = emptyList()
    /**
     * Phone numbers known to be registered, compared by exact string equality with Contact.phone.
     */
    private var registered: Set<String> = emptySet()
    private var query = ""
    private var items: List<Item> = emptyList()

    private val title = activity.label("مخاطبان", 15f, Palette.text, W.BOLD, lineSpacing = 1.2f)
    private val count = activity.label("", 12f, Palette.faint, W.MEDIUM, lineSpacing = 1.2f)
    /**
     * Each change of the search text rebuilds the rows from the already loaded contacts, with no
     * new read, and jumps the list back to its first row.
     */
    private val search = SearchPill(activity, "جستجوی نام یا شماره") { value ->
        query = value
        build()
        list.setSelection(0)
    }
    /** خط زیر سرفصل؛ وقتی فهرست زیر سرفصل رفته باشد دیده می‌شود. */
    private val headLine = activity.hairline().apply { alpha = 0f }
    private val adapter = Adapter()
    private val list: ListView

    /**
     * Without permission only build() runs, so the permission row appears. Otherwise load() runs,
     * and it returns at once if a load is already in flight.
     */
    override fun onShown() {
        if (!Contacts.granted(activity)) {
            build()
        } else {
            load()
        }
    }

    override fun onHidden() = search.close(false)

    /**
     * Back is consumed only to close an open search; otherwise false lets the caller handle it.
     */
    override fun onBack(): Boolean {
        if (!search.isOpen) return false
        search.close()
        return true
    }

    override fun scrollToTop() {
        list.smoothScrollToPosition(0)
    }

    /**
     * "contacts" re-reads only the registered set and rebuilds, without touching the address book.
     * "account" forces a full reload plus a registry check, but only while the contacts permission
     * is held.
     */
    override fun onEvent(event: String) {
        when (event) {
            "contacts" -> {
                registered = Contacts.registered(activity)
                build()
            }

            "account" -> if (Contacts.granted(activity)) load(fresh = true)
        }
    }

    /**
     * The granted argument is not used: permission is checked again through Contacts.granted, and
     * if it is still missing build() shows the permission row again.
     */
    override fun onPermissionsResult(requestCode: Int, granted: Boolean) {
        when (requestCode) {
            REQUEST_CONTACTS -> {
                if (Contacts.granted(activity)) load(fresh = true) else build()
            }
        }
    }

    /**
     * The address book is read in Async.run with the application context. A failed read becomes an
     * empty list but still sets loaded, so the list shows the empty phone-book note rather than
     * staying blank. Once the rows are built, the same list goes to the server in the background,
     * and the registry is queried again if the caller asked for it or if the last check is older
     * than STALE_MS.
     */
    private fun load(fresh: Boolean = false) {
        if (loading) return
        loading = true
        val ctx = activity.applicationContext
        Async.run(activity, { Contacts.load(ctx) }) { result ->
            loading = false
            contacts = result.getOrElse { emptyList() }
            loaded = true
            build()
            // The current list is captured in a local so the background sync works on this exact
            // snapshot even if contacts is replaced later.
            val synced = contacts
            Async.background { Contacts.syncToServer(ctx, synced) }

            // اگر آخرین بررسی کهنه شده باشد، فهرست ثبت‌شده‌ها دوباره پرسیده می‌شود.
            val stale = System.currentTimeMillis() - Contacts.checkedAt(ctx) > STALE_MS
            if (fresh || stale) refresh(null)
        }
    }

    /** می‌پرسد کدام مخاطبان فینگت دارند. */
    private fun refresh(done: (() -> Unit)?) {
        // A non-null done comes from pull-to-refresh, and it is invoked on every path so the
        // spinner always stops. Only in that case is verify true for Contacts.refresh, and only
        // then is a failure reported with a snackbar. A silent refresh that fails leaves contacts
        // and registered unchanged.
        if (!Contacts.granted(activity)) {
            done?.invoke()
            return
        }
        val ctx = activity.applicationContext
        val verify = done != null
        // The address book is read again and the registry is queried in the same background call,
        // so contacts and registered are replaced together and always match each other.
        Async.run(activity, {
            val list = Contacts.load(ctx)
            list to Contacts.refresh(ctx, list, verify)
        }) { result ->
            done?.invoke()
            if (result.isSuccess) {
                val (list, found) = result.getOrThrow()
                contacts = list
                registered = found
                loaded = true
                build()
            }
            if (result.isFailure && done != null) {
                activity.snack("فهرست تازه نشد؛ اینترنت را بررسی کنید", true)
            }
        }
    }

    /**
     * Rebuilds every row from the current fields and then notifies the adapter. With permission
     * held but before the first load, no rows are added and the count label keeps its old text.
     */
    private fun build() {
        val rows = ArrayList<Item>()
        val canReadContacts = Contacts.granted(activity)
        if (!canReadContacts) {
            count.text = ""
            rows.add(Item.Permission)
        } else if (loaded) {
            // The query is trimmed and its digits converted by Phones.latinDigits before matching.
            // Example: "0912 345" keeps q as "0912 345" for name matching and gives digits
            // "0912345" for phone matching.
            val q = Phones.latinDigits(query.trim())
            val digits = q.filter { it in '0'..'9' }
            val found = contacts.filter { match(q, digits, it) }

            // Each found contact lands in exactly one of the two groups, depending on whether its
            // phone is in the registered set.
            val onZentelin = found.filter { registered.contains(it.phone) }
            val invite = found.filter { !registered.contains(it.phone) }
            // The count beside the title is always the total number of contacts, not the number
            // that match the search.
            count.text = if (contacts.isNotEmpty()) Fa.digits(contacts.size) else ""

            // NoResult is added only while searching, when both groups are empty.
            if (q.isNotEmpty() && onZentelin.isEmpty() && invite.isEmpty()) rows.add(Item.NoResult)

            // هنگام جستجو سرفصل خالی «در فینگت» نشان داده نمی‌شود.
            if (q.isEmpty() || onZentelin.isNotEmpty()) {
                rows.add(Item.Header("در فینگت", onZentelin.size, first = true))
            }
            if (onZentelin.isEmpty() && q.isEmpty()) {
                rows.add(
                    Item.Note(
                        if (contacts.isEmpty()) "دفترچه تلفن گوشی خالی است."
                        else "هنوز هیچ\u200cکدام از مخاطبانتان فینگت ندارند؛ دعوتشان کنید تا رایگان با هم حرف بزنید."
                    )
                )
            }
            // last marks the final row of each group, so the divider under it is hidden.
            onZentelin.forEachIndexed { i, c -> rows.add(Item.Person(c, true, i == onZentelin.lastIndex)) }

            if (invite.isNotEmpty()) {
                // first is true only when nothing came before this header. That happens while
                // searching with no registered matches, and it gives the header the smaller top
                // padding.
                rows.add(Item.Header("دعوت به فینگت", invite.size, first = rows.isEmpty()))
                invite.forEachIndexed { i, c -> rows.add(Item.Person(c, false, i == invite.lastIndex)) }
            }
        }
        items = rows
        adapter.notifyDataSetChanged()
    }

    /**
     * The five view types match the five Item kinds, so ListView only hands back a convertView
     * built for the same kind and the casts in getView succeed. isEnabled is false for every row:
     * rows can't be selected or clicked as list items, and all actions come from the buttons
     * inside them.
     */
    private inner class Adapter : BaseAdapter() {
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Item = items[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getViewTypeCount(): Int = 5
        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is Item.Header -> 0
            is Item.Person -> 1
            is Item.Note -> 2
            is Item.Permission -> 3
            is Item.NoResult -> 4
        }

        override fun isEnabled(position: Int): Boolean = false

        /**
         * The permission row carries no per-item data, so a recycled one is returned unchanged.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            when (val item = items[position]) {
                is Item.Header -> header(item, convertView as? TextView)
                is Item.Person -> person(item, convertView)
                is Item.Note -> note(item, convertView as? TextView)
                is Item.Permission -> convertView ?: permission()
                is Item.NoResult -> noResult(convertView as? TextView)
            }
    }

    /**
     * Created by newPerson() and stored in the root view's tag, so person() can get the child
     * views back from a recycled row without searching for them.
     */
    private class PersonHolder(
        val root: View,
        val avatar: AvatarView,
        val name: TextView,
        val phone: TextView,
        val call: View,
        val video: View,
        val invite: View,
        val divider: View,
        /** شماره‌ای که ردیف اکنون نشان می‌دهد؛ عکسی که برای ردیف قبلی دیر برسد کنار گذاشته می‌شود. */
        var bound: String? = null,
    )

    /**
     * A count above zero is appended with a middle dot, so a header with zero entries shows only
     * its title. The first header gets 10dp of top padding instead of 26dp.
     */
    private fun header(item: Item.Header, recycled: TextView?): View {
        val row = recycled ?: activity.label("", 12f, Palette.faint, W.MEDIUM, lineSpacing = 1.2f).apply {
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        row.text = if (item.count > 0) "${item.title} · ${Fa.digits(item.count)}" else item.title
        row.setPadding(activity.dp(8), activity.dp(if (item.first) 10 else 26), activity.dp(8), activity.dp(4))
        return row
    }

    private fun note(item: Item.Note, recycled: TextView?): View {
        val row = recycled ?: activity.label("", 13f, Palette.muted, lineSpacing = 1.7f).apply {
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val p = activity.dp(8)
            setPadding(p, p, p, activity.dp(6))
        }
        row.text = item.text
        return row
    }

    /**
     * The message quotes the current trimmed query, not anything stored in the item.
     */
    private fun noResult(recycled: TextView?): View {
        val row = recycled ?: activity.label("", 13f, Palette.muted, gravity = Gravity.CENTER, lineSpacing = 1.7f).apply {
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(activity.dp(24), activity.dp(56), activity.dp(24), 0)
        }
        row.text = "کسی با «${query.trim()}» پیدا نشد."
        return row
    }

    /**
     * Click listeners are replaced on every bind, so a recycled row always acts on the contact it
     * shows now. A contact whose name equals its phone is treated as unnamed: the formatted number
     * takes the name slot, the second line is hidden, and null is passed as the name when
     * dialling.
     */
    private fun person(item: Item.Person, recycled: View?): View {
        val holder = recycled?.tag as? PersonHolder ?: newPerson()
        val contact = item.contact
        holder.bound = contact.phone
        val numberAsName = contact.name == contact.phone
        holder.name.text = if (numberAsName) Fa.phone(contact.phone) else contact.name
        // روی فینگت‌ها پررنگ‌تر؛ بقیه کمی کم‌رنگ.
        holder.name.setTextColor(if (item.onZentelin) Palette.text else Palette.withAlpha(Palette.text, 0.86f))
        holder.phone.text = Fa.phone(contact.phone)
        holder.phone.visibility = if (numberAsName) View.GONE else View.VISIBLE

        // تماس برای روی فینگت‌ها، دعوت برای بقیه.
        holder.call.visibility = if (item.onZentelin) View.VISIBLE else View.GONE
        // تماس تصویری فقط وقتی مجاز باشد.
        holder.video.visibility =
            if (item.onZentelin && CallManager.videoAllowed) View.VISIBLE else View.GONE
        holder.invite.visibility = if (!item.onZentelin) View.VISIBLE else View.GONE
        holder.call.setOnClickListener {
            CallActivity.dial(activity, contact.phone, if (contact.name == contact.phone) null else contact.name)
        }
        holder.video.setOnClickListener {
            CallActivity.dial(activity, contact.phone, if (contact.name == contact.phone) null else contact.name, true)
        }
        holder.invite.setOnClickListener { invite(contact) }

        // INVISIBLE, unlike GONE, keeps the divider's space, so the last row of a group is as tall
        // as the others.
        holder.divider.visibility = if (item.last) View.INVISIBLE else View.VISIBLE
        holder.call.contentDescription = "تماس با ${contact.name}"
        holder.video.contentDescription = "تماس تصویری با ${contact.name}"
        holder.invite.contentDescription = "دعوت ${contact.name} به فینگت"

        // A cached photo is shown at once. Otherwise the avatar is set without a bitmap, and a
        // load starts only when the contact has a photo URI.
        val uri = contact.photo
        val cached = Photos.cached(uri)
        holder.avatar.set(contact.name, cached)
        // عکس فقط اگر در حافظه نبود بارگذاری می‌شود؛ اگر ردیف در این میان جای دیگری به کار رفته باشد، نتیجه نادیده می‌ماند.
        if (cached == null && uri != null) {
            Photos.load(activity, uri) { bmp ->
                if (holder.bound == contact.phone) holder.avatar.set(contact.name, bmp)
            }
        }
        return holder.root
    }

    /**
     * Builds one contact row: a column that holds a horizontal row with the avatar, a weighted
     * text column, the video and call buttons and the invite pill, and under it a divider. The
     * views are packed into a PersonHolder attached as the root's tag.
     */
    private fun newPerson(): PersonHolder {
        val root = activity.column().apply {
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val row = activity.row().apply { setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10)) }

        val avatar = AvatarView(activity)
        row.addView(avatar, lp(activity.dp(AVATAR), activity.dp(AVATAR)))

        val texts = activity.column()
        val name = activity.label("", 14f, Palette.text, W.MEDIUM, lineSpacing = 1.25f).asName().apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        texts.addView(name, lp())
        val phone = activity.label("", 12f, Palette.muted, lineSpacing = 1.1f).apply {
            textDirection = View.TEXT_DIRECTION_LTR
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            maxLines = 1
        }
        texts.addView(phone, lp().margins(top = activity.dp(4)))
        row.addView(
            texts,
            lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(start = activity.dp(14), end = activity.dp(12))
        )

        val video = activity.ringIcon(R.drawable.ic_video, Palette.primary, 38, 17).apply {
            background = activity.pressable(background, activity.dpf(19f))
            isClickable = true
        }
        row.addView(video, lp(activity.dp(38), activity.dp(38)).margins(end = activity.dp(10)))

        val call = activity.ringIcon(R.drawable.ic_call, Palette.primary, 38, 17).apply {
            background = activity.pressable(background, activity.dpf(19f))
            isClickable = true
        }
        row.addView(call, lp(activity.dp(38), activity.dp(38)))

        val invite = activity.label("دعوت", 12f, Palette.primary, W.MEDIUM, Gravity.CENTER, 1f).apply {
            background = activity.pressable(
                rounded(
                    activity.dpf(15f),
                    Color.TRANSPARENT,
                    max(1, activity.dp(1)),
                    Palette.withAlpha(Palette.primary, 0.32f)
                ),
                activity.dpf(15f)
            )
            isClickable = true
            setPadding(activity.dp(14), 0, activity.dp(14), 0)
        }
        row.addView(invite, lp(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(30)))

        root.addView(row, lp())

        // خط جداکننده از زیر متن شروع می‌شود؛ در ردیف آخر پنهان است.
        val divider = activity.hairline().apply {
            // The 66dp start margin is the 8dp row padding plus the 44dp avatar plus the 14dp text
            // margin, so the line starts exactly under the text. max(1, …) keeps it at least one
            // pixel tall on low-density screens.
            layoutParams = lp(height = max(1, activity.dp(0.75f))).margins(start = activity.dp(66), end = activity.dp(8))
        }
        root.addView(divider)
        return PersonHolder(root, avatar, name, phone, call, video, invite, divider).also { root.tag = it }
    }

    /**
     * Built once and then reused by the adapter. Its button starts askPermission().
     */
    private fun permission(): View {
        val block = activity.column(Gravity.CENTER_HORIZONTAL).apply {
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(activity.dp(24), activity.dp(48), activity.dp(24), 0)
        }
        block.addView(activity.ringIcon(R.drawable.ic_contacts, Palette.primary, 72, 28))
        block.addView(
            activity.label("دوستانتان در فینگت", 15f, Palette.text, W.BOLD, Gravity.CENTER),
            lp().margins(top = activity.dp(20))
        )
        block.addView(
            activity.label("برای دیدن مخاطبانی که فینگت دارند و تماس رایگان با آن\u200cها، فینگت به دفترچه تلفن دسترسی می\u200cخواهد. شماره\u200cها فقط برای همین بررسی می\u200cشوند.", 13f, Palette.muted, gravity = Gravity.CENTER, lineSpacing = 1.7f),
            lp().margins(top = activity.dp(8))
        )
        block.addView(
            activity.button("اجازه دادن", FButton.Kind.SOFT) { askPermission() },
            lp(ViewGroup.LayoutParams.WRAP_CONTENT).margins(top = activity.dp(22))
        )
        return block
    }

    /**
     * An empty query matches every contact. The phone test needs at least one digit in the query,
     * because contains("") is true for any string and a text-only query would otherwise match
     * every number.
     */
    private fun match(q: String, digits: String, contact: Contact): Boolean {
        if (q.isEmpty()) return true
        return contact.name.contains(q, ignoreCase = true) || (digits.isNotEmpty() && contact.phone.contains(digits))
    }

    /**
     * Chooses between the system dialog and app settings using the rationale flag and the stored
     * asked flag. On the first request both are false, so the dialog is shown. After one denial
     * the rationale is true, so the dialog is shown again. When the rationale is false after an
     * earlier request, the dialog will no longer appear, so the app's settings page opens.
     * AppLock.allowExternal() comes before leaving the app and is undone only if startActivity
     * threw.
     */
    private fun askPermission() {
        val shouldAsk = activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
        val permanentlyDenied = !shouldAsk && asked
        if (permanentlyDenied) {
            // دیگر دیالوگ نشان داده نمی‌شود؛ مستقیم به تنظیمات برویم.
            AppLock.allowExternal()
            val failed = runCatching {
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
            }.isFailure
            if (failed) AppLock.endExternal()
            return
        }
        asked = true
        // READ_CONTACTS and WRITE_CALL_LOG are requested together under REQUEST_CONTACTS, the code
        // that onPermissionsResult handles.
        activity.requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CALL_LOG), REQUEST_CONTACTS)
    }

    /**
     * Kept in SharedPreferences so it survives restarts, and read again from storage on every
     * access.
     */
    private var asked: Boolean
        get() = activity.getSharedPreferences("zentelin_contacts_ui", Context.MODE_PRIVATE).getBoolean("asked", false)
        set(value) {
            activity.getSharedPreferences("zentelin_contacts_ui", Context.MODE_PRIVATE).edit().putBoolean("asked", value).apply()
        }

    /**
     * Tries an SMS to the contact's number with the message prefilled, and falls back to a
     * plain-text share chooser if that can't be started. AppLock.endExternal() runs only when both
     * attempts throw, because otherwise the app is really leaving to another screen.
     */
    private fun invite(contact: Contact) {
        val text = "سلام ${contact.name}! من با فینگت رایگان تماس می\u200cگیرم و با یک لمس وارد سایت\u200cها می\u200cشوم. نصبش کن تا با هم حرف بزنیم: https://app.example"
        AppLock.allowExternal()
        val smsOpened = runCatching {
            activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${contact.phone}")).putExtra("sms_body", text))
        }.isSuccess
        if (!smsOpened) {
            // اگر برنامهٔ پیامک باز نشد، گزینشگر اشتراک‌گذاری.
            val ok = runCatching {
                activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "دعوت"))
            }.isSuccess
            if (!ok) AppLock.endExternal()
        }
    }

    companion object {
        /**
         * Request code sent with requestPermissions and matched in onPermissionsResult.
         */
        const val REQUEST_CONTACTS = 31

        /** پس از این مدت فهرست ثبت‌شده‌ها خودکار تازه می‌شود (نیم ساعت). */
        private const val STALE_MS: Long = 30L * 60 * 1000

        private const val AVATAR = 44
    }

    override val view: View

    /**
     * Builds the header, the list and the page, then loads the cached registered set and runs a
     * first build(), so the tab shows the permission row or an empty list until onShown() loads
     * data. The LTR direction on the header frame makes Gravity.RIGHT pin the title row to the
     * right edge. The search pill shares that frame and covers the title row while open, and
     * opening or closing it hides or shows the activity's navigation.
     */
    init {
        val headRow = activity.row().apply {
            addView(title, lp(ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(count, lp(ViewGroup.LayoutParams.WRAP_CONTENT).margins(start = activity.dp(8)))
        }

        val head = FrameLayout(activity).apply {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            setPadding(activity.dp(16), 0, activity.dp(16), 0)
            addView(
                headRow,
                frame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT or Gravity.CENTER_VERTICAL)
            )
            addView(search, search.params(0, 4))
        }
        // نوار جستجو هنگام باز شدن سرفصل را می‌پوشاند.
        search.covers = listOf(headRow)
        search.onToggle = { open -> activity.setNavHidden(open) }

        list = ListView(activity).apply {
            divider = null
            dividerHeight = 0
            selector = ColorDrawable(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            clipToPadding = false
            setPadding(activity.dp(12), activity.dp(2), activity.dp(12), activity.dp(MainActivity.CONTENT_BOTTOM))
        }
        list.adapter = adapter
        // خط زیر سرفصل فقط وقتی دیده می‌شود که فهرست زیر سرفصل رفته باشد.
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // Counts as scrolled when the first visible item is not position 0, or when the
                // first child's top has moved above the 2dp top padding. Example: a top at 2dp is
                // at rest, and any upward move below 2dp shows the line.
                val scrolled = if (first <= 0) (view.getChildAt(0)?.top ?: 0) < view.paddingTop else true
                val targetAlpha = if (scrolled) 1f else 0f
                // The tag holds the target alpha of a fade that is still running, so repeated
                // onScroll calls during the 160ms animation don't start it again.
                if (headLine.alpha == targetAlpha || headLine.tag == targetAlpha) return
                headLine.tag = targetAlpha
                headLine.animate().alpha(targetAlpha).setDuration(160).start()
            }
        })

        val page = activity.column()
        page.addView(head, lp(height = activity.dp(44)).margins(top = activity.dp(10), bottom = activity.dp(6)))
        page.addView(headLine) // فقط زیرِ سرفصل
        // PullRefresh hands its completion callback to refresh(), so a pull always runs the
        // verified check and reports failures, unlike the silent refresh(null) from load().
        page.addView(PullRefresh(activity, list) { refresh(it) }, lp(height = 0, weight = 1f))
        view = page

        // Reading the stored registered set before the first build lets rows be split into groups
        // before any network check.
        registered = Contacts.registered(activity)

        build()
    }
}
