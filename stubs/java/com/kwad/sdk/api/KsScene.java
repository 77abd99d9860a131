// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the ad request (placement and options) handed to the load manager.
package com.kwad.sdk.api;

import com.kwad.sdk.api.model.NativeAdExtraData;

import java.util.Map;

public class KsScene {
    final long posId;
    final int adNum;
    final int width;
    final int screenOrientation;
    final int sensorType;
    final String bidResponse;
    final Map<String, String> rewardCallbackExtraData;
    final NativeAdExtraData nativeAdExtraData;

    KsScene(Builder b) {
        posId = b.posId;
        adNum = b.adNum;
        width = b.width;
        screenOrientation = b.screenOrientation;
        sensorType = b.sensorType;
        bidResponse = b.bidResponse;
        rewardCallbackExtraData = b.rewardCallbackExtraData;
        nativeAdExtraData = b.nativeAdExtraData;
    }

    public static class Builder {
        final long posId;
        int adNum = 1;
        int width;
        int screenOrientation;
        int sensorType;
        String bidResponse;
        Map<String, String> rewardCallbackExtraData;
        NativeAdExtraData nativeAdExtraData;

        public Builder(long posId) {
            this.posId = posId;
        }

        public Builder screenOrientation(int orientation) {
            screenOrientation = orientation;
            return this;
        }

        public Builder rewardCallbackExtraData(Map<String, String> data) {
            rewardCallbackExtraData = data;
            return this;
        }

        public Builder setSensorType(int type) {
            sensorType = type;
            return this;
        }

        public Builder setBidResponseV2(String response) {
            bidResponse = response;
            return this;
        }

        public Builder adNum(int num) {
            adNum = num;
            return this;
        }

        public Builder width(int px) {
            width = px;
            return this;
        }

        public Builder setNativeAdExtraData(NativeAdExtraData data) {
            nativeAdExtraData = data;
            return this;
        }

        public KsScene build() {
            return new KsScene(this);
        }
    }
}
