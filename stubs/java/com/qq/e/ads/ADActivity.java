// Stand-in for the GDT SDK's ad activity `com.qq.e.ads.ADActivity` (the gdt adapters only test
// `activity instanceof` it); written from those call sites.
package com.qq.e.ads;

import android.app.Activity;

public class ADActivity extends Activity {
}
