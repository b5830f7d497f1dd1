/*
 * Bridges the maintenance check back into V1 initialization. Whatever the check returns, failures
 * included, it finishes initialization with the init result captured at construction.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class InitializeV1MaintenanceListener(
    private val authInitResult: Auth.AuthInitResult
) : Auth.AuthMaintenanceListener {
    override fun onAuthMaintenance(
        resultAPI: ResultAPI,
        authMaintenanceInfo: Auth.AuthMaintenanceInfo?
    ) {
        LoggerImpl.i(Auth.TAG, "initializeV1, call onAuthMaintenance ")
        AuthImpl.onInitializeFinishV1(authInitResult)
    }
}
