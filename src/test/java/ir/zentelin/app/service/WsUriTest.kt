/*
 * Checks that wsUri swaps https for wss and http for ws, keeps the host and port, and appends
 * api/app/ws whether or not the base ends with a slash.
 */
package ir.zentelin.app.service

import org.junit.Assert.assertEquals
import org.junit.Test

class WsUriTest {
    @Test fun socketSchemeFollowsTheApiBase() {
        assertEquals("wss://relay.example/api/app/ws", RealtimeService.LiveTransport.wsUri("https://relay.example/").toString())
        assertEquals("ws://localhost:8080/api/app/ws", RealtimeService.LiveTransport.wsUri("http://localhost:8080").toString())
    }
}
