package ir.zentelin.app.main

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import ir.zentelin.app.call.CallActivity
import ir.zentelin.app.data.StandIn
import ir.zentelin.app.field
import ir.zentelin.app.shows
import ir.zentelin.app.signIn
import ir.zentelin.app.tap
import ir.zentelin.app.until
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's address book: two people, one of them on the server. */
class AddressBook : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf("Babak", "+98 912 000 0822", null)); addRow(arrayOf("Dara", "0912 000 0823", null)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ContactsTabTest {
    @Test fun registeredContactsAreFoundSearchedAndCalled() {
        val app = RuntimeEnvironment.getApplication()
        val server = StandIn.server
        server.names["09120000822"] = "Babak"
        val phone = "09120000821"
        signIn(app, phone, "Kian")
        Robolectric.buildContentProvider(AddressBook::class.java).create("com.android.contacts")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        tap(root, "مخاطبان")
        until { shows(root, "در فینگت · ۱") && shows(root, "Dara") }
        assertEquals(2, server.contacts.getValue(phone).length())
        tap(root, "جستجوی نام یا شماره")
        field(root).setText("Dar")
        until { !shows(root, "Babak") }
        field(root).setText("")
        until { shows(root, "Babak") }
        tap(root, "تماس با Babak")
        val call = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component?.className)
        assertEquals("09120000822", call.getStringExtra("phone"))
    }
}
