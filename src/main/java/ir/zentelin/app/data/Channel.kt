/*
 * Enumerates three channel kinds, with no behaviour attached here.
 */
package ir.zentelin.app.data

enum class Channel { QR, APP, PHONE }
