/*
 * Builds shared pieces for account screens: a phone label, an "add another number" row that opens
 * the auth add flow, and a confirmation sheet that signs out of all stored accounts. Each builder
 * takes the host activity and assembles its views with the ui extension helpers. Only the sheet's
 * danger button calls ZentelinApp.signOutAll.
 *
 * Builds the account screen for one phone number as a scrolling column: a header with avatar, name
 * and number, account info rows, an activity summary that opens the logins list, an optional
 * add-number section, and a sign-out row. The init block builds the views once and keeps
 * references to the rows that change. bind() refills them from Store at construction, when the tab
 * is shown, and on the "account", "logins" and "profile" events. Name edits go through a sheet
 * that calls Api and writes to Store only on success. Photo changes launch a system picker, and
 * onActivityResult decodes, crops and saves the chosen image through Async.run.
 */
package ir.zentelin.app.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ir.zentelin.app.R
import ir.zentelin.app.ZentelinApp
import ir.zentelin.app.auth.AuthActivity
import ir.zentelin.app.data.Api
import ir.zentelin.app.data.Async
import ir.zentelin.app.data.Store
import ir.zentelin.app.lock.AppLock
import ir.zentelin.app.ui.AvatarView
import ir.zentelin.app.ui.FButton
import ir.zentelin.app.ui.Palette
import ir.zentelin.app.ui.Sheet
import ir.zentelin.app.ui.W
import ir.zentelin.app.ui.WRAP
import ir.zentelin.app.ui.button
import ir.zentelin.app.ui.chevron
import ir.zentelin.app.ui.column
import ir.zentelin.app.ui.dp
import ir.zentelin.app.ui.dpf
import ir.zentelin.app.ui.field
import ir.zentelin.app.ui.frame
import ir.zentelin.app.ui.groupLabel
import ir.zentelin.app.ui.icon
import ir.zentelin.app.ui.label
import ir.zentelin.app.ui.listRow
import ir.zentelin.app.ui.lp
import ir.zentelin.app.ui.margins
import ir.zentelin.app.ui.oval
import ir.zentelin.app.ui.pressable
import ir.zentelin.app.ui.ringIcon
import ir.zentelin.app.ui.rounded
import ir.zentelin.app.ui.row
import ir.zentelin.app.ui.rowDivider
import ir.zentelin.app.util.Fa

/** Formats a phone number as an LTR digit run aligned to the view's start within an RTL layout. */
fun phoneLabel(activity: Activity, phone: String, size: Float): TextView =
    activity.label(Fa.phone(phone), size, Palette.muted, lineSpacing = 1.2f).apply {
        // LTR direction keeps the phone's digits in order inside an RTL layout, and view-start
        // alignment keeps the run on the layout's start side.
        textDirection = View.TEXT_DIRECTION_LTR
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }

/** A pressable row that starts adding another account. */
fun addRow(activity: HostActivity, size: Int, subtitle: String? = null): View =
    activity.row(if (subtitle == null) Gravity.CENTER_VERTICAL else Gravity.TOP or Gravity.CENTER_VERTICAL).apply {
        setPadding(activity.dp(8), activity.dp(14), activity.dp(8), activity.dp(14))
        background = activity.pressable(null, activity.dpf(14f))
        isClickable = true
        setOnClickListener { activity.startActivity(AuthActivity.addIntent(activity)) }
        // The ring uses the full size and the inner glyph two fifths of it, with integer division:
        // a size of 40 gives 16.
        addView(activity.ringIcon(R.drawable.ic_plus, Palette.primary, (size), (size * 2 / 5)))
        addView(activity.column().apply {
            addView(activity.label("افزودن شماره\u200cی دیگر", 14f, Palette.primary, W.MEDIUM, lineSpacing = 1.2f), lp())
            if (subtitle != null) {
                addView(activity.label(subtitle, 12f, Palette.muted, lineSpacing = 1.6f), lp().margins(activity.dp(5)))
            }
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).margins(start = activity.dp(14)).apply {
            if (subtitle != null) topMargin = activity.dp(2)
        })
    }

/** Asks for confirmation before signing out of every stored account. */
fun confirmSignOutAll(activity: HostActivity) {
    // Read once while the sheet is built, so the count in the message does not follow later
    // account changes.
    val count = Store.accounts(activity).size
    val sheet = Sheet(activity)
        .header(
            "خروج از همه\u200cی حساب\u200cها",
            "هر ${Fa.digits(count)} شماره، قفل و اطلاعات فینگت از این گوشی پاک می\u200cشود. برای ورود دوباره، کد پیامکی لازم است.",
        )
    sheet.body.addView(
        activity.button("خروج از همه", FButton.Kind.DANGER) {
            // The sheet is dismissed before signOutAll runs.
            sheet.dismiss()
            ZentelinApp.signOutAll(activity)
        },
        lp().margins(activity.dp(22)),
    )
    sheet.body.addView(
        activity.button("انصراف", FButton.Kind.GHOST) { sheet.dismiss() },
        lp().margins(activity.dp(4)),
    )
    sheet.show()
}

/**
 * تب حساب یک شماره: عکس و نام، اطلاعات حساب، خلاصه‌ی فعالیت و خروج.
 * در حالت only ردیف افزودن شماره‌ی دیگر هم نشان داده می‌شود.
 */
class AccountTab(
    activity: HostActivity,
    private val phone: String,
    private val only: Boolean
) : Tab(activity) {

    private val scroll = ScrollView(activity).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
    }
    /**
     * The same ScrollView, exposed as a plain View for Tab.view.
     */
    override val view: View = scroll

    private val avatar = AvatarView(activity)
    private val nameText = activity.label("", 17f, Palette.text, W.BOLD, Gravity.CENTER)
    /**
     * Holds only the sign-out row; bind() empties and rebuilds it so the row's title follows the
     * current number of accounts.
     */
    private val exitBox = activity.column()

    // ردیف‌های قابل‌به‌روزرسانی: نام و وضعیت فعالیت.
    private val nameValue: TextView
    /**
     * Both subtitle views are assigned in init before the first bind() call, which writes their
     * text.
     */
    private val activityValue: TextView // ردیف «فعالیت» → فهرست ورودها

    init {
        val body = activity.column().apply {
            setPadding(activity.dp(12), 0, activity.dp(12), activity.dp(32))
        }

        // سربرگ: عکس، نام و شماره‌ی همین حساب؛ لمس عکس گزینه‌های عکس را باز می‌کند.
        val head = activity.column(Gravity.CENTER_HORIZONTAL)
        // The whole 88dp frame is the tap target. The 30dp camera badge sits at its bottom-left,
        // and a 3dp stroke in the background colour separates the badge from the avatar.
        val avWrap = FrameLayout(activity).apply {
            isClickable = true
            contentDescription = "تغییر عکس پروفایل"
            setOnClickListener { photoOptions() }
            addView(avatar, frame(activity.dp(88), activity.dp(88), Gravity.CENTER))
            addView(FrameLayout(activity).apply {
                background = oval(Palette.primary).also { it.setStroke(activity.dp(3), Palette.bg) }
                addView(activity.icon(R.drawable.ic_camera, Palette.onPrimary, 14),
                    frame(activity.dp(14), activity.dp(14), Gravity.CENTER))
            }, frame(activity.dp(30), activity.dp(30), Gravity.BOTTOM or Gravity.LEFT))
        }
        head.addView(avWrap, lp(activity.dp(88), activity.dp(88)))
        head.addView(nameText, lp().margins(activity.dp(14)))
        val phoneText = phoneLabel(activity, phone, 13f).apply {
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        head.addView(phoneText, lp().margins(activity.dp(5)))
        body.addView(head, lp().margins(activity.dp(4)))

        // ── اطلاعات حساب ──
        body.addView(
            activity.groupLabel("اطلاعات این حساب"),
            lp().margins(activity.dp(28), activity.dp(2)))
        val nameRow = activity.listRow(
            R.drawable.ic_id, "نام و نام خانوادگی", "", activity.chevron(), onClick = { editName() })
        // Starts empty and is filled by bind(), so later name changes update this row without
        // rebuilding it.
        nameValue = subtitleOf(nameRow)
        body.addView(nameRow)
        body.addView(activity.rowDivider())
        body.addView(activity.listRow(
            R.drawable.ic_image, "عکس پروفایل",
            "تغییر یا حذف عکسی که سایت\u200Cها می\u200Cبینند",
            activity.chevron(), onClick = { photoOptions() }
        ))
        body.addView(activity.rowDivider())
        val phoneRow = activity.listRow(R.drawable.ic_phone, "شماره موبایل", Fa.phone(phone))
        // Forced left-to-right so the phone digits keep their order inside a right-to-left layout;
        // set once because the phone never changes for this tab.
        subtitleOf(phoneRow).apply { textDirection = View.TEXT_DIRECTION_LTR; textAlignment = View.TEXT_ALIGNMENT_VIEW_START }
        body.addView(phoneRow)

        // ── فعالیت: وضعیت خلاصه‌ای که راه ورود به فهرست ورودهاست ──
        body.addView(
            activity.groupLabel("فعالیت"),
            lp().margins(activity.dp(28), activity.dp(2)))
        // In only mode LoginsActivity receives null instead of this phone number; otherwise it
        // receives the number.
        val loginsRow = activity.listRow(
            R.drawable.ic_globe, "ورود به سایت\u200Cها", "",
            activity.chevron(), onClick = { activity.startActivity(LoginsActivity.intent(activity, if (only) null else phone)) }
        )
        activityValue = subtitleOf(loginsRow)
        body.addView(loginsRow)

        // ── افزودن شماره‌ی دیگر (فقط در حالت only) ──
        if (only) {
            body.addView(
                activity.groupLabel("شماره\u200Cی دیگر"),
                lp().margins(activity.dp(28), activity.dp(2)))
            body.addView(
                addRow(activity,
                    36,
                    "مثلاً شماره\u200Cی کاری. هنگام ورود به هر سایت انتخاب می\u200Cکنید با کدام شماره وارد شوید."
                ),
                lp())
        }

        body.addView(exitBox, lp().margins(activity.dp(26)))
        scroll.addView(body)

        // Called last, so the first display already shows stored data rather than the empty
        // placeholders.
        bind()
    }


    /** نوشته‌ی پایین ردیف — ساختار ردیف فهرست همیشه همین چیدمان است. */
    private fun subtitleOf(row: LinearLayout): TextView = (row.getChildAt(1) as LinearLayout).getChildAt(1) as TextView

    /**
     * Any other event string is ignored.
     */
    override fun onEvent(event: String) {
        when (event) {
            "account", "logins", "profile" -> bind()
        }
    }

    override fun onShown() = bind()

    override fun scrollToTop() { scroll.smoothScrollTo(0, 0) }

    private fun bind() {
        // With no stored account for this phone, bind() returns early and the views keep their
        // previous text, which is empty on the first call.
        val acc = Store.account(activity, phone) ?: return
        avatar.set(acc.name, Store.avatar(activity, phone))
        nameText.text = acc.name
        nameValue.text = acc.name

        // فعالیت: ورودهای مجاز + شمار سایت‌های متمایز
        val logins = Store.logins(activity, phone).filter { it.approved }
        activityValue.text = if (logins.isEmpty()) {
            "هنوز با این شماره وارد سایتی نشده\u200Cاید."
        } else {
            // Distinct domains give the site count; e.g. three approved logins on domains x, y, x
            // show 3 logins across 2 sites. The time of the first entry is shown as the latest, so
            // this depends on the order Store.logins returns.
            val siteCount = logins.map { it.domain }.distinct().size
            Fa.digits(logins.size) + " ورود به " + Fa.digits(siteCount) +
                    " سایت · آخرین: " + Fa.ago(logins.first().at)
        }

        // خروج: عنوان ردیف بسته به شمار حساب‌ها.
        exitBox.removeAllViews()
        // The same threshold as lastAccount in confirmSignOut: more than one account uses the
        // "this account" wording.
        if (Store.accounts(activity).size > 1) {
            exitBox.addView(
                activity.listRow(R.drawable.ic_logout, "خروج از این حساب", tint = Palette.danger,
                    onClick = { confirmSignOut() })
            )
        } else {
            exitBox.addView(
                activity.listRow(R.drawable.ic_logout, "خروج از حساب", tint = Palette.danger,
                    onClick = { confirmSignOut() })
            )
        }
    }

    // ── ویرایش نام با تأیید سرور ──
    private fun editName() {
        // Reads the account fresh so the field starts with the current stored name.
        val acc = Store.account(activity, phone) ?: return
        val sheet = Sheet(activity).header(
            "نام و نام خانوادگی",
            "سایت\u200Cهایی که با این شماره واردشان می\u200Cشوید، شما را با این نام می\u200Cشناسند."
        )
        val input = activity.field().apply {
            setText(acc.name)
            setSelection(text.length)
            // Input is capped at 60 characters.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(60))
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        sheet.body.addView(input, lp().margins(activity.dp(20)))
        val err = activity.label("", 12f, Palette.danger, W.MEDIUM).apply {
            visibility = View.GONE
        }
        sheet.body.addView(err, lp().margins(activity.dp(10)))

        // Declared lateinit so the click lambda can refer to the button itself to toggle its
        // loading state.
        lateinit var save: FButton
        save = activity.button("ذخیره") {
            val name = input.text.toString().trim()
            // The trimmed text is compared with the stored name, so " Ali " against "Ali" closes
            // the sheet without any server call.
            if (name == acc.name) {
                sheet.dismiss()
                return@button
            }
            // Loading stays on while the request runs and is turned off in the callback before
            // either outcome is handled.
            save.setLoading(true)
            Async.run(activity, { Api.client.updateName(acc, name) }) { result ->
                save.setLoading(false)
                result.onSuccess {
                    // Stores the name the server returned, not the typed text, so whatever form
                    // the server sends back is what gets saved.
                    Store.saveName(activity, phone, it.name)
                    sheet.dismiss()
                    activity.snack("نام ذخیره شد")
                }.onFailure {
                    // On failure the sheet stays open with the error shown inline, so the user can
                    // edit and retry.
                    err.text = Async.message(it)
                    err.visibility = View.VISIBLE
                }
            }
        }
        // The keyboard's Done action takes the same path as tapping save, including the
        // unchanged-name check.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                save.performClick()
                true
            } else false
        }
        sheet.body.addView(save, lp().margins(activity.dp(10)))
        sheet.body.addView(
            activity.button("انصراف", FButton.Kind.GHOST) { sheet.dismiss() },
            lp().margins(activity.dp(4)))
        // Asks for a visible keyboard and resizing, so the sheet's buttons move above the keyboard
        // instead of being covered.
        sheet.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        sheet.show()
        // صفحه‌کلید با کمی تأخیر نشان داده می‌شود.
        input.requestFocus()
        // The 200 ms wait gives the just-shown sheet window time to take focus before the keyboard
        // is requested.
        input.postDelayed({
            activity.getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(input, 0)
        }, 200)
    }

    // ── عکس پروفایل ──
    private fun photoOptions() {
        // With no saved avatar file there is nothing to remove, so the options sheet is skipped
        // and the picker opens directly.
        if (!Store.avatarFile(activity, phone).exists()) {
            pickPhoto()
            return
        }
        val sheet = Sheet(activity).header("عکس پروفایل")
        val box = activity.column()
        box.addView(sheetAction(R.drawable.ic_image, "انتخاب عکس تازه", false) {
            sheet.dismiss(); pickPhoto()
        })
        box.addView(sheetAction(R.drawable.ic_trash, "حذف عکس", true) {
            sheet.dismiss()
            Store.removeAvatar(activity, phone)
            activity.snack("عکس پروفایل حذف شد")
        })
        sheet.body.addView(box, lp().margins(activity.dp(14)))
        sheet.show()
    }

    /**
     * One tappable sheet row with a 38dp rounded icon tile and a title; danger swaps the tile,
     * icon and text to the danger colours.
     */
    private fun sheetAction(iconRes: Int, title: String, danger: Boolean, onClick: () -> Unit): View =
        activity.row().apply {
            setPadding(activity.dp(6), activity.dp(10), activity.dp(6), activity.dp(10))
            background = activity.pressable(null, activity.dpf(14f))
            isClickable = true
            setOnClickListener { onClick() }
            addView(FrameLayout(activity).apply {
                background = rounded(activity.dpf(12f), if (danger) Palette.dangerSoft else Palette.soft)
                addView(activity.icon(iconRes, if (danger) Palette.danger else Palette.primary, 19),
                    frame(activity.dp(19), activity.dp(19), Gravity.CENTER))
            }, lp(activity.dp(38), activity.dp(38)))
            // Width 0 with weight 1 lets the title fill the rest of the row.
            addView(activity.label(title, 14f, if (danger) Palette.danger else Palette.text, W.MEDIUM),
                lp(0, WRAP, 1f).margins(0, 0, activity.dp(14)))
        }

    fun pickPhoto() {
        // گزینش‌گرِ سامانه؛ نه درخواست مجوز گالری. اندروید ۱۳+ گزینشگر اختصاصی دارد.
        val pick = if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and above the dedicated photo picker is used; older versions fall back to
            // GET_CONTENT with openable documents.
            Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
        } else {
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
        }
        try {
            // AppLock is told an external screen is expected before launch. If no app handles the
            // intent, endExternal undoes that in the catch block.
            AppLock.allowExternal()
            activity.startActivityForResult(pick, REQUEST_PHOTO)
        } catch (e: ActivityNotFoundException) {
            AppLock.endExternal()
            activity.snack("برنامه\u200Cای برای انتخاب عکس پیدا نشد", true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are left alone. A cancelled pick with no data returns
        // before the result code is checked, and neither case shows a message.
        if (requestCode != REQUEST_PHOTO) return
        val uri = data?.data ?: return
        if (resultCode != Activity.RESULT_OK) return
        // Store.saveAvatar receives the application context rather than the activity.
        val ctx = activity.applicationContext
        Async.run(activity, {
            // مربع میانی و مقیاس‌شده.
            val square = loadSquare(uri, 512) ?: throw IllegalStateException()
            Store.saveAvatar(ctx, phone, square)
        }) { result ->
            if (result.isSuccess) activity.snack("عکس پروفایل به\u200Cروز شد")
            else if (result.exceptionOrNull() != null) {
                activity.snack("این عکس خوانده نشد؛ عکس دیگری انتخاب کنید", true)
            }
        }
    }

    private fun loadSquare(uri: Uri, size: Int): Bitmap? {
        val resolver = activity.contentResolver
        // The first pass reads only the dimensions without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Non-positive bounds mean the stream could not be decoded as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample size while the smaller side would still be at least size. For
        // 4000x3000 and 512: 3000/2=1500 gives 2, 3000/4=750 gives 4, and 3000/8=375 stops, so the
        // decode is 1000x750.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2
        // The stream is reopened because the bounds pass consumed the first one.
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } ?: return null
        // جهت عکس از برچسب Exif خوانده می‌شود.
        val turn = try {
            // A third stream is opened for the Exif tag; a missing stream or any exception leaves
            // the rotation at 0.
            resolver.openInputStream(uri)?.use {
                when (ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        } catch (e: Exception) {
            0f
        }
        // برش مربع از مرکز، با مقیاس و چرخش.
        val side = minOf(decoded.width, decoded.height)
        // Scales the smaller side to size, e.g. 512/750 ≈ 0.683 for the 1000x750 decode; the 0.01
        // floor keeps the matrix from collapsing to zero.
        val scale = size.toFloat() / side
        val matrix = Matrix().apply {
            postScale(scale.coerceAtLeast(0.01f), scale.coerceAtLeast(0.01f))
            // The rotation is applied after scaling, and createBitmap applies both to the cropped
            // square with filtering on.
            postRotate(turn)
        }
        // Centre crop offsets: for 1000x750 the square is 750 wide starting at x=125, y=0, and the
        // result comes out about 512x512.
        return Bitmap.createBitmap(decoded, (decoded.width - side) / 2, (decoded.height - side) / 2,
            side, side, matrix, true)
    }

    // ── خروج: پرسش، بعد همین حساب را برمی‌دارد ──
    private fun confirmSignOut() {
        // Uses <= 1, so zero stored accounts also counts as the last account and gets the
        // full-wipe wording.
        val lastAccount = Store.accounts(activity).size <= 1
        val sheet = Sheet(activity).header(
            if (lastAccount) "خروج از حساب" else "خروج از این حساب",
            if (lastAccount) {
                "قفل و اطلاعات فینگت از این گوشی پاک می\u200Cشود. برای ورود دوباره، کد پیامکی لازم است."
            } else {
                "شماره\u200Cی ${Fa.phone(phone)} و ورودها و پیام\u200Cهایش از این گوشی برداشته می\u200Cشود. شماره\u200Cهای دیگر و قفل فینگت سر جایشان می\u200Cمانند."
            }
        )
        sheet.body.addView(
            activity.button("خروج از حساب", FButton.Kind.DANGER) {
                sheet.dismiss()
                // The sheet is dismissed before ZentelinApp.signOut runs.
                ZentelinApp.signOut(activity, phone)
            },
            lp().margins(activity.dp(22))
        )
        sheet.body.addView(
            activity.button("انصراف", FButton.Kind.GHOST) { sheet.dismiss() },
            lp().margins(activity.dp(4))
        )
        sheet.show()
    }

    companion object {
        /**
         * Identifies the picker result in onActivityResult; any other request code is ignored
         * there.
         */
        private const val REQUEST_PHOTO = 21
    }
}
