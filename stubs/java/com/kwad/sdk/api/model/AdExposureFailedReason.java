// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api.model): the details of a lost bid, sent with reportAdExposureFailed.
package com.kwad.sdk.api.model;

public class AdExposureFailedReason {
    public int isClick;
    public int isShow;
    public String adnName;
    public String adUserName;
    public String adTitle;
    public int winEcpm;

    public AdExposureFailedReason setIsClick(int value) {
        isClick = value;
        return this;
    }

    public AdExposureFailedReason setIsShow(int value) {
        isShow = value;
        return this;
    }

    public AdExposureFailedReason setAdnName(String value) {
        adnName = value;
        return this;
    }

    public AdExposureFailedReason setAdUserName(String value) {
        adUserName = value;
        return this;
    }

    public AdExposureFailedReason setAdTitle(String value) {
        adTitle = value;
        return this;
    }

    public AdExposureFailedReason setWinEcpm(int value) {
        winEcpm = value;
        return this;
    }
}
