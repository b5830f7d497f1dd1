/*
 * Wraps a caller's init listener. On success it marks auth as initialized and sets up transfer
 * state, the lifecycle notice and analytics. On any result it then forwards to the caller through
 * the main thread.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle

class InitializeResultListener(
    private val fApiName: String,
    private val initializeListener: Auth.AuthInitializeListener?
) : Auth.AuthInitializeListener {

    override fun onAuthInitialize(
        resultAPI: ResultAPI,
        authInitResult: Auth.AuthInitResult?
    ) {
        // Cleared before the success check, so it is reset whatever the result is.
        AuthImpl.isInProgressInitialize = false

        if (resultAPI.isSuccess()) {
            AuthImpl.isInitialize = true

            // 트랜스퍼 상태 업데이트
            AnalyticsImpl.setTransferReadyState(true)

            // Hive Core 초기화 완료 알림
            HiveLifecycle.onInitializeFinished(ConfigurationImpl.getProvidersFromHiveConfig())

            // Analytics 초기화
            AnalyticsImpl.initialize(authInitResult?.did, Configuration.getAnalyticsId())
        }

        // Main thread에서 Initialize Result 콜백을 호출
        Handler(Looper.getMainLooper()).post(
            InitializeFinishRunnable(
                fApiName,
                resultAPI,
                initializeListener,
                authInitResult
            )
        )
    }
}
