/*
 * Holds runnables that are posted to the main thread to end an auth call; each logs the API return
 * and then calls the listener, so the log line comes before the callback. The maintenance
 * subclasses only build the ResultAPI and info that MaintenanceRunnable passes on.
 * AccountResetRunnable first clears the signed-in state and then reports through
 * AuthImpl.onLoginFinish.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.prilerex.hiveprotocol.logincenter.Login
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

/**
 * Also used to reject an initializeV1 call while one is in progress; with a null listener the
 * return is still logged.
 */
class InitializeFinishRunnable(
    private val fApiName: String,
    private val resultAPI: ResultAPI,
    private val listener: Auth.AuthInitializeListener?,
    private val authInitResult: Auth.AuthInitResult?
) : Runnable {
    override fun run() {
        LoggerImpl.apiReturnLog(Auth.TAG, "$fApiName $resultAPI")
        listener?.onAuthInitialize(resultAPI, authInitResult)
    }
}

/** Base of the maintenance outcomes that go straight to the listener on the main thread. */
open class MaintenanceRunnable(
    private val fApiName: String,
    private val listener: Auth.AuthMaintenanceListener?,
    private val resultAPI: ResultAPI,
    private val info: Auth.AuthMaintenanceInfo?
) : Runnable {
    override fun run() {
        LoggerImpl.apiReturnLog(Auth.TAG, "$fApiName $resultAPI")
        listener?.onAuthMaintenance(resultAPI, info)
    }
}

class MaintenanceRunnableWithInfo(
    callback: GetNotice, fApiName: String, listener: Auth.AuthMaintenanceListener?, info: Auth.AuthMaintenanceInfo
) : MaintenanceRunnable(fApiName, listener, ResultAPI(ResultAPI.Code.Success, "[$fApiName] notice: ${info.title}"), info)

/**
 * No notice is still a success, with null info.
 */
class MaintenanceRunnableNoNotice(
    callback: GetNotice, fApiName: String, listener: Auth.AuthMaintenanceListener?
) : MaintenanceRunnable(fApiName, listener, ResultAPI(ResultAPI.Code.Success, "[$fApiName] no notice"), null)

/**
 * A server error carries the raw response body in its message, and a network error carries the
 * response result.
 */
class MaintenanceRunnableError(
    callback: GetNotice, fApiName: String, listener: Auth.AuthMaintenanceListener?
) : MaintenanceRunnable(fApiName, listener,
    ResultAPI(ResultAPI.Code.AuthResponseFailCheckMaintenance, "[$fApiName] server error : ${callback.response.contentString}"), null)

class MaintenanceRunnableNetworkError(
    callback: GetNotice, fApiName: String, listener: Auth.AuthMaintenanceListener?
) : MaintenanceRunnable(fApiName, listener,
    ResultAPI(ResultAPI.Code.AuthNetworkErrorCheckMaintenance, "[$fApiName] network error : ${callback.response.result}"), null)

/** errno 10/103: the stored account is gone (already cleared); drop the signed-in state too. */
class AccountResetRunnable(
    private val callback: Login,
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener
) : Runnable {
    override fun run() {
        val message = "[Login] [internalAccountLogin] account reset : errno ${callback.response.errno}"
        LoggerImpl.w(Auth.TAG, message)
        // The authorization flag, the account, the login type and the in-progress flag are cleared
        // before the report, so a listener that starts a new login sees none of the old state.
        Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "")
        AuthImpl.currentAccount = null
        AuthImpl.loginType = null
        AuthImpl.isLoginInProgress = false
        HiveLifecycle.reset()
        AuthImpl.onLoginFinish(
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, message),
            Auth.LoginType.ACCOUNT, null, null, fApiName, listener
        )
    }
}
