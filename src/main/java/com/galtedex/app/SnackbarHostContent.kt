/*
 * Wraps a shared SnackbarHostState in a callable composable that renders its host.
 */
package com.galtedex.app

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

class SnackbarHostContent(
    private val snackbar: SnackbarHostState
) {
    @Composable
    operator fun invoke() {
        SnackbarHost(snackbar)
    }
}
