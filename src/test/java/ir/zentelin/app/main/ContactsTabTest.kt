/*
 * Runs MainActivity's contacts tab against the AddressBook test provider and StandIn.server. The
 * phone's contacts are uploaded, the registered number is counted in its section, the search field
 * narrows and then restores the list, and the call button starts CallActivity. The provider and
 * the permission are both set up before the activity is built, so the tab can read the entries
 * when it loads.
 */
package ir.zentelin.app.main

import android.Manifest
import ir.zentelin.app.AddressBook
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

@RunWith(RobolectricTestRunner::class)
class ContactsTabTest {
    @Test fun registeredContactsAreFoundSearchedAndCalled() {
        val app = RuntimeEnvironment.getApplication()
        val server = StandIn.server
        // Registers 09120000822 on the server. Babak's address-book entry is written in +98 form,
        // so it only matches once normalised.
        server.names["09120000822"] = "Babak"
        val phone = "09120000821"
        signIn(app, phone, "Kian")
        // The phone's address book: two people, one of them on the server.
        AddressBook.entries = listOf("Babak" to "+98 912 000 0822", "Dara" to "0912 000 0823")
        Robolectric.buildContentProvider(AddressBook::class.java).create("com.android.contacts")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        tap(root, "مخاطبان")
        // The section counter reads one, in Persian digits, while Dara is still listed as a phone
        // contact.
        until { shows(root, "در فینگت · ۱") && shows(root, "Dara") }
        // The server holds both uploaded numbers for this account, not just the registered one.
        assertEquals(2, server.contacts.getValue(phone).length())
        tap(root, "جستجوی نام یا شماره")
        field(root).setText("Dar")
        // Typing "Dar" must hide Babak; clearing the field must bring him back.
        until { !shows(root, "Babak") }
        field(root).setText("")
        until { shows(root, "Babak") }
        tap(root, "تماس با Babak")
        val call = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component?.className)
        // The extra carries the normalised 09 form, not the +98 spelling stored in the address
        // book.
        assertEquals("09120000822", call.getStringExtra("phone"))
    }
}
