package com.galtedex.app

/** Visible privacy contract for authentication and server-side telemetry. */
const val ACCOUNT_PRIVACY =
    "手机号用于验证码登录，登录凭证加密保存在本机。在线播放次数、观看进度及搜索、收藏、页面访问、播放控制等业务操作会上传到平台数据库，用于用户记录、推荐排序和数据分析。登录后的在线观看记录与账号关联，游客记录使用随机身份。不会采集验证码输入内容、通讯录、本地视频文件或路径；管理页面展示脱敏手机号。"
