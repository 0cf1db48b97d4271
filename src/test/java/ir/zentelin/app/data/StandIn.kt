package ir.zentelin.app.data

import zentelin.server.Server

/** One stand-in server (stubs/server) for the tests, on the port of BuildConfig.API_BASE_URL (surefire's argLine). */
object StandIn {
    val server = Server()
    val base: String = ir.zentelin.app.BuildConfig.API_BASE_URL
    init { server.start(java.net.URI(base).port) }
}
