/*
 * Runs one WebSocket connection from dial to close. run() connects, performs the HTTP upgrade,
 * then stays in serve() reading frames and passing each complete text message to the listener,
 * while any thread may write through the synchronized send(). The volatile flags open and closed,
 * along with sentCode and sentReason, are shared between the reading thread and callers of
 * close(), so onClosed can report the code this side sent when it closed first. A socket that
 * stays quiet for IDLE_MS is pinged, and it is dropped if the next period is also silent.
 */
package ir.zentelin.app.ws

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * A small RFC 6455 client over a plain (ws://) or TLS (wss://) socket.
 * [run] dials, upgrades and then reads frames on the calling thread until the
 * socket closes; [sendText] and [close] may be called from any thread.
 */
class WebSocketClient(
    private val uri: URI,
    private val headers: Map<String, String>,
    private val listener: Listener,
    private val timeoutMs: Int,
) {

    /**
     * Callbacks run on the thread that called run(). onClosed follows onOpen only when the
     * handshake succeeded; a failed dial or upgrade throws from run() instead.
     */
    interface Listener {
        fun onOpen(client: WebSocketClient)
        fun onText(client: WebSocketClient, text: String)
        /** The open socket ended: the peer's close code, or 1006 if it broke. */
        fun onClosed(code: Int, reason: String)
    }

    /** The server answered the upgrade with [status] instead of 101. */
    class HandshakeException(val status: Int) : IOException("handshake refused: HTTP $status")

    /**
     * Holds the raw socket before TLS wrapping, so close() from another thread can drop a
     * connection still in progress.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var open = false
    /**
     * Set by close() or by an incoming close frame; once it is true, close() does nothing.
     */
    @Volatile private var closed = false
    /**
     * Assigned only after a successful handshake, so send() returns false before then.
     */
    private var out: OutputStream? = null
    private val random = SecureRandom()

    /**
     * False before the upgrade, and false right after close() even while the read loop is still
     * finishing.
     */
    val isOpen: Boolean get() = open && !closed

    /** Blocks for the socket's whole life. Throws if it never opened. */
    fun run() {
        val tls = uri.scheme == "wss"
        val port = if (uri.port != -1) uri.port else if (tls) 443 else 80
        val raw = Socket()
        socket = raw
        // close() ran before the socket was stored, so run() returns without connecting and
        // without calling onClosed.
        if (closed) { raw.close(); return }
        raw.connect(InetSocketAddress(uri.host, port), timeoutMs)
        // The dial timeout also bounds the TLS handshake and the HTTP upgrade reads.
        raw.soTimeout = timeoutMs
        val s = if (!tls) raw else {
            ((SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, uri.host, port, true) as SSLSocket).apply {
                // Check the certificate names this host.
                sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                startHandshake()
            }
        }
        socket = s
        // The same buffered stream is used for the handshake and the frames, so no bytes are lost
        // between them.
        val input = DataInputStream(s.getInputStream().buffered())
        try {
            handshake(s, input, port)
            out = s.getOutputStream()
            open = true
            // From here on, a read timeout marks an idle period, which serve() answers with a
            // ping.
            s.soTimeout = IDLE_MS
        } catch (e: Exception) {
            s.close()
            throw e
        }
        // Stays 1006 if serve() throws, for example on a broken socket or a second silent period.
        var code = 1006
        var reason = ""
        try {
            listener.onOpen(this)
            code = serve(input)
            reason = closeReason
        } catch (e: Exception) {
            reason = e.message ?: ""
        } finally {
            open = false
            runCatching { s.close() }
            // If close() sent a code first, that code and reason are reported rather than what the
            // peer echoed.
            listener.onClosed(sentCode ?: code, sentCode?.let { sentReason } ?: reason)
        }
    }

    fun sendText(text: String): Boolean = isOpen && send(OP_TEXT, text.toByteArray())

    /** Sends a close frame with [code] and [reason], then drops the socket. */
    fun close(code: Int, reason: String) {
        if (closed) return
        closed = true
        // Before the handshake no frame can be sent; closing the socket is enough to make run()
        // fail. sentCode is stored before the send so that run()'s finally block sees it.
        if (open) {
            sentCode = code
            sentReason = reason
            // Payload is the code in two big-endian bytes followed by the UTF-8 reason: 1000 gives
            // 0x03 0xE8.
            send(OP_CLOSE, byteArrayOf((code shr 8).toByte(), code.toByte()) + reason.toByteArray())
        }
        // Closing the socket makes the reader's blocked read throw, which ends serve().
        runCatching { socket?.close() }
    }

    @Volatile private var sentCode: Int? = null
    @Volatile private var sentReason = ""
    private var closeReason = ""

    private fun handshake(s: Socket, input: DataInputStream, port: Int) {
        val key = Base64.getEncoder().encodeToString(ByteArray(16).also { random.nextBytes(it) })
        val path = (uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
        // Host carries the port only when the URI named one.
        val host = if (uri.port == -1) uri.host else "${uri.host}:$port"
        val request = StringBuilder("GET $path HTTP/1.1\r\nHost: $host\r\nUpgrade: websocket\r\n")
            .append("Connection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n")
        headers.forEach { (name, value) -> request.append("$name: $value\r\n") }
        s.getOutputStream().apply { write(request.append("\r\n").toString().toByteArray()); flush() }

        // The status is the second token of the status line, and 0 if it cannot be parsed.
        val status = line(input).split(' ').getOrNull(1)?.toIntOrNull() ?: 0
        // Reads headers up to the blank line, with names lower-cased so the lookup below ignores
        // case.
        val reply = generateSequence { line(input).takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        if (status != 101) throw HandshakeException(status)
        // The expected value is Base64(SHA-1(key + GUID)).
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + GUID).toByteArray()),
        )
        if (reply["sec-websocket-accept"] != accept) throw IOException("bad Sec-WebSocket-Accept")
    }

    /** One header line, without its CRLF. */
    private fun line(input: DataInputStream): String {
        // Reads one byte at a time, drops every CR and stops at LF; end of stream throws.
        val bytes = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) throw IOException("connection closed during handshake")
            if (b == '\n'.code) break
            if (b != '\r'.code) bytes.write(b)
        }
        return bytes.toString(Charsets.UTF_8.name())
    }

    /** Reads frames until a close frame; returns its code. */
    private fun serve(input: DataInputStream): Int {
        // message gathers the fragments of one message, and messageOp keeps the opcode of its
        // first frame.
        val message = ByteArrayOutputStream()
        var messageOp = 0
        var pinged = false
        while (true) {
            val b0 = try {
                input.readUnsignedByte()
            } catch (e: SocketTimeoutException) {
                // Idle: a ping that goes unanswered for another period ends the socket.
                if (pinged) throw e
                pinged = true
                send(OP_PING, ByteArray(0))
                continue
            }
            pinged = false
            val b1 = input.readUnsignedByte()
            // Seven bits give the length directly; 126 means a 2-byte length follows and 127 an
            // 8-byte length.
            var length = (b1 and 0x7F).toLong()
            if (length == 126L) length = input.readUnsignedShort().toLong()
            else if (length == 127L) length = input.readLong()
            val mask = if (b1 and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
            val payload = ByteArray(length.toInt()).also { input.readFully(it) }
            // Each payload byte is XORed with the mask byte at index i mod 4.
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (val op = b0 and 0x0F) {
                // A pong must echo the ping's payload.
                OP_PING -> send(OP_PONG, payload)
                OP_PONG -> {}
                OP_CLOSE -> {
                    // The code is big-endian; 1005 is used when the frame carries none.
                    val code = if (payload.size >= 2) ((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF) else 1005
                    closeReason = if (payload.size > 2) String(payload, 2, payload.size - 2, Charsets.UTF_8) else ""
                    // Echo the close unless we sent one first.
                    if (!closed) { closed = true; send(OP_CLOSE, payload.copyOf(minOf(2, payload.size))) }
                    return code
                }
                else -> {
                    // A new data frame restarts the buffer, and continuation frames add to it.
                    if (op != OP_CONTINUATION) { messageOp = op; message.reset() }
                    message.write(payload)
                    // FIN bit set: the message is complete. Only text messages reach the listener,
                    // so binary messages are collected and then dropped.
                    if (b0 and 0x80 != 0 && messageOp == OP_TEXT) {
                        listener.onText(this, message.toString(Charsets.UTF_8.name()))
                    }
                }
            }
        }
    }

    /** Writes one masked frame; false when the socket is gone. */
    @Synchronized private fun send(op: Int, payload: ByteArray): Boolean {
        // Synchronized, so pongs, pings and caller frames never interleave on the stream.
        val stream = out ?: return false
        val frame = ByteArrayOutputStream(payload.size + 14)
        // FIN plus opcode: every message goes out as a single frame.
        frame.write(0x80 or op)
        when {
            // The mask bit is always set because client frames are masked. A 300-byte payload
            // gives 0xFE, then 0x01 0x2C.
            payload.size < 126 -> frame.write(0x80 or payload.size)
            payload.size < 65536 -> { frame.write(0x80 or 126); frame.write(payload.size shr 8); frame.write(payload.size) }
            else -> { frame.write(0x80 or 127); for (shift in 56 downTo 0 step 8) frame.write((payload.size.toLong() shr shift).toInt()) }
        }
        val mask = ByteArray(4).also { random.nextBytes(it) }
        frame.write(mask)
        for (i in payload.indices) frame.write(payload[i].toInt() xor mask[i % 4].toInt())
        return try {
            stream.write(frame.toByteArray())
            stream.flush()
            true
        } catch (_: IOException) {
            false
        }
    }

    private companion object {
        /**
         * Fixed by the protocol and appended to the key to compute Sec-WebSocket-Accept.
         */
        const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        const val OP_CONTINUATION = 0
        const val OP_TEXT = 1
        const val OP_CLOSE = 8
        const val OP_PING = 9
        const val OP_PONG = 10

        /** Quiet time after which the client pings the server. */
        const val IDLE_MS = 30_000
    }
}
