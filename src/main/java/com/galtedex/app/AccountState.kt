package com.galtedex.app

/**
 * Account state observed by the interface.
 */
data class AccountState(
    val userId: String? = null,
    val phone: String? = null,
    val ready: Boolean = false
) {
    /**
     * Login depends only on userId; phone and ready play no part.
     */
    val loggedIn: Boolean
        get() = userId != null
}
