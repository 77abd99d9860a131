package com.galtedex.app

import java.net.InetAddress
import java.net.URI

/** The text side of DLNA: SSDP search and reply, the device description, SOAP and DIDL-Lite. */
object DlnaProtocol {
    fun search(st: String): String =
        "M-SEARCH * HTTP/1.1\r\nHOST: ${endpoint("ssdp", "239.255.255.250:1900")}\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $st\r\n\r\n"

    /** The LOCATION of a 200 reply, accepted only when it points at the device that sent the reply. */
    fun location(header: String, sender: String): URI? {
        val lines = header.split('\n').map { it.trimEnd('\r') }
        if (lines.first().split(' ').getOrNull(1) != "200") return null
        val value = lines.firstOrNull { it.substringBefore(':').trim().equals("LOCATION", ignoreCase = true) }
            ?.substringAfter(':')?.trim() ?: return null
        val uri = runCatching { localUri(value) }.getOrNull() ?: return null
        return uri.takeIf { runCatching { InetAddress.getByName(it.host).hostAddress == sender }.getOrDefault(false) }
    }

    /** Requests go only to plain http on a device of the local network; anything else throws. */
    fun localUri(uri: String): URI {
        val parsed = URI(uri)
        require(parsed.scheme == "http" && !parsed.host.isNullOrBlank() && parsed.userInfo == null)
        val address = InetAddress.getByName(parsed.host)
        require(address.isSiteLocalAddress || address.isLinkLocalAddress || address.isLoopbackAddress)
        return parsed
    }

    /** The renderer in a description, or null without an AVTransport service. */
    fun device(xml: String, location: URI): DlnaDevice? {
        val base = runCatching { URI(field(xml, "URLBase")) }.getOrNull()?.takeIf { it.isAbsolute } ?: location
        val services = Regex("<(?:\\w+:)?service>(.*?)</(?:\\w+:)?service>", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).map { it.groupValues[1] }.toList()
        fun service(kind: String) = services.firstOrNull { field(it, "serviceType").contains(":service:$kind:") }?.let {
            DlnaService(field(it, "serviceType"), base.resolve(field(it, "controlURL")))
        }
        val transport = service("AVTransport") ?: return null
        return DlnaDevice(
            id = runCatching { field(xml, "UDN") }.getOrDefault(location.toString()),
            name = runCatching { field(xml, "friendlyName") }.getOrNull()?.ifBlank { null } ?: location.host,
            transport = transport,
            rendering = service("RenderingControl"),
        )
    }

    fun envelope(serviceType: String, action: String, args: Map<String, String>): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
        append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
        append("<u:$action xmlns:u=\"${escape(serviceType)}\">")
        args.forEach { (name, value) -> append("<$name>${escape(value)}</$name>") }
        append("</u:$action></s:Body></s:Envelope>")
    }

    fun metadata(title: String, url: String, mime: String): String =
        "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${escape(title)}</dc:title><upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:${escape(mime)}:*\">${escape(url)}</res></item></DIDL-Lite>"

    /** REL_TIME text, H:MM:SS. */
    fun time(ms: Long): String {
        val seconds = ms.coerceAtLeast(0) / 1000
        return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /** Milliseconds of H:MM:SS(.fraction); text that is no time, such as NOT_IMPLEMENTED, is 0. */
    fun millis(text: String): Long {
        val match = Regex("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d+))?").matchEntire(text.trim()) ?: return 0
        val (h, m, s, fraction) = match.destructured
        return (h.toLong() * 3600 + m.toLong() * 60 + s.toLong()) * 1000 + (fraction.take(3).padEnd(3, '0').toLongOrNull() ?: 0)
    }

    /** The text of the first element with this local name; throws when there is none. */
    fun field(xml: String, name: String): String {
        val match = Regex("<(?:\\w+:)?$name(?:\\s[^>]*)?(?:/>|>(.*?)</(?:\\w+:)?$name\\s*>)", RegexOption.DOT_MATCHES_ALL).find(xml)
            ?: throw NoSuchElementException(name)
        return unescape(match.groupValues[1].trim())
    }

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

    private fun unescape(text: String) = Regex("&(lt|gt|quot|apos|amp|#\\d+|#x[0-9a-fA-F]+);").replace(text) {
        when (val entity = it.groupValues[1]) {
            "lt" -> "<"
            "gt" -> ">"
            "quot" -> "\""
            "apos" -> "'"
            "amp" -> "&"
            else -> String(Character.toChars(if (entity[1] == 'x') entity.drop(2).toInt(16) else entity.drop(1).toInt()))
        }
    }
}
