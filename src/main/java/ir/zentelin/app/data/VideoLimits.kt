package ir.zentelin.app.data

/** Video bitrate limits in kbps: the general maximum and the one used over a relay. */
data class VideoLimits(val maxKbps: Int, val relayKbps: Int)
