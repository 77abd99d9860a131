// A page of the Baidu SDK over the app: the interstitial adapter's auto close watches for its package.
package com.baidu.mobads.sdk;

/**
 * Needs no body: only its package is looked for.
 */
public class LandingActivity extends android.app.Activity {
}
