/*
 * Controls a DLNA renderer by sending UPnP SOAP actions through DlnaHttp. DlnaProtocol builds the
 * envelopes and reads fields from the responses. Transport calls go to the device's transport
 * service. Volume calls use the optional rendering service and do nothing when it is absent.
 */
package com.galtedex.app

import java.net.URI

class DlnaClient(private val http: DlnaHttp) {
  /**
   * Every action carries InstanceID 0, and a caller argument of the same name replaces it because
   * later map entries win.
   */
  fun action(service: DlnaService, name: String, vararg args: Pair<String, String>) =
    http.request(
      service.control,
      "${service.type}#$name",
      DlnaProtocol.envelope(service.type, name, mapOf("InstanceID" to "0") + args.toMap()),
    )

  fun load(device: DlnaDevice, url: String, title: String, mime: String) {
    val uri = URI(url)
    // Only https URLs with a non-blank host and no user info pass. Anything else throws before a
    // request is sent.
    require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null)
    action(
      device.transport,
      "SetAVTransportURI",
      "CurrentURI" to url,
      "CurrentURIMetaData" to DlnaProtocol.metadata(title, url, mime),
    )
  }
  fun play(device: DlnaDevice) { action(device.transport, "Play", "Speed" to "1") }
  fun pause(device: DlnaDevice) { action(device.transport, "Pause") }
  fun stop(device: DlnaDevice) { action(device.transport, "Stop") }
  fun seek(device: DlnaDevice, position: Long) {
    action(
      device.transport,
      "Seek",
      "Unit" to "REL_TIME",
      "Target" to DlnaProtocol.time(position),
    )
  }
  fun state(device: DlnaDevice) =
    action(device.transport, "GetTransportInfo").let {
      // An error status reported by the renderer becomes DlnaFailure instead of a state string.
      if (DlnaProtocol.field(it, "CurrentTransportStatus") == "ERROR_OCCURRED") {
        throw DlnaFailure()
      }
      DlnaProtocol.field(it, "CurrentTransportState")
    }
  fun position(device: DlnaDevice) =
    action(device.transport, "GetPositionInfo").let {
      val relative = DlnaProtocol.field(it, "RelTime")
      // The third value is true only when RelTime matches H:MM:SS, with an optional fraction such
      // as 0:01:05.5.
      DlnaPosition(
        DlnaProtocol.millis(relative),
        DlnaProtocol.millis(DlnaProtocol.field(it, "TrackDuration")),
        relative.matches(Regex("[0-9]{1,3}:[0-5][0-9]:[0-5][0-9](\\.[0-9]+)?")),
      )
    }

  /**
   * Null without a rendering service or an integer CurrentVolume. Otherwise the value is clamped,
   * so a reading of 130 becomes 100.
   */
  fun volume(device: DlnaDevice): Int? =
    device.rendering
      ?.let {
        action(it, "GetVolume", "Channel" to "Master")
          .let { body -> DlnaProtocol.field(body, "CurrentVolume") }
          .toIntOrNull()
    }
      ?.coerceIn(0, 100)

  fun volume(device: DlnaDevice, level: Int) {
    device.rendering?.let {
      action(
        it,
        "SetVolume",
        "Channel" to "Master",
        "DesiredVolume" to level.coerceIn(0, 100).toString(),
      )
    }
  }
}
