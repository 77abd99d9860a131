package com.galtedex.app

import androidx.compose.ui.graphics.Color

// The app's colours, one value each.
val Coral = Color(0xFFFF6F61)
val DarkText = Color(0xFF1F2329)
val MutedText = Color(0xFF8A8F99)
val SoftLine = Color(0xFFE6E8EB)
val PageGray = Color(0xFFF5F6F8)
val CleanEmpty = Color(0xFFE5484D)
val InkBlack = Color(0xFF0B0C0E)
