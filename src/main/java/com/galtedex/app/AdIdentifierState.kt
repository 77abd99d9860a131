/*
 * Lists identifier-read states with display labels; AdIdentifierPolicy.state returns only EMPTY,
 * RESTRICTED, INVALID or AVAILABLE.
 */
package com.galtedex.app

enum class AdIdentifierState(val label: String) {
    NOT_REQUESTED("尚未读取"),
    DISABLED("广告服务未启用"),
    LAB("联调模式不读取"),
    LOADING("正在读取"),
    AVAILABLE("已取得有效标识"),
    EMPTY("系统未返回标识"),
    RESTRICTED("系统返回无效占位标识或限制访问"),
    INVALID("系统返回格式异常"),
    UNAVAILABLE("标识服务不可用"),
    DENIED("系统拒绝访问"),
    TIMEOUT("读取超时"),
    FAILED("读取失败"),
    CANCELLED("已取消读取"),
}
