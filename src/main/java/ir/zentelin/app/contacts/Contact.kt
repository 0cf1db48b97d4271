/*
 * One number from the phone's address book, as the contacts list and the registry check use it.
 */
package ir.zentelin.app.contacts

/**
 * An address-book entry: [phone] is normalised by [Phones.normalize]; [name] is the display name,
 * or the phone itself when the entry has none; [photo] is the contact photo's content URI.
 */
data class Contact(val name: String, val phone: String, val photo: String?)
