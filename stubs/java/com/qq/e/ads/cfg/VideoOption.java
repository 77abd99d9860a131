// Stand-in for the GDT SDK's video options `com.qq.e.ads.cfg.VideoOption` with its AutoPlayPolicy
// constants and Builder, written from the calls in com.velrilio.gdt.
package com.qq.e.ads.cfg;

public class VideoOption {
    int autoPlayPolicy = AutoPlayPolicy.WIFI;
    boolean autoPlayMuted = true;
    boolean detailPageMuted;
    boolean needCoverImage = true;
    boolean needProgressBar = true;
    boolean enableDetailPage = true;
    boolean enableUserControl;

    public static final class AutoPlayPolicy {
        public static final int WIFI = 0;
        public static final int ALWAYS = 1;
        public static final int NEVER = 2;

        private AutoPlayPolicy() {
        }
    }

    public static class Builder {
        private final VideoOption option = new VideoOption();

        public Builder setAutoPlayPolicy(int policy) {
            option.autoPlayPolicy = policy;
            return this;
        }

        public Builder setAutoPlayMuted(boolean muted) {
            option.autoPlayMuted = muted;
            return this;
        }

        public Builder setDetailPageMuted(boolean muted) {
            option.detailPageMuted = muted;
            return this;
        }

        public Builder setNeedCoverImage(boolean need) {
            option.needCoverImage = need;
            return this;
        }

        public Builder setNeedProgressBar(boolean need) {
            option.needProgressBar = need;
            return this;
        }

        public Builder setEnableDetailPage(boolean enable) {
            option.enableDetailPage = enable;
            return this;
        }

        public Builder setEnableUserControl(boolean enable) {
            option.enableUserControl = enable;
            return this;
        }

        public VideoOption build() {
            return option;
        }
    }
}
