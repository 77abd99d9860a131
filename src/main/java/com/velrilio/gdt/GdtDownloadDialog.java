/*
 * Shows a two-button AlertDialog over the given Activity so the user can confirm or decline an app
 * download that a gdt ad starts, and reports the choice through the SDK's DownloadConfirmCallBack.
 * Call setInstallTip before show to switch the title and confirm button to the install wording.
 */
package com.velrilio.gdt;

import android.app.Activity;
import android.app.AlertDialog;

import com.qq.e.comm.compliance.DownloadConfirmCallBack;

/**
 * Asks the user to confirm an app download started by a gdt ad; the answer goes back through the callback.
 */
public class GdtDownloadDialog {

    private final Activity activity;
    private final String confirmMsg;
    private final DownloadConfirmCallBack callBack;
    /**
     * False by default, which gives the download wording; nothing sets it back to false once
     * setInstallTip is called.
     */
    private boolean installTip;

    public GdtDownloadDialog(Activity activity, String confirmMsg, DownloadConfirmCallBack callBack) {
        this.activity = activity;
        this.confirmMsg = confirmMsg;
        this.callBack = callBack;
    }

    public void setInstallTip() {
        installTip = true;
    }

    /**
     * Dismissing with back or a touch outside also reports onCancel, the same as the negative
     * button, so the SDK gets an answer even when no button is pressed.
     */
    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(installTip ? "安装应用" : "下载应用")
                .setMessage(confirmMsg)
                .setPositiveButton(installTip ? "安装" : "下载", (dialog, which) -> callBack.onConfirm())
                .setNegativeButton("取消", (dialog, which) -> callBack.onCancel())
                .setOnCancelListener(dialog -> callBack.onCancel())
                .show();
    }
}
