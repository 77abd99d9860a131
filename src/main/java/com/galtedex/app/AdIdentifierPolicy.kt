/*
 * Classifies advertising identifier strings and picks the vivo provider by manufacturer or brand.
 */
package com.galtedex.app

object AdIdentifierPolicy {
    private val vivoManufacturers = setOf("vivo", "iqoo")
    fun useVivoProvider(manufacturer: String, brand: String): Boolean =
        listOf(manufacturer, brand).any { it.trim().lowercase() in vivoManufacturers }
    fun state(value: String?): AdIdentifierState = value?.trim().orEmpty().let {
        val normalized = it.replace("-", "")
        // Order matters: blank gives EMPTY, then all-zero or all-F after removing dashes gives
        // RESTRICTED before any length check, so a short 0000 is RESTRICTED rather than INVALID.
        when {
            it.isEmpty() -> AdIdentifierState.EMPTY
            // All-zero or all-F identifiers are placeholders returned when access is limited
            normalized.isNotEmpty() &&
                (normalized.all { c -> c == '0' } || normalized.all { c -> c == 'f' || c == 'F' }) -> AdIdentifierState.RESTRICTED
            normalized.length !in 16..128 || it.length > 128 || !it.matches(Regex("[A-Za-z0-9-]+")) -> AdIdentifierState.INVALID
            else -> AdIdentifierState.AVAILABLE
        }
    }

    /**
     * Returns the trimmed value only when AVAILABLE, otherwise null.
     */
    fun accepted(value: String?): String? = value?.trim()?.takeIf { state(it) == AdIdentifierState.AVAILABLE }
}
