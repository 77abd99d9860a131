package com.velrilio.gdt;

import com.qq.e.comm.constants.LoadAdParams;
import com.velrilio.sdk.common.logger.LogFactory;

import java.util.Map;

/**
 * Shared helpers of the gdt adapters.
 */
public class GdtUtil {

    private static final String TAG = "gdt.GdtUtil";

    /**
     * The load parameters for one request, or null when the server extras carry none.
     */
    public static LoadAdParams getLoadAdParams(Class<?> adapterClass, Map<String, Object> serverExtra) {
        // Null and empty extras both give null, so callers must handle a null result.
        if (serverExtra == null || serverExtra.isEmpty()) {
            return null;
        }
        LogFactory.getLogger().d(TAG, () -> "getLoadAdParams: " + adapterClass.getSimpleName());
        // The params come back empty; nothing from the extras is copied in.
        return new LoadAdParams();
    }
}
