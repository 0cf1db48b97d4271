package ir.zentelin.app.data

/** ICE servers, optional video limits and the DSCP flag for calls. */
data class IceConfig(
    val servers: List<IceServer>,
    val video: VideoLimits?,
    val dscp: Boolean = false,
)
