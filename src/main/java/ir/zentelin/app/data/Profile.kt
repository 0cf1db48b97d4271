package ir.zentelin.app.data

/** Who the signed-in user is. */
data class Profile(val phone: String, val name: String)
