// Stand-in for the GDT SDK's download-confirm hook `com.qq.e.comm.compliance.DownloadConfirmListener`,
// written from the calls in com.velrilio.gdt. The stand-in's ads are no app downloads, so it never asks.
package com.qq.e.comm.compliance;

import android.app.Activity;

public interface DownloadConfirmListener {
    void onDownloadConfirm(Activity activity, int scenes, String confirmMsg, DownloadConfirmCallBack callBack);
}
