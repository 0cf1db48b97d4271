package ir.zentelin.app.data

/** A listed item together with the [account] that owns it. */
data class Owned<T>(val account: Account, val item: T)
