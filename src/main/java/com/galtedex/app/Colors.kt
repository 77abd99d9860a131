package com.galtedex.app

import androidx.compose.ui.graphics.Color

// The app's colours, one value each; the lower-case spellings some files use point at the same value.
val Coral = Color(0xFFFF6F61)
val DarkText = Color(0xFF1F2329)
val MutedText = Color(0xFF8A8F99)
val SoftLine = Color(0xFFE6E8EB)
val PageGray = Color(0xFFF5F6F8)
val CleanEmpty = Color(0xFFE5484D)
val inkBlack = Color(0xFF0B0C0E)

@get:JvmName("coralAlias") val coral get() = Coral
@get:JvmName("darkTextAlias") val darkText get() = DarkText
@get:JvmName("mutedTextAlias") val mutedText get() = MutedText
@get:JvmName("softLineAlias") val softLine get() = SoftLine
@get:JvmName("pageGrayAlias") val pageGray get() = PageGray
