/*
 * Shows the featured series as a FeaturedCard whose click passes the series id to the detail
 * callback.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CatalogFeaturedItem(
    private val featured: Series,
    private val detail: (String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Keyed on both inputs, so a new series or callback rebuilds the click lambda.
        val onClick = remember(detail, featured) { { detail(featured.id) } }
        FeaturedCard(featured, onClick)
    }
}
