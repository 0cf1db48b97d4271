package ir.zentelin.app.data

/** One banner slide. */
data class Banner(
    val id: String,
    val title: String,
    /** Image URL. */
    val image: String,
    /** Optional link. */
    val link: String?,
)
