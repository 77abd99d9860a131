/*
 * Restores the normal window state when a Compose effect is disposed: portrait orientation, decor
 * fitting system windows, the saved cutout mode, and visible system bars with dark icons.
 */
package com.galtedex.app

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

private class CutoutRestoreEffect(
    private val activity: Activity?,
    private val originalCutoutMode: Int?
) : DisposableEffectResult {
    override fun dispose() {
        // With no activity, disposal does nothing.
        val owner = activity ?: return
        owner.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        WindowCompat.setDecorFitsSystemWindows(owner.window, true)
        // A null saved mode leaves the cutout mode as it is; writing the attributes back applies
        // the change.
        originalCutoutMode?.let { mode ->
            val layoutParams = owner.window.attributes
            layoutParams.layoutInDisplayCutoutMode = mode
            owner.window.attributes = layoutParams
        }
        val controller = WindowCompat.getInsetsController(owner.window, owner.window.decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }
}
