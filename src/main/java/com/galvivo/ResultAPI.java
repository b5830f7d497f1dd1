/*
 * Pairs a detailed Code with a coarse error number and a message. Each Code carries its own error
 * number, and the two-argument constructor copies it. Because of that, Success and every code
 * mapped to SUCCESS, such as AuthSkipPermissionView, count as success. The three-argument
 * constructor takes the number as given, so it can differ from the number its code carries.
 */
package com.galvivo;

/**
 * Result of an SDK call: an error kind (SUCCESS, INVALID_PARAM, ...) and a detailed Code.
 */
public class ResultAPI {
    /**
     * Zero is the only success value; every failure kind is negative, from -1 to -12.
     */
    public static final int SUCCESS = 0;
    public static final int INVALID_PARAM = -1;
    public static final int NOT_SUPPORTED = -2;
    public static final int IN_PROGRESS = -3;
    public static final int NETWORK = -4;
    public static final int NEED_INITIALIZE = -5;
    public static final int RESPONSE_FAIL = -6;
    public static final int CANCELED = -7;
    public static final int NEED_RESTORE = -8;
    public static final int NOT_OWNED = -9;
    public static final int RESTORE_NOT_OWNED = -10;
    public static final int ITEM_PENDING = -11;
    public static final int UNKNOWN = -12;

    /**
     * Several codes share one error number. For example, all the AuthMaintenance outcomes, such as
     * AuthMaintenanceActionExit_DoExit, map to SUCCESS, so isSuccess is true for them.
     */
    public enum Code {
        Success(SUCCESS),

        AuthInProgressRequestPermissionViewData(IN_PROGRESS),
        AuthSkipPermissionView(SUCCESS),
        AuthServerResponseNotSuccessful(RESPONSE_FAIL),
        AuthNetworkErrorLoginCenterLogin(NETWORK),
        AuthNetworkErrorCheckMaintenance(NETWORK),
        AuthResponseFailCheckMaintenance(RESPONSE_FAIL),
        AuthMaintenanceActionOpenURL_DoExit(SUCCESS),
        AuthMaintenanceActionExit_DoExit(SUCCESS),
        AuthMaintenanceActionDone(SUCCESS),
        AuthMaintenanceActionDefault_DoExit(SUCCESS),
        AuthMaintenanceTimeover_DoExit(SUCCESS),

        AuthV4NotSupportedProviderType(NOT_SUPPORTED),
        AuthV4ProviderMissingKey(INVALID_PARAM),
        AuthV4LineCancel(CANCELED),
        AuthV4LineInvalidParam(INVALID_PARAM),
        AuthV4LineNetworkError(NETWORK),
        AuthV4LineResponseError(RESPONSE_FAIL),
        AuthV4QQCancel(CANCELED),
        AuthV4QQInvalidResponseData(RESPONSE_FAIL),
        AuthV4QQNotInitialized(NEED_INITIALIZE),
        AuthV4QQResponseFailUploadProfile(RESPONSE_FAIL),
        AuthV4WechatNotSupportedRequest(NOT_SUPPORTED),
        AuthV4WechatResponseFailLogin(RESPONSE_FAIL),

        IAPV4NotInitialize(NEED_INITIALIZE),
        IAPV4InProgressMarketSelect(IN_PROGRESS),
        IAPV4InProgressPurchasing(IN_PROGRESS),
        IAPV4InProgressRestoring(IN_PROGRESS),
        IAPV4EmptyMarketURL(RESPONSE_FAIL),
        IAPV4EmptyParamMarketPID(INVALID_PARAM),
        IAPV4EmptyProductList(RESPONSE_FAIL),
        IAPV4FinishMarketPidEmpty(INVALID_PARAM),
        IAPV4PromoteMarketPidEmpty(RESTORE_NOT_OWNED),
        IAPV4PurchaseParamJsonException(INVALID_PARAM),
        IAPV4ProductNotExist(INVALID_PARAM),
        IAPV4NeedMarketConnect(RESPONSE_FAIL),
        IAPV4NeedRestore(NEED_RESTORE),
        IAPV4NotSupportedMarket(NOT_SUPPORTED),
        IAPV4FailMarketConnect(RESPONSE_FAIL),
        IAPV4FailPayment(RESPONSE_FAIL),
        IAPV4CancelPayment(CANCELED),
        IAPV4FailToRestore(RESPONSE_FAIL),
        IAPV4NothingToRestore(RESTORE_NOT_OWNED),
        IAPV4PlayStorePending(ITEM_PENDING),
        IAPV4PlayStoreFinishFail(RESPONSE_FAIL),
        IAPV4OneStoreNeedSignIn(RESPONSE_FAIL),

        PlatformHelperOSVersionNotSupported(NOT_SUPPORTED),
        SocialCancelDismissDialog(CANCELED),
        SocialFacebookNotLoggedIn(NEED_INITIALIZE),
        SocialFailPictureEncode(RESPONSE_FAIL);

        /**
         * Private, yet the outer class's constructor reads it, since Java lets an outer class
         * reach the private members of its nested types.
         */
        private final int errorCode;

        Code(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    private final int errorCode;
    private final Code code;
    private final String message;

    /**
     * The default result is SUCCESS with Code.Success and the message "Success".
     */
    public ResultAPI() {
        this(SUCCESS, Code.Success, "Success");
    }

    public ResultAPI(Code code, String message) {
        // For example, new ResultAPI(Code.IAPV4CancelPayment, msg) gets error number -7, which is
        // CANCELED.
        this(code.errorCode, code, message);
    }

    public ResultAPI(int errorCode, Code code, String message) {
        this.errorCode = errorCode;
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Decided by the error number alone, not by the code; ResultAPI(-4, Code.Success, m) is a
     * failure.
     */
    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "ResultAPI(errorCode=" + errorCode + ", code=" + code + ", message=" + message + ")";
    }
}
