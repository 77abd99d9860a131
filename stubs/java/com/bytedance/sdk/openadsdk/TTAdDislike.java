// Stand-in for the CSJ SDK's dislike dialog `com.bytedance.sdk.openadsdk.TTAdDislike`,
// written from the calls in com.velrilio.csj: a plain one-choice dialog whose choice or cancel is
// reported to the callback.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.AlertDialog;

public class TTAdDislike {
    static final String CHOICE = "不感兴趣";

    private final Activity activity;
    private DislikeInteractionCallback callback;

    TTAdDislike(Activity activity) {
        this.activity = activity;
    }

    public interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }

    public void setDislikeInteractionCallback(DislikeInteractionCallback callback) {
        this.callback = callback;
    }

    public void showDislikeDialog() {
        final DislikeInteractionCallback cb = callback;
        new AlertDialog.Builder(activity)
                .setItems(new String[]{CHOICE}, (dialog, which) -> {
                    if (cb != null) {
                        cb.onSelected(which, CHOICE, false);
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (cb != null) {
                        cb.onCancel();
                    }
                })
                .show();
        if (cb != null) {
            cb.onShow();
        }
    }
}
