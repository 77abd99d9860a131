/*
 * Builds a Chinese message for the user from a failure: ApiFailure codes get fixed texts, known
 * network and JSON exceptions get advice, and other errors name their class. An ApiFailure's
 * request ID is added on a new line.
 */
package com.galtedex.app

import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException

internal fun messageFor(error: Throwable?): String {
    // An unlisted code is shown as it is; RATE_LIMITED uses 60 seconds when no retry delay is
    // given.
    var message = if (error is ApiFailure) {
        when (error.code) {
            "SESSION_EXPIRED", "PLAYBACK_TOKEN_EXPIRED" -> "播放会话已过期，正在重新获取。"
            "RIGHTS_EXPIRED" -> "该内容的播放授权已到期。"
            "REGION_BLOCKED" -> "当前地区无法播放该内容。"
            "API_NOT_CONFIGURED" -> "在线服务尚未配置；本地视频可以正常使用。"
            "SERIES_NOT_FOUND", "EPISODE_NOT_FOUND" -> "内容已下架或不存在。"
            "SERVER_UNAVAILABLE" -> "服务暂时不可用，请稍后重试。"
            "MEDIA_UNAVAILABLE" -> "媒资暂时不可用，请稍后重试。"
            "RATE_LIMITED" -> "请求过于频繁，请 ${error.retryAfterSeconds ?: 60} 秒后重试。"
            "INVALID_ARGUMENT" -> "请求参数无效，请调整后重试。"
            "INVALID_CURSOR" -> "列表已更新，正在从第一页重新加载。"
            else -> "请求失败：${error.code}"
        }
    } else when (error) {
        is UnknownHostException -> "无法解析服务域名，请检查手机的网络或 DNS 设置。"
        is SSLException -> "HTTPS 安全连接失败，请检查手机时间、证书或代理设置。"
        is SocketTimeoutException -> "连接服务超时，请稍后重试。"
        is ConnectException -> "无法连接服务，请检查手机网络后重试。"
        is SocketException -> {
            // A null message becomes empty, and the detail is cut to 100 characters so a long
            // socket message stays readable.
            val detail = (error.message ?: "").take(100)
            when {
                // Checks run in order, so permission markers win over unreachable ones.
                detail.contains("Permission denied", ignoreCase = true) ||
                    detail.contains("EACCES", ignoreCase = true) ||
                    detail.contains("EPERM", ignoreCase = true) ->
                    "系统禁止悦映集联网，请在手机的应用设置中开启 WLAN 和移动数据权限。错误：$detail"
                detail.contains("Network is unreachable", ignoreCase = true) ||
                    detail.contains("ENETUNREACH", ignoreCase = true) ->
                    "手机当前网络无法到达服务，请切换 Wi-Fi/移动数据后重试。错误：$detail"
                detail.isNotBlank() ->
                    "网络连接被中断：$detail。请切换网络或检查悦映集的联网权限后重试。"
                else ->
                    "网络连接被中断，请切换网络或检查悦映集的联网权限后重试。"
            }
        }
        is JSONException -> "服务器数据解析失败，请联系管理员。"
        null -> "请求失败，请重试。"
        else -> {
            // A class with a blank simple name, such as an anonymous one, is reported as
            // UnknownError.
            val type = error.javaClass.simpleName.ifBlank { "UnknownError" }
            "请求失败（$type），请重试。"
        }
    }
    // Blank request IDs are skipped, so the extra line only appears when there is an ID to show.
    if (error is ApiFailure && !error.requestId.isNullOrBlank()) {
        message += "\n请求 ID：${error.requestId}"
    }
    return message
}
