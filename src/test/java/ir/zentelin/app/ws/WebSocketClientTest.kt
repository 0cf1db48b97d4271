/*
 * Tests WebSocketClient against a hand-written, one-connection server on a local socket, checking
 * the handshake headers, text in both directions, ping replies and close codes. The server thread
 * records what the client sends in a queue. The client's run() returns only after the connection
 * ends, so the listener results are asserted after it and the recorded frames are drained with a
 * timeout.
 */
package ir.zentelin.app.ws

import java.io.DataInputStream
import java.net.ServerSocket
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WebSocketClientTest {

    /** A one-connection server on a free port: reads the upgrade request, then hands the socket to [serve]. */
    private fun server(serve: (request: String, input: DataInputStream, out: java.io.OutputStream) -> Unit): URI {
        // Port 0 lets the system pick a free port, which is read back below to build the URI.
        val server = ServerSocket(0)
        thread(isDaemon = true) {
            server.accept().use { s ->
                val input = DataInputStream(s.getInputStream())
                val request = StringBuilder()
                // Reads one byte at a time up to the blank line that ends the headers, so no frame
                // bytes after it are consumed.
                while (!request.endsWith("\r\n\r\n")) request.append(input.read().toChar())
                serve(request.toString(), input, s.getOutputStream())
            }
            server.close()
        }
        return URI("ws://127.0.0.1:${server.localPort}/api/app/ws")
    }

    /**
     * Builds an unmasked server frame with the FIN bit set and a one-byte length, so payloads must
     * stay under 126 bytes. Opcodes are 1 for text, 8 for close, 9 for ping and 10 for pong.
     */
    private fun frame(op: Int, payload: ByteArray) = byteArrayOf((0x80 or op).toByte(), payload.size.toByte()) + payload

    /** One masked client frame: opcode and unmasked payload. */
    private fun read(input: DataInputStream): Pair<Int, String> {
        // The opcode is the low four bits of the first byte. The mask bit is stripped from the
        // length byte, which again only handles payloads under 126 bytes.
        val op = input.read() and 0x0F
        val mask = ByteArray(4)
        val payload = ByteArray(input.read() and 0x7F)
        input.readFully(mask)
        input.readFully(payload)
        // Client frames are masked: each payload byte is XORed with the mask byte at its index mod
        // 4.
        return op to String(ByteArray(payload.size) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() })
    }

    /** Text both ways, the server's ping answered with its payload, the server's close code reported. */
    @Test fun textBothWaysAndPing() {
        val got = LinkedBlockingQueue<Pair<Int, String>>()
        val uri = server { request, input, out ->
            val key = Regex("Sec-WebSocket-Key: (\\S+)").find(request)!!.groupValues[1]
            // The accept value is the Base64 SHA-1 of the client's key with the fixed WebSocket
            // handshake GUID appended.
            val accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
            )
            // The Authorization header is recorded first, under opcode 0, to show the client sent
            // the extra headers it was given.
            got.put(0 to Regex("Authorization: (.+)\r").find(request)!!.groupValues[1])
            out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
            // A ping and a text go out back to back; the client should answer the ping and pass
            // "hi" to onText.
            out.write(frame(9, "p".toByteArray()) + frame(1, "hi".toByteArray()))
            // The first client frame is "hello", sent from onOpen; the second is the pong echoing
            // the ping's payload.
            got.put(read(input))
            got.put(read(input))
            // A close payload starts with the code as two big-endian bytes. Here 3 and -24 (0xE8,
            // 232) give 3 × 256 + 232 = 1000, followed by the reason "bye".
            out.write(frame(8, byteArrayOf(3, -24) + "bye".toByteArray()))
            // The client's answering close frame becomes the fourth entry.
            got.put(read(input))
        }
        val texts = mutableListOf<String>()
        var closed: Pair<Int, String>? = null
        val client = WebSocketClient(uri, mapOf("Authorization" to "Bearer t"), object : WebSocketClient.Listener {
            override fun onOpen(client: WebSocketClient) { client.sendText("hello") }
            override fun onText(client: WebSocketClient, text: String) { texts += text }
            override fun onClosed(code: Int, reason: String) { closed = code to reason }
        }, 5_000)
        client.run()
        assertEquals(listOf("hi"), texts)
        assertEquals(1000 to "bye", closed)
        // The server's frames in the order sent: the header, the text from onOpen, the pong, the echoed close.
        val frames = List(4) { got.poll(5, TimeUnit.SECONDS) }
        assertEquals(listOf(0 to "Bearer t", 1 to "hello", 10 to "p"), frames.take(3))
        // Only the opcode of the answering close is checked, not its payload.
        assertEquals(8, frames[3]?.first)
    }

    /** A refused upgrade throws with the server's HTTP status. */
    @Test fun refusedHandshakeGivesStatus() {
        // The server answers the upgrade with 403 instead of 101, so the handshake never
        // completes.
        val uri = server { _, _, out -> out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray()) }
        val client = WebSocketClient(uri, emptyMap(), object : WebSocketClient.Listener {
            override fun onOpen(client: WebSocketClient) {}
            override fun onText(client: WebSocketClient, text: String) {}
            override fun onClosed(code: Int, reason: String) {}
        }, 5_000)
        // run() throws HandshakeException, and its status carries the server's 403.
        assertEquals(403, assertThrows(WebSocketClient.HandshakeException::class.java) { client.run() }.status)
    }
}
