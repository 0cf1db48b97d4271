package ir.zentelin.app.data

/** An error from the API, with its HTTP status and the server's error code. */
class ApiError(
    message: String,
    /** HTTP status, or 0 when there is none. */
    val status: Int = 0,
    /** The server's machine-readable `code` field, when present. */
    val code: String? = null,
) : Exception(message)
