// Stand-in for the GDT SDK's template ad view `com.qq.e.ads.nativ.NativeExpressADView` (and the bound
// data its `getBoundData()` returns, whose name is not in the code), written from the calls in
// com.velrilio.gdt. It holds the placeholder; render() reports success, the view coming on screen is
// the exposure, a tap on it is a click, and its "×" button takes it off screen and reports the close.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.managers.GDTAdSdk;

import java.util.Map;

public class NativeExpressADView extends FrameLayout {
    static final int PATTERN_IMAGE = 1;

    private final String posId;
    private final NativeExpressAD.NativeExpressADListener listener;
    private final Map<String, Object> extraInfo = GDTAdSdk.newExtraInfo();
    private final int ecpm = GDTAdSdk.ecpm;
    private NativeExpressMediaListener mediaListener;
    private DownloadConfirmListener downloadConfirmListener;
    private boolean exposed;
    private boolean destroyed;

    NativeExpressADView(Context context, String posId, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.posId = posId;
        this.listener = listener;
        addView(GDTAdSdk.placeholder(context, "×", v -> {
            if (!destroyed) {
                listener.onADClicked(this);
            }
        }, v -> {
            GDTAdSdk.removeFromParent(this);
            if (!destroyed) {
                listener.onADClosed(this);
            }
        }), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        GDTAdSdk.whenAttached(this, () -> {
            if (!exposed && !destroyed) {
                exposed = true;
                listener.onADExposure(this);
            }
        });
    }

    public static final class BoundData {
        public int getAdPatternType() {
            return PATTERN_IMAGE;
        }
    }

    /**
     * Always reports an image pattern and never calls the media listener, unlike the SDK, whose
     * template ads may be video.
     */
    public BoundData getBoundData() {
        return new BoundData();
    }

    public void setMediaListener(NativeExpressMediaListener listener) {
        mediaListener = listener;
    }

    public void render() {
        GDTAdSdk.post(() -> {
            if (!destroyed) {
                listener.onRenderSuccess(this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        GDTAdSdk.removeFromParent(this);
    }

    public int getECPM() {
        return ecpm;
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    public void setDownloadConfirmListener(DownloadConfirmListener listener) {
        downloadConfirmListener = listener;
    }
}
