package com.galtedex.app

data class Quality(val id: String, val label: String)
