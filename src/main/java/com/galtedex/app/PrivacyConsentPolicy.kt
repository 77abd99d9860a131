/*
 * Decides whether the privacy notice is needed and which ad decision follows acceptance.
 */
package com.galtedex.app

object PrivacyConsentPolicy {
    const val UNDECIDED = 0
    const val ENABLED = 1
    const val DISABLED = 2

    fun needsNotice(
        accountAccepted: Boolean,
        adDecision: Int,
        adsConfigured: Boolean
    ): Boolean = !accountAccepted || (adsConfigured && !hasAdChoice(adDecision))

    /**
     * Acceptance keeps DISABLED, while UNDECIDED or any unknown value becomes ENABLED.
     */
    fun afterAcceptance(adDecision: Int): Int =
        when (adDecision) {
            DISABLED -> DISABLED
            else -> ENABLED
        }

    fun hasAdChoice(decision: Int): Boolean = decision == ENABLED || decision == DISABLED
}
