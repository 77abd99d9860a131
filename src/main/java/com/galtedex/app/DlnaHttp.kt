/*
 * Performs one HTTP/1.1 request per call over a new socket and returns the response body as text.
 * Without a SOAP action it sends a GET; with one it sends a POST carrying the body. The status
 * line, headers and body are read by hand within size limits, and the body comes from chunked
 * framing, Content-Length, or reading until the peer closes. A non-2xx status or an errorCode
 * field in the body raises DlnaFailure.
 */
package com.galtedex.app

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

class DlnaHttp(private val socketFactory: () -> Socket = { Socket() }) {
    fun request(uri: URI, soapAction: String? = null, body: String = ""): String {
        DlnaProtocol.localUri(uri.toString())
        val content = body.toByteArray(Charsets.UTF_8)
        // A URI without an explicit port reports -1, so it falls back to 80.
        val port = uri.port.takeIf { it > 0 } ?: 80
        socketFactory().use { socket ->
            socket.soTimeout = 4_000
            socket.connect(InetSocketAddress(InetAddress.getByName(uri.host), port), 3_000)
            val path = uri.rawPath.ifBlank { "/" } + (uri.rawQuery?.let { "?$it" }.orEmpty())
            val request = buildString {
                append("${if (soapAction == null) "GET" else "POST"} $path HTTP/1.1\r\n")
                // Closing the connection lets a body without a length end at end of stream, and
                // identity asks for an uncompressed body.
                append("Host: ${uri.host}:$port\r\nConnection: close\r\nAccept-Encoding: identity\r\n")
                if (soapAction != null) {
                    append("Content-Type: text/xml; charset=\"utf-8\"\r\nSOAPAction: \"$soapAction\"\r\n")
                    append("Content-Length: ${content.size}\r\n")
                }
                append("\r\n")
            }
            socket.getOutputStream().apply {
                write(request.toByteArray(Charsets.US_ASCII))
                if (soapAction != null) write(content)
                flush()
            }
            val input = socket.getInputStream().buffered()
            val statusLine = line(input)
            // From "HTTP/1.1 200 OK" the second space-separated token gives 200; a missing or
            // non-numeric token fails.
            val status = statusLine.split(' ').getOrNull(1)?.toIntOrNull() ?: throw DlnaFailure()
            val headers = buildMap {
                var headerBytes = 0
                while (true) {
                    val header = line(input)
                    headerBytes += header.length
                    // Limits the summed length of the header lines, line endings excluded, to
                    // under 16 KiB.
                    require(headerBytes < 16 * 1024)
                    if (header.isEmpty()) break
                    // Names are lowercased for lookup, and a repeated header keeps its last value.
                    put(header.substringBefore(':').lowercase(), header.substringAfter(':').trim())
                }
            }
            val output = ByteArrayOutputStream()
            if (headers["transfer-encoding"]?.equals("chunked", ignoreCase = true) == true) {
                while (true) {
                    // The size is hex before any extension, so "1a;x" reads 26 bytes, and a zero
                    // size ends the body.
                    val size = line(input).substringBefore(';').trim().toInt(16)
                    if (size == 0) break
                    copyBody(output, input, size)
                    require(line(input).isEmpty())
                }
            } else if (headers.containsKey("content-length")) {
                copyBody(output, input, headers.getValue("content-length").toInt())
            } else {
                var byte: Int
                while (input.read().also { byte = it } >= 0) {
                    require(output.size() < 256 * 1024)
                    output.write(byte)
                }
            }
            val response = String(output.toByteArray(), Charsets.UTF_8)
            // A SOAP errorCode makes even a 2xx reply fail, and errors from the field lookup are
            // ignored.
            val code = if (response.isBlank()) null else runCatching { DlnaProtocol.field(response, "errorCode").toIntOrNull() }.getOrNull()
            if (status !in 200..299 || code != null) throw DlnaFailure(code)
            return response
        }
    }

    private fun copyBody(output: ByteArrayOutputStream, input: BufferedInputStream, expected: Int) {
        // The limit counts bytes already collected, so all chunks together stay within 256 KiB.
        require(expected >= 0 && expected <= 256 * 1024 - output.size())
        repeat(expected) {
            val byte = input.read()
            if (byte < 0) throw DlnaFailure()
            output.write(byte)
        }
    }

    private fun line(input: InputStream): String {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val value = input.read()
            if (value < 0) throw DlnaFailure()
            // Returns the line without its newline or trailing carriage return; end of stream
            // before a newline fails.
            if (value == '\n'.code) return bytes.toString("US-ASCII").removeSuffix("\r")
            require(bytes.size() < 8_192)
            bytes.write(value)
        }
    }
}
