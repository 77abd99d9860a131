// Stand-in for the Baidu ad SDK (com.baidu.mobads.sdk.api): the request options an ad load carries.
package com.baidu.mobads.sdk.api;

import java.util.HashMap;
import java.util.Map;

public class RequestParameters {
    final Map<String, String> custExt;
    final int downloadAppConfirmPolicy;

    RequestParameters(Builder b) {
        custExt = new HashMap<>(b.custExt);
        downloadAppConfirmPolicy = b.downloadAppConfirmPolicy;
    }

    public static class Builder {
        final Map<String, String> custExt = new HashMap<>();
        int downloadAppConfirmPolicy;

        public Builder addCustExt(String key, String value) {
            custExt.put(key, value);
            return this;
        }

        public Builder downloadAppConfirmPolicy(int policy) {
            downloadAppConfirmPolicy = policy;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
