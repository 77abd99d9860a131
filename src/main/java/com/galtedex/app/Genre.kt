package com.galtedex.app

data class Genre(val id: String, val name: String)
