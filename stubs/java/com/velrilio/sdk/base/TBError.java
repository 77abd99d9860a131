// Stand-in for the mediation core's (com.velrilio.sdk) error constants; copy() gives a mutable copy.
package com.velrilio.sdk.base;

public class TBError {
    public static final TBError ERROR_ADN_INIT = new TBError(600300, "渠道初始化失败");
    public static final TBError ERROR_ADN_LOAD = new TBError(600301, "渠道加载失败");
    public static final TBError ERROR_ADN_SHOW = new TBError(600302, "渠道展示失败");
    public static final TBError ERROR_ADN_NOT_READY = new TBError(600900, "渠道广告未就绪");
    public static final TBError ERROR_SHOW_REPEAT = new TBError(600303, "广告重复展示");

    private final int errorCode;
    private String message;
    private int internalCode;
    private String internalMsg;

    private TBError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public TBError copy() {
        TBError copy = new TBError(errorCode, message);
        copy.internalCode = internalCode;
        copy.internalMsg = internalMsg;
        return copy;
    }

    public int getErrorCode() { return errorCode; }

    public String getExtraErrorCode() { return internalCode == 0 ? null : String.valueOf(internalCode); }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public int getInternalCode() { return internalCode; }

    public void setInternalCode(int internalCode) { this.internalCode = internalCode; }

    public void setInternalMsg(String internalMsg) { this.internalMsg = internalMsg; }
}
