package com.galtedex.app

/**
 * Where the app's servers are. Each address keeps the code's value unless the system property
 * `yue.<name>` is set (runs and tests set them to the stand-ins on this machine).
 */
fun endpoint(name: String, default: String): String = System.getProperty("yue.$name") ?: default
