/*
 * Continues V1 initialization after the agreement UI closes. Any result code other than the
 * login-process one ends here, and nothing further is called.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

class AgreementFinishListener : AuthImpl.AgreementUIFinishListener {
    override fun onFinish(resultCode: Int) {
        LoggerImpl.i(Auth.TAG, "initializeV1, onAgreementUIFinish listener onFinish")
        if (resultCode == AuthImpl.ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC) {
            val authInitResult =
                Auth.AuthInitResult(Property.INSTANCE.getValue(AuthKeys.DID))
            LoggerImpl.i(Auth.TAG, "initializeV1, call checkMaintenance")
            // With the notice popup enabled, finishing waits for InitializeV1MaintenanceListener,
            // which calls onInitializeFinishV1 once the maintenance check answers.
            if (AuthImpl.showsNoticePopup) {
                AuthImpl.checkMaintenance(
                    true,
                    InitializeV1MaintenanceListener(authInitResult)
                )
            } else {
                AuthImpl.onInitializeFinishV1(authInitResult)
            }
        }
    }
}
