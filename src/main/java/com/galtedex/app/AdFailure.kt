/*
 * Turns an ad SDK error code into a Chinese user-facing reason with the code appended.
 */
package com.galtedex.app

object AdFailure {
    private val nestedCode = Regex("[\"']?code[\"']?\\s*[:=]\\s*([0-9]{6})", RegexOption.IGNORE_CASE)

    fun message(code: Int, sdkMessage: String? = null): String {
        // For 600_101, the real code is taken from a six-digit code field in the SDK message. A
        // message containing code: 500420 yields that code's reason with the suffix (600101 /
        // 500420); with no match, the original code is kept.
        val actual = if (code == 600_101) {
            nestedCode.find(sdkMessage.orEmpty())?.groupValues?.get(1)?.toIntOrNull() ?: code
        } else code
        val reason = when (actual) {
            200_000 -> "当前没有可展示的广告"
            500_402 -> "广告平台暂不支持当前网络地区"
            500_420 -> "广告平台未启用该应用"
            500_422, 500_424 -> "广告平台未取得所需设备标识，暂未填充"
            500_432, 500_433, 500_436, 500_473 -> "广告位配置或平台状态异常"
            500_442 -> "应用包名与广告平台登记不一致"
            500_493, 600_400 -> "当前隐私选择下暂无可用广告"
            500_934 -> "广告推荐已停用，暂无可用广告"
            600_100 -> "广告网络连接失败"
            600_104, 600_105 -> "广告素材下载失败或超时"
            600_900, 600_906 -> "广告 SDK 尚未就绪"
            620_001 -> "广告请求超时"
            620_002 -> "开屏广告需要竖屏展示"
            else -> "广告暂时不可用"
        }
        return "$reason（${if (actual == code) "$code" else "$code / $actual"}）"
    }
}
