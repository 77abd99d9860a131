// Stand-in for the CSJ SDK's proxy activity `com.bytedance.pangle.activity.GenerateProxyActivity`
// (the csj adapters only test `activity instanceof` it); written from those call sites.
package com.bytedance.pangle.activity;

import android.app.Activity;

public class GenerateProxyActivity extends Activity {
}
