// Stand-in for the GDT SDK's download-confirm answer `com.qq.e.comm.compliance.DownloadConfirmCallBack`,
// written from the calls in com.velrilio.gdt.
package com.qq.e.comm.compliance;

public interface DownloadConfirmCallBack {
    void onConfirm();

    void onCancel();
}
