package ir.zentelin.app.data

import zentelin.server.Server

/** One stand-in server (stubs/server) for the tests, on a free port; BuildConfig.API_BASE_URL points at it. */
object StandIn {
    val server = Server()
    val base = "http://localhost:${server.start(0)}"
    init { System.setProperty("zentelin.api", base) }
}
